package com.ralnoro.framework.webapp.servlet.sanitizers;

import com.ralnoro.framework.commons.util.Sanitizer;
import com.ralnoro.util.BASE64;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Sanitizes request values that match the configured expression or contain base64-encoded
 * data urls whose content matches it.
 */ 
public class DefaultCrossSiteScriptingSanitizer implements Sanitizer
{

    private static final Logger logger = Logger.getLogger(DefaultCrossSiteScriptingSanitizer.class);

    /** Look for the core of the  data uris that contain base64-encoded data. */
    private static final String BASE64_DATA_PARAM_REGEX = "data:(.+;)?base64,";
    
    private static final Pattern BASE64_DATA_PARAM_PATTERN =
        Pattern.compile(BASE64_DATA_PARAM_REGEX);

    /**
     * The default matches '<' or "%3C", then at least one character on the same line, then '>' or
     * "%3E'. For example, "<b>" matches, but "<>" and markup split by a line break do not.
     */
    private String expression = "((%3C)|<)[^\n]+((%3E)|>)";
    private Pattern expressionPattern = Pattern.compile(expression);
    private boolean checkForBase64DataUrls = true;
    
    public DefaultCrossSiteScriptingSanitizer() {
        // Only the text "false", in any case, turns the check off. If the property is missing or
        // holds any other value, the check stays on. It is read once, when the instance is built.
        if ("false".equalsIgnoreCase(System.getProperty("sas.security.xss.sanitization.stripBase64DataUrls"))) {
            checkForBase64DataUrls = false;
        }
    }
    
    /**
     * Set true to have data urls that contain base64-encoded data being sanitized
     * as well.  True by default.  Set the property sas.security.xss.sanitization.stripBase64DataUrls
     * to "false" to disable by default.
     * 
     * @param checkForBase64DataUrls
     */
    public void setCheckForBase64DataUrls( boolean checkForBase64DataUrls )
    {
        this.checkForBase64DataUrls = checkForBase64DataUrls;
    }

    public void setExpression(String expression) {
        this.expression = expression;
        // The pattern is compiled here once, so matches does no compiling per request.
        this.expressionPattern = Pattern.compile(expression);
        
        if (logger.isInfoEnabled()) {
        	logger.info("Using expression '" + expression + "' to validate strings.");
        }
    }
    
    private static final class Base64Data
    {
        /** The media type that applies to the decodedValue.  May be null if no media type was specified. */
        String mediaType;
        /** The decodedValue as a java String. */
        String decodedValue;
        /** The text before the data url, kept as it is when the url is rebuilt. */
        String prefix;
    }
    
    
    /**
     * Tests whether a String represents a base64-encoded data urls and returns its decoded value.
     * 
     * @param value The value to decode.
     * @return Base64Data object that has both the decoded value and the media type of the data urls
     * @see BASE64#decode(String)
     */
    private Base64Data getBase64DecodedParam(String value)
    {
        Base64Data base64data = new Base64Data();
        Matcher base64Matcher = BASE64_DATA_PARAM_PATTERN.matcher(value);
        if (base64Matcher.find())
        {
            if (logger.isDebugEnabled()) logger.debug("Found match for base64 data on: '" + value + "'");
            // end() points just past "base64,". When nothing follows, decodedValue stays null.
            int beginBase64Loc = base64Matcher.end();
            base64data.prefix = value.substring(0, base64Matcher.start());
            // The group keeps its trailing ';'. For example, "data:text/html;base64,..." gives
            // "text/html;", so the rebuilt url appends "base64," right after it.
            base64data.mediaType = base64Matcher.group(1);
            if (logger.isDebugEnabled()) logger.debug("Found media type '" + base64data.mediaType + "' for '" + value + "'");
            if (beginBase64Loc < value.length())
            {
                String base64content =  value.substring(beginBase64Loc);
                byte[] decodedBytes = BASE64.decode(base64content);
                if (null != decodedBytes)
                {
                    // The bytes are turned into text with the platform default charset. getBytes
                    // in sanitizeBase64Param uses the same charset for the reverse step.
                    base64data.decodedValue = new String(decodedBytes);
                    if (logger.isDebugEnabled()) logger.debug("Decoded base64 value for '" + value + "' is '" +
                        base64data.decodedValue + "'");
                }
            }
        }
        return base64data;
    }

    /**
     * Tests whether a value is base64 encoded and needs sanitization.
     * 
     * @param value the query parameter Value
     * @return true if value is base64 encoded and requires sanitization based on the expressionPattern.
     */
    private boolean paramIsBase64AndRequiresSanitization(String value)
    {
        boolean retval = false;
        // The result is false when the data url check is off, when no data url was found or when
        // its content could not be decoded, because decodedValue then stays null. Decoded content
        // is itself tested for data urls, so nested urls are followed.
        if (checkForBase64DataUrls)
        {
            Base64Data base64Data = getBase64DecodedParam(value);
            retval = matches(base64Data.decodedValue);
        }
        return retval;
    }
    
    /**
     * Sanitizes base64
     * 
     * @param value the query parameter value
     * @return the value with its base64-encoded data url's content sanitized, if it holds one.
     */
    private String sanitizeBase64Param(String value)
    {
        String retval = value;
        Base64Data base64Data = getBase64DecodedParam(value);
        if (null != base64Data.decodedValue)
        {
            // sanitizeValue calls back into this method for the decoded content, so each nested
            // data url level is sanitized in turn.
            String sanitizedValue = sanitizeValue(base64Data.decodedValue);
            String sanitizedContentAsBase64 = BASE64.encode(sanitizedValue.getBytes());
            StringBuilder sb = new StringBuilder(base64Data.prefix).append("data:");
            if (null != base64Data.mediaType)
            {
                sb.append(base64Data.mediaType);
            }
            sb.append("base64,");
            sb.append(sanitizedContentAsBase64);
            retval = sb.toString();
        }
        return retval;
    }
    
    /**
     * Tests the value of all query parameters (URL-encoded) to determine if any of the query parameter values
     * are base64 encoded and require sanitization based on the expressionPattern.
     * 
     * @param queryString the query string as a String
     * @return true if any value is base64 encoded and requires sanitization based on the expressionPattern.
     */
    private boolean queryStringHasBase64ParamRequiringSanitization(String queryString)
    {
        String[] queryParms = queryString.split( "&" );
        for (String queryParm : queryParms)
        {
            if (logger.isDebugEnabled()) logger.debug("Processing query parameter '" + queryParm + "'");
            // The whole piece is tested. The data url pattern is found anywhere in the text, so a
            // leading "name=" does not stop a match, and a single value, which has no name and may
            // hold its only '=' in the base64 padding, is tested as well.
            if (paramIsBase64AndRequiresSanitization(queryParm))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests the queryString to determine if it contains content specified in the expressionPattern.
     * 
     * @param queryString the query string as a String
     * @return true if the queryString contains content specified in the expressionPattern.
     */
    @Override
    public boolean matches(String queryString) {
        if (null == queryString) return false;
        // Single request values also pass through this method, so they are split on '&' as well.
        return expressionPattern.matcher(queryString).find() ||
           queryStringHasBase64ParamRequiringSanitization(queryString);
    }

    /**
     * Tests whether a value string matches the expressionPattern or is a base64 encoded 
     * value that requires sanitization.
     * 
     * @param queryParameterValue the query parameter Value
     * @return true if the queryParameterValue matches the expressionPattern or is a base64 encoded 
     * value that requires sanitization based on the expressionPattern.
     */
    private boolean valueMatches(String queryParameterValue)
    {
        if (null == queryParameterValue) return false;
        
        return expressionPattern.matcher(queryParameterValue).find() ||
            paramIsBase64AndRequiresSanitization(queryParameterValue);
    }
    
    private String sanitizeValue(String value)
    {
        String retval = value;
        if (valueMatches( value ))
        {
            // Note - we use escape instead of strip so that we don't suffer from injection attack vulnerabilities.
            // For example if we just strip '<script>' what do we do if someone gives us '<scr<script>ipt>'?  It
            // becomes '<script>' again.
            retval = StringEscapeUtils.escapeHtml(value);
            if (logger.isDebugEnabled()) logger.debug("Sanitized value is now '" + retval + "'.");
        }
        
        // The data url step runs on the already escaped value, so a value holding both markup and
        // a data url has both handled. Content that needs no change is still re-encoded and the
        // url rebuilt.
        if (checkForBase64DataUrls)
        {
            retval = sanitizeBase64Param(retval);
        }
        return retval;
    }
    
    /**
     * Unsafe content matching the expression attribute is HTML escaped.
     * 
     * @param name the name of the value, only used for logging
     * @param value the unsanitized request parameter
     * 
     * @return the sanitized value, or null if value is null
     */
    @Override
    public String sanitize(String name, String value) {
        if (logger.isDebugEnabled()) logger.debug("Processing name, '" + name + "', and value '" + value + "'.");
        // A null value is returned as null and never reaches sanitizeValue.
        if (null == value) return null;

        return sanitizeValue(value);
    }

    
}
