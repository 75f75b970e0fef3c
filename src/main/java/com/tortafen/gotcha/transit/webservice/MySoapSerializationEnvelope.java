/*
 * Extends ksoap2's SOAP envelope so the header carries caller-supplied kdom elements: writeHeader
 * writes each element of mHeaderOut in array order, and writes none when the array is null.
 */
package com.tortafen.gotcha.transit.webservice;

import java.io.IOException;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlSerializer;

public class MySoapSerializationEnvelope extends SoapSerializationEnvelope {
	Element[] mHeaderOut;
	public MySoapSerializationEnvelope(int envelopeVersion) {
		super(envelopeVersion);
	}
	
	@Override
	public void writeHeader(XmlSerializer writer) throws IOException {
		if(mHeaderOut!=null) {
			for(int i=0;i<mHeaderOut.length;i++){
				mHeaderOut [i].write(writer);
			}
		}
	}
	
	public void setHeaderOut(Element[] element) {
		this.mHeaderOut = element;
	}
	
	
}
