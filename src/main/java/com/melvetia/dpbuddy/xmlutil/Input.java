package com.melvetia.dpbuddy.xmlutil;

import java.io.InputStream;

/**
 * Named input that provides its content as a stream.
 */
public interface Input {

    /**
     * Name reported by inputs that have no backing file.
     */
    public static final String NA_NAME = "n/a.xml";
    
    String getName();

    InputStream getInputStream();

}
