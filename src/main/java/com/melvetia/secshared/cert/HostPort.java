/*
 * Holds a host and port and converts between that pair and URLs, host:port strings and parser
 * output. Factory methods accept a URL, a URL string, a string pair or a comma-separated list. The
 * instance then renders itself as "host:port", with a custom separator, or as an https URL
 * whatever scheme it came from.
 */
package com.melvetia.secshared.cert;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.melvetia.util.NameValueListParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A host with port, for example www.google.com:443
 */
public class HostPort {
    private static final Log logger = LogFactory.getLog(HostPort.class);

    private String host;
    private int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static HostPort fromPair(Pair<String, String> hostPortPair) {
        // A non-numeric port throws NumberFormatException; nothing here catches it, so
        // fromStringList passes it on as well.
        int port = Integer.parseInt(hostPortPair.getRight());
        String host = hostPortPair.getKey();
        return new HostPort(host, port);
    }

    public static HostPort fromUrl(String urlStr) {

        try {
            URL url = new URL(urlStr);
            return fromUrl(url);
        } catch (MalformedURLException e) {
            logger.warn(String.format("Invalid URL '%s', use it as a host", urlStr));
            return new HostPort(urlStr, 443);
        }
    }

    public static HostPort fromUrl(URL url) {
        String host = url.getHost();
        // URLs without an explicit port fall back to the protocol's default port
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return new HostPort(host, port);
    }

    @JsonGetter
    public String host() {
        return host;
    }

    @JsonGetter
    public int port() {
        return port;
    }

    public String portAsStr() {
        return Integer.toString(port);
    }

    @Override
    public String toString() {
        return toHostPortString();
    }

    public String toHostPortString() {
        return toHostPortString(":");
    }

    public String toHostPortString(String sep) {
        return host + sep + port;
    }

    /**
     * Parse a comma separated list of name:port pairs, for ex www.google.com:443.
     * It yields the following list: [{host: "www.google.com", port: "443"}]
     *
     * @param hostPortStrList the comma separated list
     * @return a list of HostPort objects
     */
    public static List<HostPort> fromStringList(String hostPortStrList) {
        List<HostPort> hostPorts = new ArrayList<>();
        // Null or blank input yields an empty list without reaching the parser.
        if (StringUtils.isNotBlank(hostPortStrList)) {
            List<Pair<String, String>> hostPortPairs =
                    NameValueListParser.parse(hostPortStrList, "443");
            for (Pair<String, String> hostPortPair : hostPortPairs) {
                hostPorts.add(fromPair(hostPortPair));
            }
        }
        return hostPorts;
    }

    public String toUrlString() {
        return "https://" + host + ":" + port;
    }

    public URL toUrl() {
        String urlS = toUrlString();
        try {
            return new URL(urlS);
        } catch (MalformedURLException e) {
            logger.warn(String.format("Invalid URL '%s'", urlS));
            // Returns null instead of throwing, so callers have to check the result.
            return null;
        }
    }
}
