/*
 * Stand-in for ksoap2's SoapEnvelope (library not served): only the members this app calls,
 * plus the writing and reading of the envelope that HttpTransportSE needs.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Builds the request as one string and reads the answer's Body with a pull parser; HttpTransportSE
 * calls createRequestXml and then parse, and the serialization subclass overrides writeBody and
 * parseBody. Unlike ksoap2, this stub always writes an empty Header, skips any Header or other
 * element before the Body instead of reading it into headerIn, and matches Envelope and Body by
 * local name in any namespace.
 */
public class SoapEnvelope {

    /** SOAP 1.1 envelope with the 1999 schema-instance namespaces. */
    public static final int VER10 = 100;
    /** SOAP 1.1 envelope with the 2001 schema-instance namespaces. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";
    public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;
    public String encodingStyle;
    public int version;
    public String env = ENV;
    public String enc = ENC;
    public String xsi;
    public String xsd;

    public SoapEnvelope(int version) {
        this.version = version;
        xsi = version == VER10 ? XSI1999 : XSI;
        xsd = version == VER10 ? XSD1999 : XSD;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The whole request document: Envelope, empty Header, Body holding bodyOut. */
    public String createRequestXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"").append(xsi)
                .append("\" xmlns:xsd=\"").append(xsd)
                .append("\" xmlns:soapenc=\"").append(enc)
                .append("\" xmlns:soap=\"").append(env).append("\">");
        sb.append("<soap:Header />");
        sb.append("<soap:Body");
        if (encodingStyle != null) {
            sb.append(" soap:encodingStyle=\"").append(escape(encodingStyle)).append('"');
        }
        sb.append('>');
        writeBody(sb);
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /** Writes bodyOut inside the Body; the serialization envelope writes SoapObjects. */
    protected void writeBody(StringBuilder sb) {
        if (bodyOut != null) {
            sb.append(escape(bodyOut.toString()));
        }
    }

    /** Reads a response document; bodyIn gets the Body's content (a SoapFault for a Fault). */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(parser.getName())) {
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    parseBody(parser);
                }
                return;
            }
            skip(parser);
        }
    }

    /** Called at the Body's first element. */
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = parser.nextText();
    }

    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
