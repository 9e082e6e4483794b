package com.melvetia.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for local paths, device paths such as "local:///dir/file.xml", URLs and classpath
 * resources.
 */
public class FilePathUtils {

    /**
     * The timestamp goes before the extension, so "backup.zip" becomes "backup_20240501_134510.zip".
     */
    public static String appendTimestamp(String name) {
        String ext = FilenameUtils.getExtension(name);
        if (StringUtils.isEmpty(ext)) {
            return StringPatternUtils.appendTimestamp(name);
        }
        return StringPatternUtils.appendTimestamp(FilenameUtils.removeExtension(name)) + "." + ext;
    }

    public static String toCanonicalPath(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Forward slashes, and a run of slashes collapsed to one: "local:///a//b.xml" becomes
     * "local:/a/b.xml".
     */
    public static String normalize(String path) {
        return FilenameUtils.separatorsToUnix(path).replaceAll("/{2,}", "/");
    }

    /**
     * Drops the file store prefix of a device path: "local:///dir/a.xml" becomes "/dir/a.xml".
     */
    public static String removePrefix(String path) {
        String withoutStore = path.contains(":") ? StringUtils.substringAfter(path, ":") : path;
        return normalize(withoutStore);
    }

    /**
     * The last segment of a URL or device path, without any query.
     */
    public static String getFileNameFromURL(String url) {
        return StringUtils.substringAfterLast("/" + StringUtils.substringBefore(url, "?"), "/");
    }

    public static String getHost(String url) {
        try {
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL " + url, e);
        }
    }

    public static String toUnixPath(String path) {
        return FilenameUtils.separatorsToUnix(path);
    }

    /**
     * The absolute path of a classpath resource. A resource inside a jar is given as the jar's path
     * followed by the resource path; one that is not found, as a path relative to the working
     * directory.
     */
    public static String getAbsoluteFilePath(String resource) {
        URL url = FilePathUtils.class.getClassLoader().getResource(resource);
        if (url == null) {
            return new File(resource).getAbsolutePath();
        }
        String path = url.getPath();
        if (path.startsWith("file:")) {
            path = StringUtils.substringAfter(path, "file:").replace("!", "");
        }
        return new File(path).getAbsolutePath();
    }

    /**
     * A classpath resource that is a plain file, or null when it is absent or inside a jar.
     */
    public static File getOptionalFileFromResource(String resource) {
        URL url = FilePathUtils.class.getClassLoader().getResource(resource);
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static File absFileForResource(String packageName, String resource) {
        return getOptionalFileFromResource(packageName.replace('.', '/') + "/" + resource);
    }
}
