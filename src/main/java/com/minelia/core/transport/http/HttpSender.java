/*
 * Wraps an Apache HttpClient to send GET, POST, PUT, PATCH, DELETE, OPTIONS and multipart
 * requests, and returns the response body as a string or writes it to a file. The public execute,
 * download and downloadToFile methods delegate to process methods that build the request. GET and
 * DELETE put params in the query string, POST and PUT form-encode them, and the raw-body path
 * sends a string entity. Each request runs on the client with httpContext when one is set, and
 * checkStatusLine logs error statuses. The response is then optionally copied into an
 * HttpResponseWrapper and either read by getContent or streamed by the private downloadToFile. The
 * authentication, proxy, timeout and SSL setters change the client or httpContext, so they must
 * run before the requests they should affect.
 */
package com.minelia.core.transport.http;

import com.minelia.core.utils.EncryptionUtils;
import com.minelia.core.utils.FileUtils;
import com.minelia.core.utils.StringUtils;
import com.minelia.core.utils.ValidatorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class HttpSender {
    /**
     * Derived from httpClient.toString() through EncryptionUtils.md5Encode when the sender is
     * constructed, and never changed afterwards.
     */
    private final String id;

    /**
     * Request kinds understood by download, downloadToFile and executeHttp; OPTIONS has its own
     * methods and is not part of this enum.
     */
    public enum MethodType {
        GET, POST, PUT, PATCH, DELETE
    }

    // According to your system accurate Line-Separator should be set here.
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final Logger LOG = LoggerFactory.getLogger(HttpSender.class);

    private final HttpClient httpClient;
    /**
     * Passed to every execute call when non-null. It stays null until setBasicAuthentication,
     * setNTAuthentication or setHttpProxy with an authenticating proxy assigns it. Each of those
     * assignments replaces the earlier context, so only the credentials set last are sent.
     */
    private HttpContext httpContext;
    /**
     * Charset name used for query strings, form bodies and raw-body entities, and as the fallback
     * when decoding responses.
     */
    private static final String CONTENT_ENCODING_UTF_8 = "UTF-8";
    
    
    /**
     * Gets the cached HTTP client registered under the given name.
     */
    public HttpSender(final String name) {
        // Delegates with trustAll false and, through the next constructor, with refresh false.
        this(name, false);
    }

    /**
	 * Gets the cached HTTP client registered under the given name.
	 */
	public HttpSender(final String name, final boolean trustAll) {
		// Passes refresh as false, so HttpClientFactory.clearCacheEntry is not called for this
		// name.
		this(name, false, trustAll);
	}

	public HttpSender(final String name, final boolean refresh, final boolean trustAll) {
		// With refresh set, the factory entry for the name is cleared before the named lookup
		// below, so the order of these two calls matters.
		if (refresh) {
			HttpClientFactory.clearCacheEntry(name);
		}

		httpClient = HttpClientFactory.getCachedHttpClient(name, trustAll);

		// The id depends only on the client's toString value at this point; the building
		// constructor below computes it the same way.
		id = EncryptionUtils.md5Encode(httpClient.toString());
	}

    /**
     * Builds a fresh client with trustAll false through the constructor below; no name is
     * involved.
     */
    public HttpSender() {
        this(false);
    }

	/**
	 * Builds a new HTTP client.
	 * 
	 * @param trustAll Specify if all SSL certificates are trusted or not
	 */
	public HttpSender(boolean trustAll) {
		// The client comes from HttpClientFactory.buildHttpClient rather than from the named
		// lookup used by the other constructors.
		httpClient = HttpClientFactory.buildHttpClient(trustAll);
		id = EncryptionUtils.md5Encode(httpClient.toString());
	}
    
    public String getId(){
    	return id; 
    }

    /**
     * Sets value for basic authentication header; Call this method before calling any other methods.
     *
     * @param username user name
     * @param password password
     */
    public void setBasicAuthentication(String username, String password) {
        // A new context is created on every call, which discards any credentials or proxy
        // credentials stored earlier. AuthScope.ANY offers these credentials to every host, port
        // and realm that challenges.
        this.httpContext = new BasicHttpContext();
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

    }

    /**
     * Sets value for http proxy; Call this method before calling any other methods.
     *
     * @param proxyHost The host address of the Http Proxy
     * @param proxyPort The port of the Http Proxy
     */
    public void setHttpProxy(String proxyHost, Integer proxyPort) {
        // The proxy is stored in the client's own parameters, not in httpContext, so it applies to
        // every request this client runs. proxyPort is unboxed into the int constructor argument,
        // so a null port throws NullPointerException.
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    /**
     * Method to set http proxy configurations .
     *
     * @param httpProxy Object that wraps Http proxy Configuration details (Host, Port, Authentication Type, User Name and Password)
     */
    public void setHttpProxy(HttpProxy httpProxy) {
        // Sets the proxy on the client the same way as the overload above. Credentials are
        // configured only when the HttpProxy reports that authentication is required.
        HttpHost proxy = new HttpHost(httpProxy.getHost(), httpProxy.getPort());
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        if (httpProxy.isAuthenticationRequired()) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(httpProxy.getUsername(), httpProxy.getPassword()));
            // The credentials are scoped to the proxy host and port only. The new context replaces
            // any credentials set earlier by setBasicAuthentication or setNTAuthentication.
            httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);
        }
    }

    /**
     * Sets value for NTLM header; Call this method before calling any other methods.
     *
     * @param username user name
     * @param password password
     * @param domain   domain name
     */
    public void setNTAuthentication(String username, String password, String domain) {
        // Like setBasicAuthentication, this replaces httpContext, so it cannot be combined with
        // basic or proxy credentials set before it.
        this.httpContext = new BasicHttpContext();
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // NTCredentials takes user, password, workstation and domain; the workstation is passed as
        // an empty string.
        credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(username, password, "", domain));
        httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);
    }

    /**
     * Sets HTTP Socket Timeout
     *
     * @param timeout  timeout value
     * @param timeunit timeout unit {@link TimeUnit}
     */
    public void setTimeout(int timeout, TimeUnit timeunit) {
        // SO_TIMEOUT is the socket read timeout in milliseconds, and it is set on the client
        // rather than per request. The long from toMillis is cast to int, so 30 SECONDS gives
        // 30000, but a duration above Integer.MAX_VALUE milliseconds wraps to a different value.
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, (int) timeunit.toMillis(timeout));
    }

    /**
     * Method to make get request to plain HTTP/HTTPS url
     *
     * @param url    url to read the link
     * @param params key-value mapping for query parameters
     * @return URL content
     * @throws HttpTransportException throws exception in case of technical exceptions
     */
    public String executeGet(String url, Map<String, String> params) throws HttpTransportException {
        // Sends no extra headers and fills no response wrapper.
        return executeGet(url, params, null);
    }

    /**
     * It downloads request data from a given url with different method like POST, GET etc.
     *
     * @param url        url to download
     * @param params     key-value mapping for query parameters
     * @param headers    key-value mapping headers for request
     * @param methodType Kind of request if it is POST,GET etc
     * @return String Value of data
     * @throws HttpTransportException
     */
    public String download(String url, Map<String, String> params, Map<String, String> headers, MethodType methodType) throws HttpTransportException {
        // This overload handles only GET, POST and PUT. PATCH and DELETE reach the default and
        // throw UnsupportedOperationException, unlike the overload that takes a wrapper. A null
        // methodType throws NullPointerException at the switch.
        switch(methodType) {
        case GET:
            return executeGet(url, params, headers);
        case POST:
            return executePost(url, params, headers);
        case PUT:
            return executePut(url, params, headers);
        default:
            throw new UnsupportedOperationException("Invalid method type");
        }
    }

    /**
     * It downloads request data from a given url with different method like POST, GET etc.
     *
     * @param url        url to download
     * @param params     key-value mapping for query parameters
     * @param headers    key-value mapping headers for request
     * @param methodType Kind of request if it is POST,GET etc
     * @param responseWrapper receives the response details
     * @return String Value of data
     * @throws HttpTransportException
     */
    public String download(String url, Map<String, String> params, Map<String, String> headers, MethodType methodType, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        // Params go into the query string for GET and DELETE, and into a form body for POST and
        // PUT.
        switch(methodType) {
        case GET:
            return executeGet(url, params, headers, responseWrapper);
        case POST:
            return executePost(url, params, headers, responseWrapper);
        case PUT:
            return executePut(url, params, headers, responseWrapper);
        case PATCH:
        	// PATCH drops params and sends an empty body, since executeHttp receives a null
        	// requestXml.
        	return executeHttp(MethodType.PATCH, url, null, headers, responseWrapper);
        case DELETE:
            return executeDelete(url, params, headers, responseWrapper);
		default:
			throw new UnsupportedOperationException("Invalid method type");
        }
    }

    /**
     * Downloads the response of the given request into a file.
     * @param url url to download
     * @param filePath target file path
     * @throws HttpTransportException
     */
    public void downloadToFile(String url, Map<String, String> params, Map<String, String> headers, MethodType methodType, String filePath) throws HttpTransportException {
    	// Passes no wrapper, so only the file receives the response.
    	processDownloadToFile(url, params, headers, methodType, filePath, null);
    }

    public void downloadToFile(String url, Map<String, String> params, Map<String, String> headers, MethodType methodType, String filePath, HttpResponseWrapper responseWrapper) throws HttpTransportException {
    	processDownloadToFile(url, params, headers, methodType, filePath, responseWrapper);
    }

    public void downloadToFile(String url, String body, Map<String, String> headers, MethodType methodType, String filePath,
            HttpResponseWrapper responseWrapper) throws HttpTransportException {
        // Because body is a String, this call resolves to the raw-body variant of
        // processDownloadToFile, which supports only POST, PUT and PATCH.
        processDownloadToFile(url, body, headers, methodType, filePath, responseWrapper);
    }
    /**
     * It downloads file data from a given url into a file
     *
     * @param url        url to download
     * @param params     key-value mapping for query parameters
     * @param headers    key-value mapping headers for request
     * @param methodType Kind of request if it is POST,GET etc
     * @param filePath   target file path
     * @throws HttpTransportException
     */
    private void processDownloadToFile(String url, Map<String, String> params, Map<String, String> headers, MethodType methodType, String filePath,
                                HttpResponseWrapper responseWrapper) throws HttpTransportException {
        // Every exception in this block is logged and rethrown as HttpTransportException,
        // including the UnsupportedOperationException for an unknown method type.
        try {
        	HttpResponse httpResponse;
        	switch(methodType) {
            case GET:
                httpResponse = processGetRequest(url, params, headers);
                break;
            case POST:
            	httpResponse = processPostRequest(url, params, headers);
            	break;
            case PUT:
            	// PUT and PATCH here ignore params and send an empty text/xml entity with the
            	// given headers. GET and DELETE put params in the query string, and POST
            	// form-encodes them.
            	httpResponse = processRequest(new HttpPut(url), null, headers, responseWrapper);
            	break;
            case PATCH:
            	httpResponse = processRequest(new HttpPatch(url), null, headers, responseWrapper);
            	break;
            case DELETE:
            	httpResponse = processDeleteRequest(url, params, headers);
            	break;
            default:
                throw new UnsupportedOperationException("Invalid method type");
        } 
          	// The file is written before the wrapper is filled, so a failure while writing leaves
          	// the wrapper untouched. checkStatusLine only logs, so an error response body is still
          	// written to the file.
          	HttpEntity httpEntity = httpResponse.getEntity();
            downloadToFile(httpEntity, filePath);
            setResponseInWrapper(responseWrapper, httpResponse);
        } catch(Exception e) {
            LOG.error("http download failed for url:'{}' ",url, e );
            throw new HttpTransportException("Unable to download from http request" , e);
        }
    }

    /**
     * It downloads file data from a given url into a file, sending the given body
     *
     * @param url        url to download
     * @param headers    key-value mapping headers for request
     * @param methodType Kind of request if it is POST,PUT or PATCH
     * @param filePath   target file path
     * @throws HttpTransportException
     */
    private void processDownloadToFile(String url, String body, Map<String, String> headers, MethodType methodType, String filePath,
            HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            HttpResponse httpResponse;
            // Picks the request type for a raw string body. Any method other than POST, PUT or
            // PATCH ends in the exception below, which the catch wraps as HttpTransportException.
            if (MethodType.POST == methodType) {
                httpResponse = processRequest(new HttpPost(url), body, headers, responseWrapper);
            } else if (MethodType.PUT == methodType) {
                httpResponse = processRequest(new HttpPut(url), body, headers, responseWrapper);
            } else if (MethodType.PATCH == methodType) {
                httpResponse = processRequest(new HttpPatch(url), body, headers, responseWrapper);
            } else {
                throw new UnsupportedOperationException("Method " + methodType + " is not supported with DownloadToFile yet...");
            }

            // As in the parameter variant, the body is written to the file first and the wrapper
            // is filled afterwards.
            HttpEntity httpEntity = httpResponse.getEntity();
            downloadToFile(httpEntity, filePath);
            setResponseInWrapper(responseWrapper, httpResponse);
        } catch (Exception e) {
            LOG.error("http download failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to download from http request", e);
        }
    }

    /**
     * It downloads request data from a given url with different method like POST, GET etc. into a file
     *
     * @param url        url to download
     * @param params     key-value mapping for query parameters
     * @param methodType Kind of request if it is POST,GET etc
     * @param filePath   target file path
     * @throws HttpTransportException
     */
    public void downloadToFile(String url, Map<String, String> params, MethodType methodType, String filePath) throws HttpTransportException {
        downloadToFile(url, params, null, methodType, filePath);
    }

    /**
     * downloadToFile method for url without parameters and headers
     *
     * @param url        url to be dowloaded
     * @param methodType Type of method the url request contains.
     * @param filePath   target file path
     * @throws HttpTransportException
     */
    public void downloadToFile(String url, MethodType methodType, String filePath) throws HttpTransportException {
        downloadToFile(url, null, methodType, filePath);
    }

    /**
     * downloadToFile method for url with GET request.
     *
     * @param url url to be dowloaded
     * @param filePath target file path
     * @throws HttpTransportException
     */
    public void downloadToFile(String url, String filePath) throws HttpTransportException {
        // Times the whole request and file write; the private downloadToFile also logs the time of
        // the write alone.
        long startTime = System.currentTimeMillis();
        downloadToFile(url, null, MethodType.GET, filePath);
        long endTime = System.currentTimeMillis();
        LOG.info("Total time taken in {} ms  to download file from url {} and filePath is {}.", (endTime - startTime), url, filePath);
    }

    public String executeGet(String url, Map<String, String> params, Map<String, String> headers) throws HttpTransportException {
        // Passes a null wrapper, so a 204 response is read through the entity rather than returned
        // as an empty string.
        return processExecuteGet(url, params, headers, null);
    }

    private String processExecuteGet(String url, Map<String, String> params, Map<String, String> headers,
                                     HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            HttpResponse response = processGetRequest(url, params, headers);
            // The wrapper is filled before the content is read because getContent checks the
            // wrapper's status to return an empty string for 204 NO_CONTENT.
            setResponseInWrapper(responseWrapper, response);
            return getContent(response.getEntity(), responseWrapper);
        } catch (Exception e) {
            LOG.error("http get failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http get", e);
        }
    }

    public String executeGet(String url, Map<String, String> params, Map<String, String> headers, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        return processExecuteGet(url, params, headers, responseWrapper);
    }

    public HttpResponse processGetRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // createURL appends params as a UTF-8 encoded query string, and a null params map leaves
        // the url unchanged.
        HttpGet httpGet = new HttpGet(createURL(url, params));
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                httpGet.addHeader(hEntry.getKey(), hEntry.getValue());
            }
        }
        HttpResponse httpResponse = null;
        // The shared context carries any credentials set by the authentication or proxy setters;
        // without it the request runs with the client's defaults.
        if (httpContext != null) {
            httpResponse = httpClient.execute(httpGet, httpContext);
        } else {
            httpResponse = httpClient.execute(httpGet);
        }
        // checkStatusLine only logs statuses of 400 and above. The response is returned whatever
        // its status, and reading or consuming the entity is left to the caller.
        checkStatusLine(url, httpResponse);
        return httpResponse;
    }

    public String executeDelete(String url, Map<String, String> params, Map<String, String> headers, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        return processExecuteDelete(url, params, headers, responseWrapper);
    }

    private String processExecuteDelete(String url, Map<String, String> params, Map<String, String> headers, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            // Mirrors the GET path: params become the query string, and the wrapper is filled
            // before reading, so a 204 yields an empty string.
            HttpResponse response = processDeleteRequest(url, params, headers);
            setResponseInWrapper(responseWrapper, response);
            return getContent(response.getEntity(), responseWrapper);
        } catch (Exception e) {
            LOG.error("http delete failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http delete", e);
        }
    }

    public HttpResponse processDeleteRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // Builds the DELETE like processGetRequest builds the GET, with params in the query string
        // and the same context choice.
        HttpDelete httpDelete = new HttpDelete(createURL(url, params));
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                httpDelete.addHeader(hEntry.getKey(), hEntry.getValue());
            }
        }
        HttpResponse httpResponse = null;
        if (httpContext != null) {
            httpResponse = httpClient.execute(httpDelete, httpContext);
        } else {
            httpResponse = httpClient.execute(httpDelete);
        }
        checkStatusLine(url, httpResponse);
        return httpResponse;
    }

    public HttpResponse processOptionsRequest(String url, Map<String, String> headers) throws IOException {
        // OPTIONS takes no params, so the url is used exactly as given.
        HttpOptions httpOptions = new HttpOptions(url);
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                httpOptions.addHeader(hEntry.getKey(), hEntry.getValue());
            }
        }
        HttpResponse httpResponse = null;
        if (httpContext != null) {
            httpResponse = httpClient.execute(httpOptions, httpContext);
        } else {
            httpResponse = httpClient.execute(httpOptions);
        }
        checkStatusLine(url, httpResponse);
        return httpResponse;
    }

    public String executeOptions(String url, Map<String, String> headers) throws HttpTransportException {
        try {
            HttpResponse response = processOptionsRequest(url, headers);
            // No wrapper is involved, so the body is read even for a 204 response.
            return getContent(response.getEntity());
        } catch (Exception e) {
            LOG.error("http options failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http options", e);
        }
    }

    /**
     * Logs a warning when the response carries an error status code.
     */
    private void checkStatusLine(String url, HttpResponse httpResponse) {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // HttpStatus.BAD_REQUEST.value() is 400, so every 4xx and 5xx code logs a warning. Nothing
        // is thrown, and callers decide how to treat the status.
        if (statusCode >= HttpStatus.BAD_REQUEST.value()) {
            LOG.warn("Http Sender warning url:{}, status code:{}", url, httpResponse.getStatusLine().getStatusCode());
        }
    }

    public static String createURL(String url, Map<String, String> params) {
        if (params != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pEntry : params.entrySet()) {
                nvps.add(new BasicNameValuePair(pEntry.getKey(), pEntry.getValue()));
            }
            builder.append('?').append(URLEncodedUtils.format(nvps, CONTENT_ENCODING_UTF_8));
            return builder.toString();
        } else {
            return url;
        }
    }

    public String executePost(String url, Map<String, String> params, Map<String, String> headers) throws HttpTransportException {
        try {
            HttpResponse response = processPostRequest(url, params, headers);
            // This overload reads the body without a wrapper, so a 204 response is not
            // short-circuited.
            return getContent(response.getEntity());
        } catch (Exception e) {
            LOG.error("http post failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    public String executePost(String url, Map<String, String> params, Map<String, String> headers,
                              HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            HttpResponse response = processPostRequest(url, params, headers);
            setResponseInWrapper(responseWrapper, response);
            // Same order as the GET path: the wrapper is filled first, then getContent reads the
            // body.
            return getContent(response.getEntity(), responseWrapper);
        } catch (Exception e) {
            LOG.error("http post failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    public String executePut(String url, Map<String, String> params, Map<String, String> headers) throws HttpTransportException {
        try {
            // PUT with form params goes through processPutRequest, which encodes them as
            // processPostRequest does.
            HttpResponse response = processPutRequest(url, params, headers);
            return getContent(response.getEntity());
        } catch (Exception e) {
            LOG.error("http put failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http put", e);
        }
    }

    public String executePut(String url, Map<String, String> params, Map<String, String> headers,
                             HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            HttpResponse response = processPutRequest(url, params, headers);
            setResponseInWrapper(responseWrapper, response);
            return getContent(response.getEntity(), responseWrapper);
        } catch (Exception e) {
            LOG.error("http put failed for url:'{}' ", url, e);
            throw new HttpTransportException("Unable to execute http put", e);
        }
    }

    /**
     * Uploads a file as a multipart post together with the given string parameters.
     *
     * @param url            url to post to
     * @param fileParamName  name of the file part
     * @param fileParamValue path of the file to upload
     * @param params         string parts
     * @param headers        Http Headers
     * @return response content
     * @throws HttpTransportException
     * @throws UnsupportedEncodingException
     */
    public String uploadFile(String url, String fileParamName, String fileParamValue, Map<String, String> params, Map<String, String> headers) throws HttpTransportException, UnsupportedEncodingException {
        // Headers are added before the parts. The request runs directly on httpClient, without
        // httpContext and without checkStatusLine, so credentials from the authentication setters
        // are not attached and error statuses are not logged.
        HttpPost httpPost = new HttpPost(url);
        MultipartEntity entity = new MultipartEntity();
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                httpPost.addHeader(hEntry.getKey(), hEntry.getValue());
            }
        }
        if (params != null) {
            for (Map.Entry<String, String> pEntry : params.entrySet()) {
                // StringBody is built without a charset, which in httpmime defaults to US-ASCII.
                // Its UnsupportedEncodingException, and any failure while building the parts,
                // happens outside the try below and reaches the caller unwrapped.
                entity.addPart(pEntry.getKey(), new StringBody(pEntry.getValue()));
            }
        }
        // The file part is added after all string parts. The file itself is opened only when the
        // entity is written during execute.
        entity.addPart(fileParamName, new FileBody(new File(fileParamValue)));
        httpPost.setEntity(entity);

        try {
            // Runs without the shared context; the response is read as text whatever its status.
            HttpResponse response = httpClient.execute(httpPost);
            return getContent(response.getEntity());
        } catch (Exception e) {
            LOG.error("http post failed for url:'{}' ", url);
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }


    /**
     * Process http post request with given form parameters and headers (if any). You can add basic auth by calling setBasicAuthentication method.
     * @param url Url to which post has to be performed
     * @param params Form parameters
     * @param headers Http Headers
     * @return Http response
     * @throws java.io.IOException IO exception
     */
    public HttpResponse processPostRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // Headers are added first; a null params map sends the POST with no entity.
        HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                httpPost.addHeader(hEntry.getKey(), hEntry.getValue());
            }
        }
        if (params != null) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pEntry : params.entrySet()) {
                // Keys containing "_splitAsList" expand into repeated pairs. For example, key
                // "ids_splitAsList" with value "1$$2$$3" yields ids=1, ids=2 and ids=3. A null key
                // skips this branch and is sent as it is.
                if (pEntry.getKey() != null && pEntry.getKey().contains("_splitAsList")) {
                    // The base name is cut at the last '_' in the key, so only the trailing
                    // "_splitAsList" is removed from a key that ends with it.
                    String key = pEntry.getKey().substring(0, pEntry.getKey().lastIndexOf('_'));
                    // A null value under such a key makes split throw NullPointerException; an
                    // empty value yields one empty pair.
                    String[] values = pEntry.getValue().split("\\$\\$");
                    for (String value : values) {
                        nvps.add(new BasicNameValuePair(key, value));
                    }
                } else {
                    nvps.add(new BasicNameValuePair(pEntry.getKey(), pEntry.getValue()));
                }
            }
            // The pairs are sent as application/x-www-form-urlencoded in UTF-8, in the map's
            // iteration order.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, CONTENT_ENCODING_UTF_8));
        }
        HttpResponse httpResponse = null;
        if (httpContext != null) {
            httpResponse = httpClient.execute(httpPost, httpContext);
        } else {
            httpResponse = httpClient.execute(httpPost);
        }
        checkStatusLine(url, httpResponse);
        return httpResponse;
    }

    /**
     * Process http put request with given form parameters and headers (if any). You can add basic auth by calling setBasicAuthentication method.
     * @param url Url to which put has to be performed
     * @param params Form parameters
     * @param headers Http Headers
     * @return Http response
     * @throws java.io.IOException IO exception
     */
    public HttpResponse processPutRequest(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // Builds the PUT exactly as processPostRequest builds the POST, including the
        // "_splitAsList" expansion and the null-params case with no entity.
        HttpPut httpPut = new HttpPut(url);
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                httpPut.addHeader(hEntry.getKey(), hEntry.getValue());
            }
        }
        if (params != null) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> pEntry : params.entrySet()) {
                if (pEntry.getKey() != null && pEntry.getKey().contains("_splitAsList")) {
                    String key = pEntry.getKey().substring(0, pEntry.getKey().lastIndexOf('_'));
                    String[] values = pEntry.getValue().split("\\$\\$");
                    for (String value : values) {
                        nvps.add(new BasicNameValuePair(key, value));
                    }
                } else {
                    nvps.add(new BasicNameValuePair(pEntry.getKey(), pEntry.getValue()));
                }
            }
            httpPut.setEntity(new UrlEncodedFormEntity(nvps, CONTENT_ENCODING_UTF_8));
        }
        HttpResponse httpResponse = null;
        if (httpContext != null) {
            httpResponse = httpClient.execute(httpPut, httpContext);
        } else {
            httpResponse = httpClient.execute(httpPut);
        }
        checkStatusLine(url, httpResponse);
        return httpResponse;
    }

    /**
     * Form-param POST with no headers. The overloads below that take a String second argument send
     * that string as the raw body instead.
     */
    public String executePost(String url, Map<String, String> params) throws HttpTransportException {
        return executePost(url, params, null);
    }

    /**
     * Overload resolution on String versus Map picks the raw-body path. execute sends requestXml
     * as the entity, with the type taken from headers or defaulting to text/xml.
     */
    public String executePost(String url, String requestXml, Map<String, String> headers) throws HttpTransportException {
        return execute(new HttpPost(url), requestXml, headers, null);
    }

    public String executePost(String url, String requestXml, Map<String, String> headers,
                              HttpResponseWrapper responseWrapper) throws HttpTransportException {
        return execute(new HttpPost(url), requestXml, headers, responseWrapper);
    }

    public String executePut(String url, String requestXml, Map<String, String> headers) throws HttpTransportException {
        return execute(new HttpPut(url), requestXml, headers, null);
    }

    public String executePut(String url, String requestXml, Map<String, String> headers,
                             HttpResponseWrapper responseWrapper) throws HttpTransportException {
        return execute(new HttpPut(url), requestXml, headers, responseWrapper);
    }

    /**
     * Single dispatch for raw-string requests. GET and DELETE ignore requestXml and send no
     * params, and GET also ignores the wrapper because it calls the three-argument executeGet.
     */
    public String executeHttp(MethodType method, String url, String requestXml, Map<String, String> headers, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        switch (method) {
            case GET:
                return executeGet(url, null, headers);
            case POST:
                return execute(new HttpPost(url), requestXml, headers, responseWrapper);
            case PUT:
                return execute(new HttpPut(url), requestXml, headers, responseWrapper);
            case PATCH:
                return execute(new HttpPatch(url), requestXml, headers, responseWrapper);
            case DELETE:
                return executeDelete(url, null, headers, responseWrapper);
            default:
                throw new UnsupportedOperationException("Invalid method type");
        }
    }

    /**
     * Shared by every raw-body request: processRequest sends it, the wrapper is filled, and a 204
     * seen through the wrapper returns an empty string without touching the entity.
     */
    private String execute(HttpEntityEnclosingRequestBase request, String requestXml, Map<String, String> headers,
                           HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            HttpResponse response = processRequest(request, requestXml, headers, responseWrapper);
            setResponseInWrapper(responseWrapper, response);
            if (responseWrapper != null && HttpStatus.NO_CONTENT.equals(responseWrapper.getResponseStatus())) {
                return "";
            }
            return getContent(response.getEntity());
        } catch (Exception e) {
            // Failures are logged with the method and URI of the request object and wrapped, so
            // callers see only HttpTransportException.
            LOG.error("http '{}' failed for url:'{}' ", request.getMethod(), request.getURI());
            throw new HttpTransportException("Unable to execute http " + request.getMethod(), e);
        }
    }

    private HttpResponse processRequest(HttpEntityEnclosingRequestBase request, String requestXml, Map<String, String> headers,
                                        HttpResponseWrapper responseWrapper) throws IOException {
        // Defaults to text/xml; a Content-Type header value, when present, replaces it for the
        // entity.
        String contentTypeStr = "text/xml";
        if (headers != null) {
            for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                request.addHeader(hEntry.getKey(), hEntry.getValue());
            }
            // The lookup uses the exact key "Content-Type". ContentType.create rejects a type
            // containing ';', so a header such as "application/json; charset=UTF-8" makes the
            // request fail. A plain "application/json" becomes "application/json; charset=UTF-8"
            // on the entity.
            contentTypeStr = ValidatorUtils.getOrDefaultValue(headers.get("Content-Type"), "text/xml");
        }
        // A null body still gets an empty entity, so these requests always carry a body with the
        // chosen type.
        if (requestXml == null) {
            request.setEntity(new StringEntity("",
                    ContentType.create(contentTypeStr, CONTENT_ENCODING_UTF_8)));
        } else {
            request.setEntity(new StringEntity(requestXml,
                    ContentType.create(contentTypeStr, CONTENT_ENCODING_UTF_8)));
        }
        HttpResponse response;
        if (httpContext != null) {
            response = httpClient.execute(request, httpContext);
        } else {
            response = httpClient.execute(request);
        }
        checkStatusLine(request.getURI().toString(), response);
        return response;
    }

    /**
     * Every path that accepts a wrapper calls this; a null wrapper means the caller wants only the
     * body.
     */
    private void setResponseInWrapper(HttpResponseWrapper responseWrapper, HttpResponse response) {
        if (responseWrapper != null) {
            responseWrapper.fill(response);
        }
    }

    public String executeMultipartPost(String url, Map<String, String> params, Map<String, File> files) throws HttpTransportException {
        return executeMultipartPost(url, params, null, files);
    }

    public void executeMultipartPost(String url, Map<String, String> params, Map<String, String> headers, Map<String, File> files, String outputFilePath)
            throws HttpTransportException {
        // The internal method returns the entity unread, and it is streamed to outputFilePath
        // here. An HttpTransportException from the request itself propagates unchanged, while
        // write failures are wrapped.
        HttpEntity entity = executeMultipartPostInternal(url, params, headers, files, null);
        try {
            downloadToFile(entity, outputFilePath);
        } catch (IOException e) {
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    public void executeMultipartPost(String url, Map<String, String> params, Map<String, String> headers, Map<String, File> files, String outputFilePath, HttpResponseWrapper responseWrapper)
            throws HttpTransportException {
        HttpEntity entity = executeMultipartPostInternal(url, params, headers, files, responseWrapper);
        try {
            downloadToFile(entity, outputFilePath);
        } catch (IOException e) {
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    public String executeMultipartPost(String url, Map<String, String> params, Map<String, String> headers, Map<String, File> files) throws HttpTransportException {
        try {
            // Reads the returned entity as text without a wrapper, so a 204 is not
            // short-circuited.
            return getContent(executeMultipartPostInternal(url, params, headers, files, null));
        } catch (Exception e) {
            LOG.error("http multipart post failed for url:'{}' ", url);
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    public String executeMultipartPost(String url, Map<String, String> params, Map<String, String> headers, Map<String, File> files, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            // The internal call fills the wrapper first, which lets getContent return an empty
            // string on a 204.
            return getContent(executeMultipartPostInternal(url, params, headers, files, responseWrapper), responseWrapper);
        } catch (Exception e) {
            LOG.error("http multipart post failed for url:'{}' ", url);
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    /**
     * Builds and sends the multipart POST and hands back the response entity unread, so the string
     * and file variants above can each consume it in their own way.
     */
    private HttpEntity executeMultipartPostInternal(String url, Map<String, String> params, Map<String, String> headers, Map<String, File> files, HttpResponseWrapper responseWrapper) throws HttpTransportException {
        try {
            HttpPost post = new HttpPost(url);
            if (headers != null) {
                for (Map.Entry<String, String> hEntry : headers.entrySet()) {
                    post.addHeader(hEntry.getKey(), hEntry.getValue());
                }
            }
            // Unlike uploadFile, this uses BROWSER_COMPATIBLE mode, and string parts are encoded
            // in UTF-8 rather than the StringBody default.
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName(CONTENT_ENCODING_UTF_8)));
                }
            }

            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    // Each map key becomes a part name, so several files can be sent, and the
                    // request uses httpContext when it is set.
                    entity.addPart(entry.getKey(), new FileBody(entry.getValue()));
                }
            }
            post.setEntity(entity);
            HttpResponse response;
            if (httpContext != null) {
                response = httpClient.execute(post, httpContext);
            } else {
                response = httpClient.execute(post);
            }
            checkStatusLine(url, response);
            setResponseInWrapper(responseWrapper, response);
            // checkStatusLine only logs, so the entity is returned for any status.
            return response.getEntity();
        } catch (Exception e) {
            LOG.error("http multipart post failed for url:'{}' ", url);
            throw new HttpTransportException("Unable to execute http post", e);
        }
    }

    /**
     * Returns an empty string when the wrapper reports 204 NO_CONTENT, which works only if the
     * wrapper was filled beforehand. A null wrapper always reads the entity.
     */
    private String getContent(HttpEntity entity, HttpResponseWrapper responseWrapper) throws IOException {
        if (responseWrapper != null && HttpStatus.NO_CONTENT.equals(responseWrapper.getResponseStatus())) {
            LOG.info("Getting 204 http response code with NO_CONTENT status");
            return "";
        } else {
            return getContent(entity);
        }
    }

    /**
     * Reads the whole body into memory line by line, decoding it with the charset from the
     * response's Content-Type.
     */
    private String getContent(HttpEntity entity) throws IOException {
        ContentType contentType = ContentType.getOrDefault(entity);
        // When the response has no Content-Type, getOrDefault supplies text/plain with ISO-8859-1.
        // The UTF-8 fallback below therefore applies only when a Content-Type is present without a
        // charset.
        String charset = (contentType.getCharset() != null) ? contentType.getCharset().name() : null;

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            inputStream = entity.getContent();
            if (StringUtils.isNotEmpty(charset)) {
                inputStreamReader = new InputStreamReader(inputStream, charset);
            } else {
                inputStreamReader = new InputStreamReader(inputStream, CONTENT_ENCODING_UTF_8);
            }
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line = null;
            StringBuilder response = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // readLine strips \n, \r or \r\n, and every line, the last one included, is
                // followed by the platform separator. On Linux, "a\r\nb" becomes "a\nb\n", and an
                // empty body gives "".
                response.append(line).append(LINE_SEPARATOR);
            }
            return response.toString();
        } finally {
            // Both streams are closed quietly, so a close failure cannot hide the result or the
            // original exception.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    /**
     * Streams the entity to filePath without buffering the whole body in memory. FileOutputStream
     * truncates an existing file, and the elapsed milliseconds are logged after both streams are
     * closed.
     */
    private void downloadToFile(HttpEntity entity, String filePath) throws IOException {
        long startTime = System.currentTimeMillis();
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = entity.getContent();
            outputStream = new FileOutputStream(filePath);
            FileUtils.copyStream(inputStream, outputStream);
        } finally {
            FileUtils.safelyCloseInputStream(inputStream);
            FileUtils.safelyCloseOutputStream(outputStream);
        }
        long timeTakenToDownloadDataInFile = (System.currentTimeMillis() - startTime);
        LOG.info("Time Taken to download data in file : {}", timeTakenToDownloadDataInFile);
    }

    /**
     * This method uses DecompressingHttpClient to return user cookies.<br/>
     * In order to have cookies available you need to call some method that sets cookies before calling this method.<br/>
     * like executeGet, executePost or similar.
     *
     * @return HashMap containing Cookie Name and value
     */
    public Map<String, String> getCookies() {
        // The cast chain requires httpClient to be a DecompressingHttpClient wrapping an
        // AbstractHttpClient; any other client type throws ClassCastException. Cookies come from
        // the client's own cookie store, not from httpContext.
        List<Cookie> cookieList = ((AbstractHttpClient) ((DecompressingHttpClient) httpClient).getHttpClient()).getCookieStore().getCookies();
        Map<String, String> cookies = new HashMap<String, String>(cookieList.size());
        for (Cookie cookie : cookieList) {
            // Cookies with the same name, for example from different paths or domains, collapse
            // into one entry, and the one that comes later in the list wins.
            cookies.put(cookie.getName(), cookie.getValue());
        }
        return cookies;
    }

    /**
     * Advanced client certificate authentication
     *
     * @throws CertificateException
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public void setSSLContext(String clientCertPath, String clientCertPassphrase)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, CertificateException {
        // Passes no truststore, so the socket factory checks server certificates with the JVM's
        // default trust managers.
        setSSLContext(clientCertPath, clientCertPassphrase, null, null);
    }

    /**
     * Advanced client certificate authentication
     *
     * @throws CertificateException
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public void setSSLContext(String clientCertPath, String clientCertPassphrase, String CAKeystorePath, String CATruststorePass)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException, CertificateException {
        KeyStore CATrustStore = null;
        // The CA truststore is loaded only when both its path and its password are non-blank;
        // otherwise it stays null.
        if (StringUtils.isNotBlank(CAKeystorePath) && StringUtils.isNotBlank(CATruststorePass)) {
            CATrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream trustStoreInputStream = null;
            // A path beginning with "http", which also matches "https", is fetched as a URL;
            // anything else is opened as a local file.
            if (CAKeystorePath.startsWith("http")) {
                trustStoreInputStream = new URL(CAKeystorePath).openConnection().getInputStream();
            } else {
                trustStoreInputStream = new FileInputStream(CAKeystorePath);
            }
            CATrustStore.load(trustStoreInputStream, CATruststorePass.toCharArray());
        }

        // load client certificate
        KeyStore clientCertificate = KeyStore.getInstance("PKCS12");
        InputStream inputStream = null;
        if (clientCertPath.startsWith("http")) {
            inputStream = new URL(clientCertPath).openConnection().getInputStream();
        } else {
            inputStream = new FileInputStream(clientCertPath);
        }
        // The passphrase unlocks the PKCS12 store and is passed again below as the private key
        // password, so both must be the same.
        clientCertificate.load(inputStream, clientCertPassphrase.toCharArray());

        // The TLS factory presents the client certificate and checks host names with the
        // browser-compatible verifier.
        SSLSocketFactory sslsf = new SSLSocketFactory("TLS", clientCertificate, clientCertPassphrase, CATrustStore, null,
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        Scheme https = new Scheme("https", 443, sslsf);

        // Registering under "https" replaces the client's existing https scheme, so every later
        // https request of this client uses this factory on any port. Call this before sending the
        // requests it should affect.
        httpClient.getConnectionManager().getSchemeRegistry().register(https);

    }
}
