package com.minelia.core.soap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.jibx.runtime.IBindingFactory;

/**
 * A SOAP client for one web service, whose messages are bound by JiBX. The context writes the
 * request envelope and reads the response envelope; sending it is left to the caller.
 */
public class SOAPClient {

    private final URL url;
    private final SOAPContext context;

    public SOAPClient(String url, IBindingFactory bindingFactory) throws MalformedURLException {
        this(url, bindingFactory, false, Collections.<String, String>emptyMap());
    }

    /**
     * @param isSoap12         SOAP 1.2 envelopes instead of SOAP 1.1
     * @param additionalNsUris namespaces declared on the envelope, by prefix
     */
    public SOAPClient(String url, IBindingFactory bindingFactory, boolean isSoap12, Map<String, String> additionalNsUris)
            throws MalformedURLException {
        this.url = new URL(url);
        this.context = new SOAPContext(bindingFactory, isSoap12, additionalNsUris);
    }

    public SOAPContext getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "SOAPClient [url=" + url + "]";
    }
}
