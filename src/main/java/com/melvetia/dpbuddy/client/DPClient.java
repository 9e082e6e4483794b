/*
 * Sends an XML management request to a DataPower device over HTTP and returns the reply parsed
 * into a JDOM document. The three shorter overloads all delegate to the seven-argument
 * executeRequest. That method temporarily overrides the request element's domain attribute and,
 * unless the 2004 URL is used, validates the request against the schema. It then gets or reuses a
 * SecureHTTPClient, posts the request stream, and parses the reply through StAX, optionally
 * through a caller's StreamReaderDelegate. Transport failures become DPConnectionException with a
 * message chosen by exception type, and a SOAP fault in the reply becomes DPBuddyException.
 */
package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.DPConnectionException;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.xmlutil.JDomUtils;
import com.melvetia.dpbuddy.xmlutil.SoapUtils;
import com.melvetia.dpbuddy.xmlutil.XMLParsingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A convenience object for executing XML management requests against DataPower.
 * 
 */
public class DPClient {
    /**
     * Static and not final: it is reassigned at the start of each full executeRequest call.
     */
    private static Log logger = LogFactory.getLog(DPClient.class);

    /**
     * Executes the given XML management request against DataPower
     * 
     * @param connection
     * @param request
     * @return the response document
     */
    public static Document executeRequest(DPConnection connection, DPRequest request) {
        // No client is passed, so one is taken from the connection. The domain is the connection's
        // own, and schema validation is left to the connection's setting.
        return executeRequest(null, null, connection, connection.getDomain(), request, false, false);
    }
    
    /**
     * The delegate sees every StAX event from the raw response reader, so the caller can filter or
     * observe the reply before the document is built.
     */
    public static Document executeRequest(StreamReaderDelegate responseParser, DPConnection connection,
            DPRequest request) {
        return executeRequest(null, responseParser, connection, connection.getDomain(), request, false, false);
    }

    /**
     * Setting use2004URL both selects the connection's client for that URL and turns schema
     * validation off.
     */
    public static Document executeRequest(DPConnection connection, DPRequest request, boolean use2004URL) {
        return executeRequest(null, null, connection, connection.getDomain(), request, false, use2004URL);
    }

    /**
     * A null httpClient means one is obtained from the connection. A null domain leaves whatever
     * domain attribute the request element already carries.
     */
    public static Document executeRequest(SecureHTTPClient httpClient, StreamReaderDelegate responseParser,
            DPConnection connection, String domain, DPRequest request, boolean quiet, boolean use2004URL) {
        logger = LogFactory.getLog(DPClient.class);

        String msg = String.format("Executing XML management request '%s' against '%s' domain", request.getDisplayName(), domain);
        logger.debug(msg);
        Element requestElement = request.getRequestElement();
        // Kept so it can be put back after the post. When the element had no domain attribute,
        // nothing is restored and the value set below stays on the element.
        String savedDomain = requestElement.getAttributeValue("domain");
        if (domain != null) {
            requestElement.setAttribute("domain", domain);
        }
        if (logger.isDebugEnabled()) {
            // Serialization of the request is done only under debug logging, so normal runs skip
            // it.
            String requestString = JDomUtils.docToCutBase64String(request.getDocument());
            logger.debug("Request:\n" + SoapUtils.wrapInSoap(requestString));
        }
        // Validate against the schema; this is skipped for the 2004 URL
        if (connection.isSchemaValidation() && !use2004URL) {
            // Validation runs after the domain override, so the form that is checked is the one
            // that is sent. A failure throws before any connection is opened.
            new DPSchemaValidator().validate(request.getRequestElement());
            logger.debug("Successfully validated " + request.getDisplayName() + " against DataPower schema");
        }
        if (httpClient == null) {
            httpClient = connection.getHttpClient(use2004URL);
        }
        String url = httpClient.getUrlString(); 
        // Credentials are applied on every call, so a caller-supplied client also ends up using
        // this connection's user and password.
        httpClient.setCredentials(connection.getUsername(), connection.getPassword());
        if (logger.isDebugEnabled()) {
            String connectionMessage = "Connecting to ";
            if (connection.getDeviceName() != null) {
                connectionMessage += "the device (environment) '" + connection.getDeviceName() + "' at ";
            }
            connectionMessage += url;
            logger.debug(connectionMessage);
        }
        InputStream responseInputStream = null;
        // try-with-resources closes only the request stream. The response stream must outlive this
        // block and is closed in the finally after parsing.
        try (InputStream requestInputStream = request.getInputStream()) {
            responseInputStream = httpClient.postInputStream(requestInputStream);
            // Restore the domain in the request (so that re-running the request does not change its domain)
            if (savedDomain != null) {
                // This runs only after a successful post. If an IOException is thrown, control
                // jumps to the catch and the overridden domain remains on the element.
                requestElement.setAttribute("domain", savedDomain);
            }
        } catch(IOException e) {
            String urlMessage = url;
            // The proxy is read from system properties only to enrich the error text with the
            // proxy in use.
            HttpHost proxy = ProxyUtils.createProxyFromSystemProps(); 
            if (proxy != null) {
                urlMessage += " (Proxy: " + proxy + ")";
            }
            // Exception checks run from most to least specific. Refused connections and unknown
            // hosts get the host/port hint, handshake failures get the certificate hint with the
            // cause's message, and any other IOException, such as a timeout, gets the generic
            // message.
            if(e instanceof ConnectException || e instanceof UnknownHostException) {
                throw new DPConnectionException(
                        "Unable to connect to DataPower at %s, please check that host and port are correct. You need to specify the port of XML management interface, 5550 is the default" , 
                        e, urlMessage);
            } else if (e instanceof SSLHandshakeException) {
                throw new DPConnectionException(
                        "Unable to establish SSL connection with DataPower at %s, please make sure that you imported DataPower certificate into your JDK's keystore or use dpTrustAllCerts property/attribute. This is caused by this error:\n%s" , 
                        e, urlMessage, e.getMessage());
            } else {
                // General connection exception
                throw new DPConnectionException(
                        "Unable to connect to DataPower at %s, please check your connection parameters" , 
                        e, urlMessage);
            }
        }
        // Parse the response into a JDOM document
        logger.debug("Parsing the response ...");
        Document doc;
        try {
            XMLStreamReader responseStreamReader = XMLParsingUtils.getDefaultStreamReader(responseInputStream);
            
            if (responseParser != null) {
                // The delegate receives the raw reader as its parent, so one delegate instance can
                // be reused across calls by re-pointing it each time.
                responseParser.setParent(responseStreamReader); 
                responseStreamReader = responseParser;
            }
            doc = XMLParsingUtils.parseUsingStax(responseStreamReader);
        } finally {
            // Close the stream and the response whether or not parsing succeeded
            try {
                // The stream is closed first. If that close throws, closeResponse is not reached
                // and the IOException is only logged, while any parsing exception still
                // propagates.
                responseInputStream.close();
                httpClient.closeResponse();
            } catch (IOException e) {
                logger.error("Error trying to close input stream", e);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Response:\n" + JDomUtils.docToCutBase64String(doc));
        }
        // Faults are checked after parsing, so a 2xx reply whose body holds a SOAP fault still
        // ends in an exception.
        String faultReason = SOAPUtil.extractSOAPFaultReason(doc);
        if (faultReason != null) {
            String errorMessage = "Request to DataPower at %s, domain '%s' failed with the error '%s'.";
            String faultExplanation = produceExplanationForFault(faultReason, connection, domain);
            if (faultExplanation != null) {
                errorMessage += " " + faultExplanation;
            }
            throw new DPBuddyException(errorMessage, url, domain, faultReason);
        }
        return doc;
    }

    private static String produceExplanationForFault(String faultReason, DPConnection connection,
            String domain) {
        String explanation = null;
        // The match ignores case, so a fault reason such as "Authentication failed" gets the
        // domain/user hint appended. Any other reason yields null and the message is left as is.
        if (StringUtils.containsIgnoreCase(faultReason, "authentication")) {
            explanation = String.format(
                    "Please make sure that the domain '%s' exists and that the user '%s' has access to this domain.",
                    domain, connection.getUsername());
        }
        return explanation;
    }
}
