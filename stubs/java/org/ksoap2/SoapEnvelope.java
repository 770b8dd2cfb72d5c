// Stand-in for org.ksoap2.SoapEnvelope (kSOAP2 library): the SOAP version constant and the
// outgoing / incoming body slots.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The parsed first element of the response Body. */
    public Object bodyIn;
    /** The request element written into the Body. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
