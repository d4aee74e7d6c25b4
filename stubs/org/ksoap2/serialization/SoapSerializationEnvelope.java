/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (library not served): only the members this
 * app calls. Writes bodyOut (a SoapObject) as an element in its namespace with one child element
 * per property, and reads the answer's Body into a SoapObject (or a SoapFault).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Writes a SoapObject bodyOut as one element with a child element per property, nesting child
 * SoapObjects, and reads the answer's Body element back into a SoapObject tree or, for a Fault in
 * the envelope namespace, a SoapFault. Unlike ksoap2, this stub has no type mappings: every leaf
 * read back is a plain String whatever its xsi:type, where ksoap2 gives a SoapPrimitive or a
 * mapped value.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the properties are qualified with the SoapObject's namespace. */
    public boolean dotNet;
    /** When false, every simple value carries an xsi:type. */
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        if (bodyOut instanceof SoapObject) {
            SoapObject so = (SoapObject) bodyOut;
            String ns = so.namespace == null ? "" : so.namespace;
            if (dotNet) {
                sb.append('<').append(so.name).append(" xmlns=\"").append(escape(ns)).append("\">");
                writeProperties(sb, so);
                sb.append("</").append(so.name).append('>');
            } else {
                sb.append("<n0:").append(so.name).append(" xmlns:n0=\"").append(escape(ns)).append("\">");
                writeProperties(sb, so);
                sb.append("</n0:").append(so.name).append('>');
            }
        } else {
            super.writeBody(sb);
        }
    }

    private void writeProperties(StringBuilder sb, SoapObject so) {
        for (int i = 0; i < so.propertyValues.size(); i++) {
            String name = so.propertyNames.get(i);
            Object value = so.propertyValues.get(i);
            sb.append('<').append(name);
            if (value == null) {
                sb.append(" xsi:nil=\"true\" />");
                continue;
            }
            if (value instanceof SoapObject) {
                sb.append('>');
                writeProperties(sb, (SoapObject) value);
            } else {
                if (!implicitTypes) {
                    sb.append(" xsi:type=\"xsd:").append(xsdType(value)).append('"');
                }
                sb.append('>').append(escape(value.toString()));
            }
            sb.append("</").append(name).append('>');
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        return "string";
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean isFault = "Fault".equals(parser.getName()) && env.equals(parser.getNamespace());
        Object content = readElement(parser, true);
        if (isFault) {
            SoapObject fault = (SoapObject) content;
            bodyIn = new SoapFault(text(fault, "faultcode"), text(fault, "faultstring"),
                    text(fault, "faultactor"), fault.propertyNames.contains("detail") ? fault.getProperty("detail") : null);
        } else {
            bodyIn = content;
        }
    }

    private static String text(SoapObject so, String name) {
        int index = so.propertyNames.indexOf(name);
        return index < 0 || so.propertyValues.get(index) == null ? null : so.propertyValues.get(index).toString();
    }

    /**
     * Reads the element the parser stands on, up to its end tag: a SoapObject when it has child
     * elements (or always, for the Body's element), else its text (null for xsi:nil).
     */
    private static Object readElement(XmlPullParser parser, boolean asObject)
            throws IOException, XmlPullParserException {
        SoapObject so = new SoapObject(parser.getNamespace(), parser.getName());
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"))
                || "true".equals(parser.getAttributeValue(XSI1999, "null"));
        StringBuilder text = new StringBuilder();
        boolean children = false;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                children = true;
                String childName = parser.getName();
                so.addProperty(childName, readElement(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (children || asObject) {
            return so;
        }
        return nil ? null : text.toString();
    }
}
