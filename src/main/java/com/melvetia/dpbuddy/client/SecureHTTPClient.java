/*
 * Wraps one Apache HttpClient and one reusable HttpPost fixed to a single URL. The constructor
 * parses the URL and builds a client that opens a new connection per request. When told to, that
 * client trusts any certificate and skips host-name checks, and it routes through the https proxy
 * when system properties call for one. Callers then set credentials (a preemptive Basic
 * Authorization header) and optionally timeouts, post a body, read the returned stream and call
 * closeResponse. Each post overwrites the stored response, so the previous one must be consumed
 * and closed first.
 */
package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.DPBuddyException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class SecureHTTPClient {
    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Built once in the constructor with the trust, host-name and proxy settings fixed for this
     * instance's lifetime.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Shared by every post call; headers, config and entity set on it carry over between requests
     * until replaced.
     */
    private final HttpPost httpPost;
    /**
     * Holds the latest successful execute result so closeResponse can release it; it is null until
     * the first post returns.
     */
    private CloseableHttpResponse response;

    public SecureHTTPClient(String url, boolean isTrustAllCerts) {
        long startTime = System.nanoTime();
        URL urlObj = null;
        try {
            // Parsing up front rejects a bad URL with DPBuddyException and supplies the host used
            // for the proxy exclusion check.
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            throw new DPBuddyException("Invalid URL: " + url,e);
        }
        httpClient = createTrustingClient(urlObj, isTrustAllCerts);
        httpPost = new HttpPost(url);
        httpPost.setProtocolVersion(HttpVersion.HTTP_1_1);
        long elapsedTime = System.nanoTime() - startTime;
        logger.debug("Established connection in " + elapsedTime / 1000 / 1000 + " ms");
    }

    /**
     * <p>Sets read timeout on this HTTP client, which corresponds to SO_TIMEOUT value on the underlying 
     * Java socket, and the connection timeout.</p>
     * 
     * @param socketTimeout
     * @param connectionTimeout
     */
    public void setTimeouts(int socketTimeout, int connectionTimeout) {
        // Values are in milliseconds. Copying DEFAULT keeps every other setting at its default,
        // and HttpClient treats zero as no timeout.
        RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setSocketTimeout(socketTimeout).setConnectTimeout(connectionTimeout).build();
       
        setRequestConfig(requestConfig);
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        // This replaces the whole config, so a later setTimeouts discards any custom config set
        // earlier, and the reverse also holds.
        httpPost.setConfig(requestConfig);
    }
    
    public String getUrlString() {
        return httpPost.getURI().toString();
    }

    private CloseableHttpClient createTrustingClient(URL urlObj, boolean isTrustAllCerts) {
        HttpClientBuilder hcb = HttpClients.custom();
        // With no connection reuse, every request opens a fresh connection instead of returning it
        // to a pool.
        hcb.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
        if (isTrustAllCerts) {
            SSLContextBuilder sslctxb = new SSLContextBuilder();
            SSLContext sslctx = null;
            try {
                // The strategy's isTrusted returns true for every chain, so any server
                // certificate, self-signed or not, is accepted.
                sslctxb.loadTrustMaterial(KeyStore.getInstance(KeyStore.getDefaultType()),
                        new TrustSelfSignedStrategy() {
                            @Override
                            public boolean isTrusted(final X509Certificate[] chain, String authType) {
                                return true;
                            }
                        });
                sslctx = sslctxb.build();
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // This always throws, so a null SSL context is never handed to the builder.
                handleTrustingClientException(e);
            }
            hcb.setSslcontext(sslctx);
        }

        // Host name verification is disabled when all certificates are trusted
        if (isTrustAllCerts) {
            // The void verify methods return without throwing and the boolean one returns true, so
            // any host name matches any certificate.
            hcb.setHostnameVerifier(new X509HostnameVerifier() {
                @Override
                public void verify(String host, SSLSocket ssl) {
                }

                @Override
                public void verify(String host, X509Certificate cert) {

                }

                @Override
                public void verify(String host, String[] cns, String[] subjectAlts) {

                }

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        
        // The proxy decision depends on the target host. The result is null when https.proxyHost
        // is blank or the host matches an https.nonProxyHosts pattern.
        HttpHost proxyHost = ProxyUtils.createProxyIfConfigured(urlObj.getHost()); 
        if (proxyHost != null) {
            hcb.setProxy(proxyHost);
        }
        
        return hcb.build();
    }

    /**
     * Converts any SSL setup failure into DPBuddyException with a hint to turn off trust-all.
     */
    private void handleTrustingClientException(Exception e) {
        throw new DPBuddyException(
                "We were unable to set up our SSL connection to accept self-signed certificates. Please try running DPBuddy with dpTrustAllCerts='false'",
                e);  
    }

    
    public void closeResponse() throws IOException {
        if (response != null) {
            response.close();
        }
    }


    public void setCredentials(String username, String password) {
        configureAuth(username,  password);
    }
    
    protected void configureAuth(String username, String password) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
        BasicScheme basicScheme = new BasicScheme();
        try {
            // The header is computed immediately and set on the shared post, so every request
            // sends credentials without waiting for a 401 challenge; calling again replaces the
            // header.
            httpPost.setHeader(basicScheme.authenticate(creds, httpPost, null));
        } catch (AuthenticationException e) {
            throw new DPBuddyException("Unable to set the basic authentication header", e);

        }
    }

    public InputStream postBytes(byte[] content) throws IOException {
        // The length is known, so the body is sent with a Content-Length, whereas postInputStream
        // passes an unknown length and relies on chunked transfer.
        HttpEntity requestEntity = new InputStreamEntity(new ByteArrayInputStream(content),
                content.length, ContentType.TEXT_XML);
        return post(requestEntity);

    }
    
    public InputStream postInputStream(InputStream content) throws IOException {
        HttpEntity requestEntity = new InputStreamEntity(content, ContentType.TEXT_XML);
        return post(requestEntity);

    }

    public InputStream postJsonString(String content) throws IOException {
        // The string is encoded as UTF-8 before sending.
        HttpEntity requestEntity = new InputStreamEntity(IOUtils.toInputStream(content, StandardCharsets.UTF_8), ContentType.APPLICATION_JSON);
        return post(requestEntity);

    }
    
    private InputStream post(HttpEntity requestEntity) throws IOException {
        // The entity replaces any earlier body on the shared post, so a stream passed to a
        // previous call is not resent.
        httpPost.setEntity(requestEntity);
        logger.debug("Executing HTTP POST request ...");
        long startTime = System.nanoTime();

        try {
            // The response is stored before the status checks, so closeResponse can still release
            // it after a bad status or content type throws.
            response = httpClient.execute(httpPost);
        } catch(IOException ioe) {
            long elapsedTime = System.nanoTime() - startTime;
            logger.debug("Received IOException from the device in " + elapsedTime / 1000 / 1000 + " ms");
            throw ioe;
        }

        int statusCode = response.getStatusLine().getStatusCode();
        long elapsedTime = System.nanoTime() - startTime;
        logger.debug("Received response from the device in " + elapsedTime / 1000 / 1000
                + " ms. Status code: " + statusCode);
        // Only 2xx codes pass; for example a 401 or 500 throws with the code and URL, and the
        // response stays open until closeResponse.
        if (statusCode >= 200 && statusCode < 300) {
            HttpEntity entity = response.getEntity();
            Header responseContentTypeHeader = entity.getContentType();
            // A missing Content-Type header skips the check. Otherwise the value must contain
            // "xml" or "json" ignoring case, so "text/xml; charset=UTF-8" passes and "text/html"
            // fails.
            if (responseContentTypeHeader != null) {
                String responseContentType = responseContentTypeHeader.getValue();
                if (!StringUtils.containsIgnoreCase(responseContentType, "xml") && 
                        !StringUtils.containsIgnoreCase(responseContentType, "json")) {
                    throw new DPBuddyException("Received invalid content type '%s' from the device at '%s', was expecting 'text/xml'",
                            responseContentType, getUrlString());
                }
            }
            // The stream belongs to the stored response; callers close it and then call
            // closeResponse, as DPClient does.
            return entity.getContent();
        }
        String msg = "HTTP Request failed. Code: " + statusCode;
        logger.error(msg);
        throw new DPBuddyException("Received invalid status code '%d' from the device at '%s'",
                statusCode, getUrlString());
    }

}
