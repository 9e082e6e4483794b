/*
 * Converts data to and from Base64 text; encoding pulls bytes through a Base64 encoding input
 * stream, while decoding pushes text through a decoding output stream into a caller's stream or an
 * in-memory buffer.
 */
package com.melvetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.tools.ant.filters.StringInputStream;

public class EncoderUtils
{

  public static String encode(InputStream inputStream)
  {
    StringBuilder encodedString = new StringBuilder();

    try
    {
      // encoding mode, no line breaks in the output
      Base64InputStream base64is = new Base64InputStream(inputStream, true, -1, null);
      try
      {
        int b;
        while ((b = base64is.read()) != -1)
        {
          // Base64 output is ASCII, so each byte maps directly to one char.
          encodedString.append((char) b);
        }
      }
      finally
      {
        base64is.close();
      }
    }
    catch (IOException e)
    {
      // I/O failures surface as unchecked exceptions, unlike in the decode methods.
      throw new RuntimeException(e);
    }
    return encodedString.toString();
  }
  
  public static void decode(String stringToDecode, OutputStream outputStream) throws IOException
  {
    // decoding mode
    Base64OutputStream base64os = new Base64OutputStream(outputStream, false);
    try
    {
      // Text becomes bytes in the platform default charset.
      base64os.write(stringToDecode.getBytes());
    }
    finally
    {
      // Closing flushes the final decoded bytes and also closes the caller's stream.
      base64os.close();
    }    
  }
  
  public static String decode(String stringToDecode) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    decode(stringToDecode, baos);
    // Decoded bytes become text in the platform default charset.
    return baos.toString();
  }
  

  public static String encode(String stringToEncode) throws IOException
  {
    return encode(new StringInputStream(stringToEncode));
  }
}
