package com.minelia.core.soap;

/**
 * A Fault received in the Body of a SOAP response.
 */
public class SOAPFault {

    private final String faultString;

    public SOAPFault(String faultString) {
        this.faultString = faultString;
    }

    /**
     * The faultstring of a SOAP 1.1 fault, or the first Reason text of a SOAP 1.2 fault.
     */
    public String getFaultString() {
        return faultString;
    }
}
