/*
 * Stand-in for ksoap2's SoapFault (library not served): a SOAP 1.1 Fault read from the answer,
 * left in envelope.bodyIn by HttpTransportSE.call.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;
    /** The detail element's content (a SoapObject or its text), or null. */
    public Object detail;

    public SoapFault(String faultcode, String faultstring, String faultactor, Object detail) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
        this.faultactor = faultactor;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
