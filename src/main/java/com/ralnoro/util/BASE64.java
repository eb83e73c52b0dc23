package com.ralnoro.util;

import java.util.Base64;

/**
 * Base64 encoding and decoding through java.util.Base64.
 */
public final class BASE64
{

    /**
     * Decodes base64 text.
     *
     * @param value the base64 text
     * @return the decoded bytes, or null if the text is not valid base64
     */
    public static byte[] decode(String value)
    {
        try
        {
            return Base64.getDecoder().decode(value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Encodes bytes as base64 text.
     *
     * @param bytes the bytes to encode
     * @return the base64 text
     */
    public static String encode(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
