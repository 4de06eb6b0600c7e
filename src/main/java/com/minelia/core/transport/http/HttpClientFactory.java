package com.minelia.core.transport.http;

import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * HttpClientFactory builds and caches HttpClient instances which are Thread Safe. If the name of the HttpClient is
 * given and attempted to be retrieved, the same instance will be returned thus enabling usage of connection pooling.
 * </p>
 * 
 *
 */
public class HttpClientFactory {

    private static final Logger                        LOG                      = LoggerFactory.getLogger(HttpClientFactory.class);

    private static final int                           DEFAULT_REQUEST_TIMEOUT  = 60 * 1000;

    private static final Map<String, HttpClient>       httpClientCache          = new ConcurrentHashMap<String, HttpClient>();

    private static final String                        TRUST_ALL_SUFFIX         = "#trustAll";

    private static IHttpClientNameDecorator            httpClientNameDecorator;

    /**
     * Set a decorator for cache
     * 
     * @param httpClientNameDecorator
     */
    public static void setHttpClientNameDecorator(IHttpClientNameDecorator httpClientNameDecorator) {
        HttpClientFactory.httpClientNameDecorator = httpClientNameDecorator;
    }

    /**
     * 
     * Gets the cached HttpClient instance for the given name
     * 
     * @param name
     *            HttpClient name
     * @param trustAll
     *            trust any ssl certificate
     * @return HttpClient instance
     */
    public static HttpClient getCachedHttpClient(String name, boolean trustAll) {
        if (httpClientNameDecorator != null) {
            name = httpClientNameDecorator.decorate(name);
        }
        if (trustAll) {
            // A trust-all client is cached apart, so that a caller that validates certificates never gets it.
            name += TRUST_ALL_SUFFIX;
        }
        HttpClient httpClient = httpClientCache.get(name);
        if (httpClient == null) {
            synchronized (httpClientCache) {
                httpClient = httpClientCache.get(name);
                if (httpClient == null) {
                    httpClient = HttpClientFactory.buildHttpClient(trustAll);
                    httpClientCache.put(name, httpClient);
                }
            }
        }
        return httpClient;

    }

    /**
     * Builds a pooled, decompressing HttpClient
     * 
     * @param localAddress
     *            local address to bind to, may be null
     * @param trustAll
     *            trust any ssl certificate
     * @return HttpClient instance
     */
    private static HttpClient buildHttpClient(InetAddress localAddress, boolean trustAll) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, DEFAULT_REQUEST_TIMEOUT);

        ConnRouteParams.setLocalAddress(params, localAddress);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        params.setParameter("http.protocol.cookie-policy", "compatibility");

        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
        params.setIntParameter(ClientPNames.MAX_REDIRECTS, 100);

        params.setLongParameter("http.conn-manager.timeout", DEFAULT_REQUEST_TIMEOUT);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        SSLSocketFactory socketFactory = null;
        if (trustAll) {
            try {
                socketFactory = new SSLSocketFactory(new TrustStrategy() {

                    @Override
                    public boolean isTrusted(final X509Certificate[] chain, String authType) {
                        return true;
                    }

                }, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            } catch (Exception e) {
                socketFactory = SSLSocketFactory.getSocketFactory();
            }
        } else {
            socketFactory = SSLSocketFactory.getSocketFactory();
        }

        schemeRegistry.register(new Scheme("https", 443, socketFactory));
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry, 5, TimeUnit.MINUTES);

        cm.setDefaultMaxPerRoute(20);
        cm.setMaxTotal(100);

        DefaultHttpClient client = new DefaultHttpClient(cm, params);

        client.addResponseInterceptor(new HttpResponseInterceptor() {

            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                if (response.getFirstHeader("Location") != null && response.getStatusLine().getStatusCode() >= 300
                        && response.getStatusLine().getStatusCode() <= 399) {
                    LOG.debug("Redirecting to : " + response.getFirstHeader("Location"));
                }
            }
        });

        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {

            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);

                if (executionCount >= 2) {
                    // Do not retry if over max retry count
                    return false;
                }
                if (exception instanceof NoHttpResponseException) {
                    // Do not retry for post when Server dropped connection
                    // w/o responding
                    if (request.getRequestLine().getMethod().equalsIgnoreCase("post")) {
                        return false;
                    }
                    // Retry for other request
                    return true;
                }
                if (exception instanceof SSLHandshakeException) {
                    // Do not retry for failed SSL handshake
                    return false;
                }
                boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
                if (idempotent) {
                    // Retry if the request is considered idempotent
                    return true;
                }
                return false;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
        client.setRedirectStrategy(new LaxRedirectStrategy());
        return new DecompressingHttpClient(client);
    }

    /**
     * Builds a new HttpClient
     * 
     * @param trustAll
     *            trust any ssl certificate
     * @return HttpClient instance
     */
    public static HttpClient buildHttpClient(boolean trustAll) {
        return buildHttpClient(null, trustAll);
    }

    /**
     * Builds a new HttpClient that validates ssl certificates
     */
    public static HttpClient buildHttpClient() {
        return buildHttpClient(null, false);
    }

    /**
     * Clear cache
     */
    public static void clearCache() {
        httpClientCache.clear();
    }

    /**
     * Clear cache entry
     * 
     * @param name
     *            name of the entry to be cleared
     */
    public static void clearCacheEntry(String name) {
        if (httpClientNameDecorator != null) {
            name = httpClientNameDecorator.decorate(name);
        }
        httpClientCache.remove(name);
        httpClientCache.remove(name + TRUST_ALL_SUFFIX);
    }

}
