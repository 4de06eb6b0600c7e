/*
 * Converts objects to and from XML with JiBX bindings and sends them as SOAP requests. The
 * marshall and unmarshall pairs look up a binding factory by class, optionally with a binding
 * name, and work on UTF-8 strings. The central invokeWebservice builds a SOAP envelope through
 * SOAPClient, posts it with an HttpSender and unmarshals the reply. The other invokeWebservice
 * overloads only fill in defaults and delegate down to it.
 */
package com.minelia.core.utils;

import com.minelia.core.soap.SOAPClient;
import com.minelia.core.soap.SOAPException;
import com.minelia.core.transport.http.HttpSender;
import com.minelia.core.transport.http.HttpTransportException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class JibxUtils {
	
	public static String marshall(Object object ) throws JiBXException{
		// The binding factory is looked up from the runtime class of object, so a null object
		// fails here with NullPointerException.
		IBindingFactory bfact = BindingDirectory.getFactory(object.getClass());
		IMarshallingContext mctx = bfact.createMarshallingContext();
		StringWriter writer = new StringWriter();
		mctx.marshalDocument( object, "UTF-8", null, writer );
		
		return writer.toString();
	}

	public static String marshall(String bindingName, Object object ) throws JiBXException{
		// Same as marshall(Object), but the factory is looked up by binding name together with the
		// class.
		IBindingFactory bfact = BindingDirectory.getFactory(bindingName, object.getClass());
		IMarshallingContext mctx = bfact.createMarshallingContext();
		StringWriter writer = new StringWriter();
		mctx.marshalDocument( object, "UTF-8", null, writer );
		
		return writer.toString();
	}

	public static <T> T unmarshall(Class<T> objClass, String xml ) throws JiBXException, IOException{
		ByteArrayInputStream inputStream = null;
		try {
			IBindingFactory bfact = BindingDirectory.getFactory(objClass);
			IUnmarshallingContext uctx = bfact.createUnmarshallingContext();
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			// The cast is unchecked, so a root object of the wrong type surfaces as
			// ClassCastException where the caller assigns the result.
			return (T) uctx.unmarshalDocument(inputStream, "UTF-8");
		} finally {
			if(inputStream!=null){
				inputStream.close();
			}
		}
	}

	public static <T> T unmarshall(String bindingName, Class<T> objClass, String xml ) throws JiBXException, IOException{
		ByteArrayInputStream inputStream = null;
		try {
			IBindingFactory bfact = BindingDirectory.getFactory(bindingName, objClass);
			IUnmarshallingContext uctx = bfact.createUnmarshallingContext();
			// The text is turned into UTF-8 bytes and declared as UTF-8 to the unmarshaller, so
			// the two always agree.
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			return (T) uctx.unmarshalDocument(inputStream, "UTF-8");
		} finally {
			if(inputStream!=null){
				inputStream.close();
			}
		}
	}

	public static String marshallAsSoap(Object object, String webserviceURL ) throws JiBXException, SOAPException, MalformedURLException{
		IBindingFactory bfact = BindingDirectory.getFactory(object.getClass());
		SOAPClient client = new SOAPClient(webserviceURL, bfact);
		StringWriter writer = new StringWriter();
		client.getContext().setSendPayload( object);
		// Returns the envelope text produced by marshalSOAP; unlike invokeWebservice, no
		// HttpSender is used.
		client.getContext().marshalSOAP( writer );
		return writer.toString();
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, List<Object> responseHeaders, String webserviceURL, String soapAction, HttpSender httpSender, Map<String, String> httpHeaders, boolean isSoap12 ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		// Delegates with a new, empty namespace map, so no additional namespace URIs are passed to
		// SOAPClient.
		return invokeWebservice(requestObject, soapHeaders, responseHeaders, webserviceURL, soapAction, httpSender, httpHeaders, isSoap12, new HashMap<String,String>());
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, List<Object> responseHeaders, String webserviceURL, String soapAction, HttpSender httpSender, Map<String, String> httpHeaders, boolean isSoap12, Map<String,String> additionalNsUris ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		IBindingFactory bfact = BindingDirectory.getFactory(requestObject.getClass());
		SOAPClient client = new SOAPClient(webserviceURL, bfact, isSoap12, additionalNsUris);
		client.getContext().setSendPayload(requestObject);
		// A null soapHeaders list means no headers; otherwise each element is added to the send
		// headers in list order.
		if(soapHeaders!=null){
			for(Object header : soapHeaders){
				client.getContext().getSendHeaders().add(header);
			}
		}
		StringWriter writer = new StringWriter();
		client.getContext().marshalSOAP( writer );
		
		String requestXml = writer.toString();
		// Writes into the caller's httpHeaders map and replaces any existing SOAPAction entry, so
		// a map that rejects put, such as an unmodifiable one, makes the call fail.
		httpHeaders.put("SOAPAction", soapAction);
		String responseStr = httpSender.executePost(webserviceURL, requestXml, httpHeaders);
		// The raw response is printed to standard output on every call, before it is parsed.
		System.out.println(responseStr);
		
	    ByteArrayInputStream is = null;
	    try{
			is = new ByteArrayInputStream(responseStr.getBytes(StandardCharsets.UTF_8));
			client.getContext().unmarshalSOAP(is);
			
			// Response headers are copied only when the caller supplied a list. This happens
			// before the fault check, so headers arrive even when a fault is then thrown.
			if(responseHeaders!=null){
				List<Object> headersList = client.getContext().getReceiveHeaders();
				if(headersList!=null){
					responseHeaders.addAll(headersList);
				}
			}
			// A SOAP fault in the response becomes a RuntimeException carrying the fault string
			// instead of a returned payload.
			if(client.getContext().getFaultResponse()!=null){
				throw new RuntimeException(client.getContext().getFaultResponse().getFaultString());
			}
			return client.getContext().getReceivePayload();
	    }finally{
	    	if(is!=null){
	    		// Close failures are swallowed so they cannot hide the result or an exception from
	    		// the try block.
	    		try{is.close();}catch(Exception e){};
	    	}
	    }
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, List<Object> responseHeaders, String webserviceURL, String soapAction, HttpSender httpSender, boolean isSoap12 ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		// Supplies a new, empty HTTP header map, which the target fills with SOAPAction.
		return invokeWebservice(requestObject, soapHeaders, responseHeaders, webserviceURL, soapAction, httpSender, new HashMap<String,String>(), isSoap12);
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, List<Object> responseHeaders, String webserviceURL, String soapAction, HttpSender httpSender ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		// Passes false for isSoap12. All of the shorter overloads below reach the core through
		// this one, so none of them can enable it.
		return invokeWebservice(requestObject, soapHeaders, responseHeaders, webserviceURL, soapAction, httpSender, false);
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, String webserviceURL, String soapAction, HttpSender httpSender ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		// Passes null responseHeaders, so received SOAP headers are discarded.
		return invokeWebservice(requestObject, soapHeaders, null, webserviceURL, soapAction, httpSender);
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, String webserviceURL, String soapAction, String httpClientCacheName ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		// Builds a new HttpSender from the cache name on every call.
		return invokeWebservice(requestObject, soapHeaders, webserviceURL, soapAction, new HttpSender(httpClientCacheName));
	}

	public static Object invokeWebservice(Object requestObject, List<Object> soapHeaders, String webserviceURL, String soapAction ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		return invokeWebservice(requestObject, soapHeaders, webserviceURL, soapAction, new HttpSender());
	}

	public static Object invokeWebservice(Object requestObject, String webserviceURL, String soapAction ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		return invokeWebservice(requestObject, null, webserviceURL, soapAction, new HttpSender());
	}

	public static Object invokeWebservice(Object requestObject, String webserviceURL, String soapAction, String httpClientCacheName ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		return invokeWebservice(requestObject, null, webserviceURL, soapAction, new HttpSender(httpClientCacheName));
	}

	public static Object invokeWebservice(Object requestObject, String webserviceURL, String soapAction, HttpSender httpSender ) throws JiBXException, MalformedURLException, SOAPException, HttpTransportException{
		return invokeWebservice(requestObject, null, webserviceURL, soapAction, httpSender);
	}

	
}
