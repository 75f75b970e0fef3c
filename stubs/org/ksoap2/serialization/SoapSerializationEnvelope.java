// Stand-in for ksoap2 (org.ksoap2.serialization.SoapSerializationEnvelope): writes and reads a SOAP 1.1 envelope.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {

	public static final int VER11 = 110;
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String XSD = "http://www.w3.org/2001/XMLSchema";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public int version;
	public boolean dotNet;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the answer's body element: the text of ...Result. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject so = (SoapObject) bodyIn;
		return so.values.isEmpty() ? null : so.values.get(0);
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		writeHeader(writer);
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/** Hook for the elements inside Header; none by default. */
	public void writeHeader(XmlSerializer writer) throws IOException {
	}

	public void writeBody(XmlSerializer writer) throws IOException {
		SoapObject so = (SoapObject) bodyOut;
		// .NET wants the operation in the default namespace, its parameters qualified with it
		writer.startTag(dotNet ? "" : so.namespace, so.name);
		if (dotNet) {
			writer.attribute(null, "xmlns", so.namespace);
		}
		writer.attribute(null, "id", "o0");
		writer.attribute(ENC, "root", "1");
		for (int i = 0; i < so.names.size(); i++) {
			Object value = so.values.get(i);
			writer.startTag("", so.names.get(i));
			if (value == null) {
				writer.attribute(XSI, "null", "true");
			} else {
				writer.attribute(XSI, "type", "d:string");
				writer.text(value.toString());
			}
			writer.endTag("", so.names.get(i));
		}
		writer.endTag(dotNet ? "" : so.namespace, so.name);
	}

	/** Reads an envelope from a namespace-aware parser; bodyIn becomes the body's first element or a SoapFault. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Header")) {
			read(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			boolean fault = ENV.equals(parser.getNamespace()) && parser.getName().equals("Fault");
			bodyIn = read(parser);
			if (fault) {
				bodyIn = new SoapFault(bodyIn.toString());
			}
		}
	}

	/** An element with children becomes a SoapObject, one with text its text, an empty one anyType{}. */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject so = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				so.addProperty(parser.getName(), read(parser));
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		if (so.names.isEmpty()) {
			return text.length() > 0 ? text.toString() : new SoapObject(XSD, "anyType");
		}
		return so;
	}
}
