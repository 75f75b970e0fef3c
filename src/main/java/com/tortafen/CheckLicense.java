/*
 * Grants access with no check: when the ForwardActivity base asks for its target, it saves the
 * pass code, sets the shared pass flag and returns OpeningActivity.
 */
package com.tortafen;

import com.tortafen.gotcha.transit.OpeningActivity;
import com.tortafen.gotcha.transit.util.Macro;

import net.emome.hamiapps.sdk.ForwardActivity;

public class CheckLicense extends ForwardActivity {
	
	/**
	 * @return target Class to start
	 */
	@Override 
	public Class<OpeningActivity> getTargetActivity() {
		//直接解鎖即可
		Macro.savePassCode(this);
		Macro.IS_PASS_VAILD = true;
		
		return OpeningActivity.class;
	}
	
}
