/*
 * Gives each HTTP request a generated identifier, stores it in the request context, sends it back
 * in the UniRequestId response header and destroys the context once the rest of the chain has run.
 * OncePerRequestFilter keeps forwards and includes of the same request from making a second
 * identifier.
 */
package com.minelia.core.filters;

import com.minelia.core.utils.RequestContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class RequestTrackingFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws ServletException, IOException {
        try {
            RequestContext.current().setRequestIdentifier(RequestContext.generateRequestIdentifier());
            // The header is added before the chain runs, while the response is still open for
            // headers.
            httpServletResponse.addHeader("UniRequestId", RequestContext.current().getRequestIdentifier());
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } finally {
            // In finally, so the context is destroyed whether the chain returns or throws.
            RequestContext.destroy();
        }
    }
}
