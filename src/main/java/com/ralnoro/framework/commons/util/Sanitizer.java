package com.ralnoro.framework.commons.util;

/**
 * Tests request values for unsafe content and gives their sanitized form.
 */
public interface Sanitizer
{

    /**
     * Tests whether a value holds content that needs sanitizing.
     *
     * @param value the value to test, may be null
     * @return true if the value needs sanitizing
     */
    boolean matches(String value);

    /**
     * Gives the sanitized form of a value.
     *
     * @param name the name of the value
     * @param value the value to sanitize, may be null
     * @return the sanitized value
     */
    String sanitize(String name, String value);
}
