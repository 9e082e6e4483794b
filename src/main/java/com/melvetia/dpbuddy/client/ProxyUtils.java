package com.melvetia.dpbuddy.client;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.util.GlobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;

/**
 * General utilities for creating Apache HTTP client proxies on the fly. 
 */
public class ProxyUtils {
    private static final Log logger = LogFactory.getLog(ProxyUtils.class);
    public static final String HTTP_PROXY_HOST = "https.proxyHost";
    public static final String HTTP_PROXY_PORT = "https.proxyPort";
    public static final String HTTP_PROXY_NON_HOSTS = "https.nonProxyHosts";

    public static boolean isProxyConfigured() {
        return StringUtils.isNotBlank(System.getProperty(HTTP_PROXY_HOST));
    }
    /**
     * Creates a proxy corresponding to the host given, but only if the https proxy host is defined and
     * the proxy isn't excluded via https.nonProxyHosts
     * @param host
     * @return the proxy or null if no proxy should be used
     */
    static HttpHost createProxyIfConfigured(String host) {
        String proxyHost = System.getProperty(HTTP_PROXY_HOST);
        if (StringUtils.isBlank(proxyHost)) {
            return null;
        }
        
        String whiteList = System.getProperty(HTTP_PROXY_NON_HOSTS);
        if (StringUtils.isNotBlank(whiteList)) {
            String[] patterns = StringUtils.split(whiteList, ",");
            // Fall back to the "|" separator when there are no commas
            if (patterns != null && patterns.length <= 1) {
                patterns = StringUtils.split(whiteList, "|");
            }
            if (patterns != null) {
                List<String> splitHostnames = new ArrayList<String>();
                for (String pattern : patterns) {
                    if (GlobUtils.matchesPattern(host, StringUtils.strip(pattern))) {
                        return null;
                    }
                }
            }
        }

        return createProxyFromSystemProps();
    }

    public static HttpHost createProxyFromSystemProps() {
        HttpHost proxy = null;
        String proxyHost = System.getProperty(HTTP_PROXY_HOST);
        if (proxyHost != null) {
            String proxyPortStr = System.getProperty(HTTP_PROXY_PORT);

            if (proxyPortStr == null) {
                proxyPortStr = "443";
            }
            if (!StringUtils.isNumeric(proxyPortStr)) {
                throw new DPBuddyException(
                        "You supplied https.proxyPort property, however, the port is not numeric: %s",
                        proxyPortStr);
            }
            int proxyPort = Integer.parseInt(proxyPortStr);
            proxy = new HttpHost(proxyHost, proxyPort, "http");
            logger.debug(String.format("Using the following https proxy settings: %s:%d", proxyHost,
                    proxyPort));
        }
        return proxy;

    }
    
    public static HttpHost createProxyFrom(String host, int port) {
        return new HttpHost(host,port);
    }
    

}
