/*
 * Checks that RequestTrackingFilter gives each request a new identifier that the servlet chain
 * sees in three places: RequestContext, the SLF4J MDC key REQUEST_IDENTIFIER and the UniRequestId
 * response header. It also checks that the context and MDC copies are gone once the chain ends,
 * whether the chain returns or throws. The filter helper runs one request and returns what the
 * servlet saw. The test seeds a stale identifier first, so a filter that reused it would fail.
 */
package com.minelia.core.filters;

import com.minelia.core.utils.RequestContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

class RequestTrackingFilterTest {

    @AfterEach
    void clear() {
        // RequestContext.current() state would otherwise outlive the test, so a value set here
        // could reach the next test.
        RequestContext.destroy();
    }

    /** Runs the filter with a servlet that records the identifier it sees, then fails if asked. */
    private static List<String> filter(boolean fail) throws Exception {
        List<String> seen = new ArrayList<>();
        MockHttpServletResponse response = new MockHttpServletResponse();
        new RequestTrackingFilter().doFilter(new MockHttpServletRequest(), response, new MockFilterChain(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException {
                seen.add(RequestContext.current().getRequestIdentifier());
                seen.add(MDC.get("REQUEST_IDENTIFIER"));
                // The header is read from the outer response object, so it shows what the filter
                // set before it called the chain.
                seen.add(response.getHeader("UniRequestId"));
                if (fail) {
                    throw new ServletException("chain failed");
                }
            }
        }));
        return seen;
    }

    @Test
    void identifierLivesForTheChainOnly() throws Exception {
        RequestContext.current().setRequestIdentifier("stale");
        List<String> seen = filter(false);
        assertNotNull(seen.get(0));
        assertNotEquals("stale", seen.get(0));
        // All three recorded values must equal the first one, so the context, the MDC and the
        // header carry a single identifier.
        assertEquals(List.of(seen.get(0), seen.get(0), seen.get(0)), seen);
        assertNull(MDC.get("REQUEST_IDENTIFIER"));
        assertNull(RequestContext.current().getRequestIdentifier());

        RequestContext.current().setRequestIdentifier("stale");
        // The failing run checks that cleanup also happens when the chain throws, and that the
        // ServletException still reaches the caller.
        assertThrows(ServletException.class, () -> filter(true));
        assertNull(MDC.get("REQUEST_IDENTIFIER"));
        assertNull(RequestContext.current().getRequestIdentifier());
    }
}
