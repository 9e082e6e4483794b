/*
 * Parses URL strings after stripping surrounding whitespace, opens connections to them and builds
 * file URIs that carry the local host name and an optional fragment. Malformed URLs and I/O errors
 * become UnrecoverableException, while a failed URI rebuild returns the last successfully built
 * URI.
 */
package com.melvetia.util;

import com.melvetia.UnrecoverableException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

public class UrlUtils {

    public static URL parseUrl(String urlStr) {
        try {
            URL url = new URL(StringUtils.strip(urlStr));
            return url;
        }  catch (MalformedURLException e) {
            throw new UnrecoverableException(e);
        }
    }

    public static URLConnection openConnection(String url) {
        try {
            return parseUrl(url).openConnection();
        }  catch (IOException e) {
            throw new UnrecoverableException(e);
        }
    }

    public static URI fileToUriHostFragment(File file, String fragment) {
        URI uri = file.toURI();
        // A local file URI usually has no authority, so the host is normally blank here.
        String host = uri.getHost();
        if (StringUtils.isBlank(host)) {
            host = getHost();
            // When the local host cannot be determined, the URI is returned at once and the
            // fragment is not applied.
            if (host == null) {
                return uri;
            }
            try {
                // The four-argument constructor takes scheme, host, path and fragment, which
                // places the host into the authority.
                uri = new URI(uri.getScheme(), host, uri.getPath(), uri.getFragment());
            } catch (URISyntaxException e) {
                return uri;
            }
        }
        if (fragment != null) {
            try {
                // The given fragment replaces any fragment already present.
                uri = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), fragment);
            } catch (URISyntaxException e) {
                return uri;
            }
        }
        return uri;
    }

    public static String getHost() {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // Null tells fileToUriHostFragment to keep the host-less URI.
            return null;
        }
        String host = inetAddress.getHostName();
        if (StringUtils.isBlank(host)) {
            // Falls back to the textual IP address when no host name is available.
            host = inetAddress.getHostAddress();
        }
        return host;
    }
}
