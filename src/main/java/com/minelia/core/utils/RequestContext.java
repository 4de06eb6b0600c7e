/*
 * Holds per-request data (an identifier, the requesting user name and a timestamp) in a
 * thread-local, so code on the request's thread can reach it through current() without passing it
 * along. The identifier is also copied into the SLF4J MDC under one key, so log lines carry it.
 * Handling on a thread should end with destroy(), because pooled threads otherwise keep both the
 * thread-local value and the MDC entry into their next task.
 */
package com.minelia.core.utils;

import java.util.Date;
import java.util.UUID;

import org.slf4j.MDC;

public class RequestContext{

    /**
     * One context per thread, filled lazily by current() or set directly by setRequestContext.
     */
    private static ThreadLocal<RequestContext> ctx = new ThreadLocal<>();

    private static final String REQUEST_IDENTIFIER = "REQUEST_IDENTIFIER";
    public static final String REQUEST_IDENTIFIER_HEADER = "UniRequestId";

    private String requestIdentifier;
    private String requestedUserName;
    private Date requestTimestamp;

    public RequestContext() {
    }

    /**
     * Copies the identifier and timestamp but not the user name. Going through the setter also
     * writes the identifier into the MDC of the calling thread.
     */
    public RequestContext( RequestContext context ) {
        setRequestIdentifier( context.getRequestIdentifier() );
        setRequestTimestamp( context.getRequestTimestamp() );
    }

    public static RequestContext current() {
        RequestContext requestContext = ctx.get();
        if( requestContext == null ){
            requestContext = new RequestContext();
            ctx.set( requestContext );
        }
        return requestContext;
    }

    /**
     * Replaces this thread's context and updates the MDC so that log lines match the new
     * identifier.
     */
    public static void setRequestContext(RequestContext context){
        ctx.set(context);
        MDC.put(REQUEST_IDENTIFIER, context.getRequestIdentifier());
    }
    
    public String getRequestIdentifier() {
        return requestIdentifier;
    }

    /**
     * Writing the MDC here keeps log output in step with the identifier. It does so even for a
     * context that is not installed as current.
     */
    public void setRequestIdentifier( String requestIdentifier ) {
        MDC.put( REQUEST_IDENTIFIER, requestIdentifier );
        this.requestIdentifier = requestIdentifier;
    }

    public Date getRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp( Date requestTimestamp ) {
        this.requestTimestamp = requestTimestamp;
    }

    public static void destroy(){

        // clear TL ctx
        ctx.remove();

        // clear MDC
        MDC.remove( REQUEST_IDENTIFIER );
    }

    public static String generateRequestIdentifier(){
        return UUID.randomUUID().toString();
    }

    public String getRequestedUserName() {
        return requestedUserName;
    }

    public void setRequestedUserName(String requestedUserName) {
        this.requestedUserName = requestedUserName;
    }
}
