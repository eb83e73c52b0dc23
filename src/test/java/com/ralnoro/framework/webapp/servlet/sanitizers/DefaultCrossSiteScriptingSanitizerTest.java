/*
 * Checks DefaultCrossSiteScriptingSanitizer on its own: cases matches must reject, a data URL
 * nested inside another, and a system property that switches the data URL step. The property is
 * cleared after each test, and each test builds a new sanitizer after setting it.
 */
package com.ralnoro.framework.webapp.servlet.sanitizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of DefaultCrossSiteScriptingSanitizer that the filter tests do not reach.
 */
public class DefaultCrossSiteScriptingSanitizerTest
{

    private static final String PROPERTY = "sas.security.xss.sanitization.stripBase64DataUrls";

    private static String base64(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @After
    public void clearProperty()
    {
        System.clearProperty(PROPERTY);
    }

    @Test
    public void matchesNeedsMarkupOnOneLine()
    {
        DefaultCrossSiteScriptingSanitizer sanitizer = new DefaultCrossSiteScriptingSanitizer();
        assertFalse(sanitizer.matches(null));
        // Empty brackets are not expected to count as markup.
        assertFalse(sanitizer.matches("a<>b"));
        // A tag split by a newline is not expected to match.
        assertFalse(sanitizer.matches("<b\n>"));
    }

    @Test
    public void nestedDataUrlIsFollowed()
    {
        String inner = "x=data:text/html;base64," + base64("<b>x</b>");
        // The outer plain-text payload holds a second data URL whose payload holds the markup, so
        // a match needs decoding two levels deep.
        assertTrue(new DefaultCrossSiteScriptingSanitizer().matches("a=data:text/plain;base64," + base64(inner)));
    }

    @Test
    public void onlyFalseTurnsTheDataUrlStepOff()
    {
        String value = "<b>x</b> data:text/plain;base64," + base64("<i>");
        // Upper-case "FALSE" is expected to turn the step off, leaving the payload as sent.
        System.setProperty(PROPERTY, "FALSE");
        assertEquals("&lt;b&gt;x&lt;/b&gt; data:text/plain;base64," + base64("<i>"),
            new DefaultCrossSiteScriptingSanitizer().sanitize("v", value));
        // Any other value, such as "no", is expected to leave the step on.
        System.setProperty(PROPERTY, "no");
        assertEquals("&lt;b&gt;x&lt;/b&gt; data:text/plain;base64," + base64("&lt;i&gt;"),
            new DefaultCrossSiteScriptingSanitizer().sanitize("v", value));
    }
}
