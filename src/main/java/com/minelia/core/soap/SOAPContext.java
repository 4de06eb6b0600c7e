/*
 * Builds and parses SOAP envelopes for one web service exchange. Callers set the payload and add
 * headers, then call marshalSOAP to write the envelope. After the exchange, unmarshalSOAP reads
 * the response into the receive payload, the receive headers or the fault, and the getters return
 * these. The envelope namespace, SOAP 1.1 or 1.2, is fixed at construction and is used both to
 * write the envelope and to check the response. Each unmarshalSOAP call resets the received
 * values, while the send payload and headers stay until they are replaced.
 */
package com.minelia.core.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * What one SOAP exchange sends and receives: the payload and headers to send, and the payload,
 * headers or fault received. Payloads and headers are marshalled by JiBX through the binding
 * factory.
 */
public class SOAPContext {

    /**
     * Envelope namespaces of SOAP 1.1 and 1.2. The constructor picks one, and every envelope
     * element is written and matched in it.
     */
    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
    /**
     * Prefix bound to the envelope namespace on the written Envelope. Responses are matched by
     * namespace URI, so their prefix may differ.
     */
    private static final String SOAP_PREFIX = "soap";

    private final IBindingFactory bindingFactory;
    private final String soapNs;
    /**
     * May be null, in which case marshalSOAP declares no extra namespaces.
     */
    private final Map<String, String> additionalNsUris;

    private Object sendPayload;
    private final List<Object> sendHeaders = new ArrayList<Object>();
    private Object receivePayload;
    private final List<Object> receiveHeaders = new ArrayList<Object>();
    /**
     * Null unless the last response read carried a Fault.
     */
    private SOAPFault faultResponse;

    /**
     * Package-private, so SOAPClient, which is in the same package, creates it.
     */
    SOAPContext(IBindingFactory bindingFactory, boolean isSoap12, Map<String, String> additionalNsUris) {
        this.bindingFactory = bindingFactory;
        this.soapNs = isSoap12 ? SOAP12_NS : SOAP11_NS;
        this.additionalNsUris = additionalNsUris;
    }

    public void setSendPayload(Object sendPayload) {
        this.sendPayload = sendPayload;
    }

    /**
     * The live list of header objects to send; add to it.
     */
    public List<Object> getSendHeaders() {
        return sendHeaders;
    }

    public Object getReceivePayload() {
        return receivePayload;
    }

    public List<Object> getReceiveHeaders() {
        return receiveHeaders;
    }

    /**
     * The fault received, or null when the response carried none.
     */
    public SOAPFault getFaultResponse() {
        return faultResponse;
    }

    /**
     * Writes the envelope: the additional namespaces declared on it, a Header holding the send
     * headers when there are any, and a Body holding the payload.
     */
    public void marshalSOAP(Writer writer) throws JiBXException, SOAPException {
        // The whole envelope is built in memory before anything reaches the writer. A JiBX failure
        // while marshalling a header or the payload therefore writes nothing.
        StringBuilder envelope = new StringBuilder();
        envelope.append("<").append(SOAP_PREFIX).append(":Envelope xmlns:").append(SOAP_PREFIX).append("=\"")
                .append(soapNs).append("\"");
        if (additionalNsUris != null) {
            for (Map.Entry<String, String> ns : additionalNsUris.entrySet()) {
                envelope.append(" xmlns:").append(ns.getKey()).append("=\"").append(ns.getValue()).append("\"");
            }
        }
        envelope.append(">");
        // The Header element is optional in SOAP, so it is left out entirely when no header was
        // added.
        if (!sendHeaders.isEmpty()) {
            envelope.append("<").append(SOAP_PREFIX).append(":Header>");
            for (Object header : sendHeaders) {
                envelope.append(marshal(header));
            }
            envelope.append("</").append(SOAP_PREFIX).append(":Header>");
        }
        envelope.append("<").append(SOAP_PREFIX).append(":Body>");
        // Without a payload, the Body is still written, but empty.
        if (sendPayload != null) {
            envelope.append(marshal(sendPayload));
        }
        envelope.append("</").append(SOAP_PREFIX).append(":Body></").append(SOAP_PREFIX).append(":Envelope>");
        try {
            writer.write(envelope.toString());
            writer.flush();
        } catch (IOException e) {
            // The IOException is wrapped so that callers handle a single SOAPException for write
            // failures.
            throw new SOAPException("Unable to write the SOAP envelope", e);
        }
    }

    private String marshal(Object object) throws JiBXException {
        // Each header and the payload get a fresh marshalling context and their own StringWriter,
        // so each is rendered on its own and returned as text.
        IMarshallingContext marshallingContext = bindingFactory.createMarshallingContext();
        StringWriter writer = new StringWriter();
        marshallingContext.setOutput(writer);
        marshallingContext.marshalDocument(object);
        return writer.toString();
    }

    /**
     * Reads an envelope: header elements that the binding knows become receive headers, others
     * are skipped; a Fault in the Body becomes the fault response, any other element of the Body
     * the receive payload.
     */
    public void unmarshalSOAP(InputStream in) throws JiBXException, SOAPException {
        // Clears the values of any earlier response before this one is read.
        receiveHeaders.clear();
        receivePayload = null;
        faultResponse = null;
        // The cast to the implementation class gives access to the pull-parsing calls used below,
        // such as isAt, parsePastStartTag and skipElement.
        UnmarshallingContext context = (UnmarshallingContext) bindingFactory.createUnmarshallingContext();
        context.setDocument(in, null);
        // Moves to the root element. A root outside the chosen namespace is rejected with a
        // SOAPException, for example a SOAP 1.1 Envelope read by a 1.2 context.
        context.toStart();
        if (!context.isAt(soapNs, "Envelope")) {
            throw new SOAPException("Not a SOAP envelope: " + context.currentNameString());
        }
        context.parsePastStartTag(soapNs, "Envelope");
        // Header is optional. When it is present, each child is unmarshalled only if the binding
        // factory has an unmarshaller for its namespace and name; otherwise it is skipped.
        if (context.isAt(soapNs, "Header")) {
            context.parsePastStartTag(soapNs, "Header");
            while (!context.isEnd()) {
                if (context.getUnmarshaller(context.getNamespace(), context.getName()) != null) {
                    receiveHeaders.add(context.unmarshalElement());
                } else {
                    context.skipElement();
                }
            }
            context.parsePastEndTag(soapNs, "Header");
        }
        // Body is required, and parsePastStartTag throws a JiBXException when the next element is
        // anything else.
        context.parsePastStartTag(soapNs, "Body");
        // Only the Body's first child is examined. A Fault goes to faultResponse, any other
        // element is unmarshalled through the binding as the payload, and an empty Body leaves
        // both null.
        if (context.isAt(soapNs, "Fault")) {
            faultResponse = unmarshalFault(context);
        } else if (!context.isEnd()) {
            receivePayload = context.unmarshalElement();
        }
    }

    private SOAPFault unmarshalFault(UnmarshallingContext context) throws JiBXException {
        String faultString = null;
        context.parsePastStartTag(soapNs, "Fault");
        // Walks the Fault's children. SOAP 1.1 faultstring and SOAP 1.2 Reason supply the text,
        // and every other child, such as the code or the detail, is skipped.
        while (!context.isEnd()) {
            String name = context.getName();
            // Matched by local name only, since the SOAP 1.1 faultstring element is unqualified.
            if ("faultstring".equals(name)) {
                faultString = context.parseElementText(context.getNamespace(), name);
            } else if ("Reason".equals(name)) {
                context.parsePastStartTag(soapNs, "Reason");
                // Takes the first Text of the Reason. Any further Text elements, such as the same
                // reason in other languages, are skipped by the loop below.
                faultString = context.parseElementText(soapNs, "Text");
                while (!context.isEnd()) {
                    context.skipElement();
                }
                context.parsePastEndTag(soapNs, "Reason");
            } else {
                context.skipElement();
            }
        }
        // faultString stays null when the Fault has neither a faultstring nor a Reason.
        return new SOAPFault(faultString);
    }
}
