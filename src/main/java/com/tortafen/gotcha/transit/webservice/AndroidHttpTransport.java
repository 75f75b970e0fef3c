/*
 * Sends a SOAP envelope as one HTTP POST and parses the reply back into that same envelope. The
 * request is first serialized fully into memory, then written through an
 * AndroidServiceConnectionEx. The response stream is fed to a namespace-aware kXML parser that
 * fills the envelope.
 */
package com.tortafen.gotcha.transit.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.ServiceConnection;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AndroidHttpTransport {

	private String mUrl;

	public AndroidHttpTransport(String url) {
		mUrl = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		// Serializing into a buffer first yields the whole body as one byte array before the
		// connection opens.
		xw.setOutput(bos, "UTF-8");
		envelope.write(xw);
		xw.flush();

		// Content-Length is set by HttpClient from the entity
		ServiceConnection connection = new AndroidServiceConnectionEx(mUrl);
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestMethod("POST");
		connection.connect();
		OutputStream os = connection.openOutputStream();
		os.write(bos.toByteArray());
		os.close();

		InputStream is = connection.openInputStream();
		XmlPullParser xp = new KXmlParser();
		// Namespace processing lets the envelope recognise SOAP elements by their namespace.
		xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// A null encoding lets the parser take the encoding from the reply's XML declaration.
		xp.setInput(is, null);
		envelope.parse(xp);
		is.close();
		connection.disconnect();
	}
}
