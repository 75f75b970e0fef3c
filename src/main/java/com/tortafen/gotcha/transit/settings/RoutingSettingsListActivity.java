/*
 * Shows a two-row routing settings list whose taps open dialogs that read and write stored routing
 * options through Macro.getRoutingSetting and Macro.saveRoutingSetting. The vehicle dialog is a
 * multi-choice list whose checks are packed into an int bitmask under "vehicles". The plan dialog
 * is a single-choice list stored as a 1-based index under "plan". Both dialog factories are static
 * and take a Context, so other screens can open them. Each dialog keeps its pending choice in a
 * local array captured by its listeners and writes it only when confirm is pressed.
 */
package com.tortafen.gotcha.transit.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseListActivity;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.Macro;

public class RoutingSettingsListActivity extends BaseListActivity {

	@Override
	 protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        // Titles and descriptions are paired by index, and their order must match
        // ITEM_ID_ROUTING_VEHICLE (0) and ITEM_ID_ROUTING_PLAN (1), which onListItemClick compares
        // against the tapped position.
        final String[] mRoutngItems = new String[] { getString(R.string.routing_vehicle_settings),
        		                                     getString(R.string.routing_plan_settings) };
        final String[] mRoutingItemDescs = new String[] { getString(R.string.routing_vehicle_settings_desc),
        		                                          getString(R.string.routing_plan_settings_desc) };
        setListAdapter(new CommonListAdapter(this, mRoutngItems, mRoutingItemDescs));
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
				
		switch (position) {
		
		case ITEM_ID_ROUTING_VEHICLE:
			getRoutingVehicleDialog(this).show();			
			break;
		case ITEM_ID_ROUTING_PLAN:
			getRoutingPlanDialog(this).show();
			break;
		}
		
	}
	
	/**
	 * convert int bitmask to boolean array
	 */
	private static boolean[] bitmaskToBooleanArray(int bitmask, int nbits) 
	{
		// Bit i of the mask becomes values[i], and bits at or above nbits are ignored; for example
		// bitmask 5 (binary 101) with nbits 3 gives {true, false, true}.
		boolean[] values = new boolean[nbits];
		int nVal = 1;
		for (int i = 0; i < nbits; i++) {
			values[i] =  ((bitmask & nVal) > 0) ? true : false;
			nVal = nVal << 1;
		}
		return values;
	}
	
	/**
	 * Convert boolean array to int bitmask
	 */
	private static int booleanArrayToBitmask(boolean[] checkedValues) 
	{
		// Inverse of bitmaskToBooleanArray: element i sets bit i, so {true, false, true} gives 1 |
		// 4 = 5, and an empty array gives 0.
		int bitmask = 0;
		int nVal = 1;
		for (boolean isChecked: checkedValues) {
			if (isChecked)
				bitmask = bitmask | nVal;
			nVal = nVal << 1;
		}
		return bitmask;
	}	
	
	/**
	 * A dialog for users to select vehicles allowed in route planning
	 */
	public static Dialog getRoutingVehicleDialog(final Context context)
	{
		// The length of this resource array fixes how many mask bits are read, so the i-th vehicle
		// entry corresponds to bit i of the stored value.
		final CharSequence[] transItems = context.getResources().getTextArray(R.array.timetable_category);
		final int bitmask = Macro.getRoutingSetting(context, "vehicles");
		final boolean[] mVehiclesChecked = bitmaskToBooleanArray(bitmask, transItems.length);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.routing_vehicle_settings);
		// The listener writes into the same array passed as the initial checks, so that array
		// holds the live selection until confirm packs it.
		builder.setMultiChoiceItems(transItems, 	//Items CharSequence[]
				mVehiclesChecked, 					//Start checked items boolean[]
				new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mVehiclesChecked[which] = isChecked;						
					}
				}
		);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
   				// Only confirm saves; the negative button has a null listener and just dismisses,
   				// leaving the stored mask unchanged.
   				final int bitmask = booleanArrayToBitmask(mVehiclesChecked);				
				Macro.saveRoutingSetting(context, "vehicles", bitmask);
 		   }
		});
		builder.setNegativeButton(R.string.cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return dialog;
		
	}
	
	/**
	 * A dialog for users to select plan options for route planning
	 */
	public static Dialog getRoutingPlanDialog(final Context context)
	{
		// stored plan values are 1-based, list positions are 0-based
		final int[] mRoutingPlan = new int[] 
		{
			Macro.getRoutingSetting(context, "plan")
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.routing_plan_settings);		
		// A stored plan of 1 preselects row 0; a stored 0 gives -1, which the builder treats as no
		// row checked.
		builder.setSingleChoiceItems(R.array.itemsOfRoutingPlans, 
				mRoutingPlan[0] - 1, 
				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A one-element array lets this anonymous listener change a value
							// captured as final; tapping row 2 stores plan 3.
							mRoutingPlan[0] = which + 1;						
				}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The plan is saved only here, so dismissing the dialog any other way keeps the
				// previous value.
				Macro.saveRoutingSetting(context, "plan", mRoutingPlan[0]);
			}
		});
		
		return builder.create();
	}
	
	private static final int ITEM_ID_ROUTING_VEHICLE = 0;
	private static final int ITEM_ID_ROUTING_PLAN = 1;
	
}
