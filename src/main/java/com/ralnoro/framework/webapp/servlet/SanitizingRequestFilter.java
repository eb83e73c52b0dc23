package com.ralnoro.framework.webapp.servlet;

import com.ralnoro.framework.commons.util.Sanitizer;
import com.ralnoro.framework.webapp.servlet.sanitizers.DefaultCrossSiteScriptingSanitizer;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * The SanitizingRequestFilter creates a request wrapper that allows
 * request sanitization to be applied to the request attributes, parameters,
 * and query string as they are accessed.
 */
public class SanitizingRequestFilter
    extends OncePerRequestFilter
{

    private static final Logger _logger = Logger.getLogger(SanitizingRequestFilter.class);
 
    private List<String> _allowedPostNames = new ArrayList<String>();
    
    private  Sanitizer _sanitizer = new DefaultCrossSiteScriptingSanitizer();

    /**
     * Overrides the Filter#init(javax.servlet.FilterConfig) method to read the comma separated
     * allowedPostNames init parameter, whose names are exempt from sanitization.
     * 
     * @param config the filter configuration
     * @throws ServletException if there is an error during initialization
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        super.init(config);        
        String allowedPostNames = config.getInitParameter("allowedPostNames");      
        
        if (allowedPostNames!=null) {
            // Tokens are kept untrimmed, so "a, b" adds " b" with its leading space.
            // StringTokenizer skips empty tokens between adjacent commas.
            if (allowedPostNames.contains(",")) {
                StringTokenizer st = new StringTokenizer(allowedPostNames,",");                
                while (st.hasMoreTokens()) {
                    _allowedPostNames.add(st.nextToken());
                }
            }
            else
            {
                _allowedPostNames.add(allowedPostNames);
            }
        }
    }

    /**
     * Replaces the sanitizer used both for the query string check and by every wrapper created
     * after this call.
     */
    public void setRequestSanitizer(Sanitizer validator) {
        this._sanitizer = validator;
    }       
    
    
    /**
     * The SanitizingRequestFilter#onDoFilter(javax.servlet.ServletRequest,
     *	javax.servlet.ServletResponse,
     *	javax.servlet.FilterChain) method rejects requests whose query string matches the sanitizer with a 403
     * error.  Other requests are wrapped so that attributes, parameters and the query string are sanitized
     * when accessed.
     * 
     *	@param req the servlet request object
     *	@param resp the servlet response object
     *  @param chain the servlet filter chain
     * 
     * @exception java.io.IOException thrown if an error occurs in the chain.doFilter or response.sendError call
     * @exception javax.servlet.ServletException thrown if an error occurs in the chain.doFilter call
     */
    @Override
    protected void onDoFilter( final ServletRequest req, final ServletResponse resp, FilterChain chain)
        throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        if (_logger.isDebugEnabled())
        {
            StringBuilder sb = new StringBuilder().append("Processing URL: ").append( request.getRequestURI() );
            String queryString = request.getQueryString();
            if (null != queryString)
            {
                sb.append('?').append(queryString);
            }
            _logger.debug(sb.toString());
        }
                
        // The wrapper is built before the check because decode is one of its methods.
        ValidatingRequestWrapper requestWrapper = new ValidatingRequestWrapper( request );
        requestWrapper.setRequestSanitizer(_sanitizer);
        String queryString = null;
        try
        {
            // decode undoes URL encoding and then HTML entity escaping. On any failure the raw
            // string is only entity-unescaped, so the check below still has a value to test.
            queryString = requestWrapper.decode(request.getQueryString());
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Got decoded query string: " + queryString);
            }
        }
        catch (Exception e)
        {
            queryString = StringEscapeUtils.unescapeHtml(request.getQueryString());
        }
        
        // The request is rejected when either the decoded or the raw query string matches, so text
        // hidden by encoding in one form is still seen in the other. A null query string never
        // matches, because the sanitizer's matches returns false on null.
        if (_sanitizer.matches( queryString ) || _sanitizer.matches( request.getQueryString() ))
        {
            _logger.error("Requested rejected due to input sanitization requirements: '" + queryString + "'.");
            HttpServletResponse response = (HttpServletResponse)resp;
            // The chain is not invoked after sendError, so nothing downstream sees a rejected
            // request.
            response.sendError(HttpServletResponse.SC_FORBIDDEN );
        }
        else
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Sanitizer did not match on '" + queryString + "' nor '" + request.getQueryString() + "'");
            }
            // Later filters and servlets receive the wrapper, so their reads go through
            // doSanitize.
            chain.doFilter( requestWrapper, resp );            
        }
    }

    /**
     * The ValidatingRequestWrapper class overrides attribute, parameter and query string access to
     * sanitize the values.  The sanitizing takes place in ValidatingRequestWrapper#doSanitize(String,String).
     */
    class ValidatingRequestWrapper 
        extends HttpServletRequestWrapper
    {
        
        private Sanitizer wrapperSanitizer;
                
        /**
         * Public constructor that calls super.
         * 
         * @param request the HttpServletRequest that will be wrapped to override query parameter access.
         */
        public ValidatingRequestWrapper(HttpServletRequest request) 
        {
            super( request );
        }                
        
        public void setRequestSanitizer(Sanitizer validator) {
            this.wrapperSanitizer = validator;
        }
        
        @Override
        public void setAttribute( String name, Object obj )
        {
            // Only String attributes set during a POST request are sanitized. Other types, and
            // attributes set under other methods, are stored unchanged.
            if (obj instanceof String && getMethod().equalsIgnoreCase("POST"))
            {
                obj = doSanitize( name, (String)obj );
            }
            super.setAttribute( name, obj );
        }

        /**
         *  Overrides the ServletRequest#getQueryString() to sanitize the query string.
         */
        @Override
        public String getQueryString()
        {
            return doSanitize( "QueryString", super.getQueryString() );
        }
        
        /**
         * Overrides the ServletRequest#getParameter(String) method to sanitize the parameter
         * that is accessed.
         * 
         * @param name is the name of the parameter to access.
         */
        @Override
        public String getParameter(String name) 
        {
            return doSanitize( name, super.getParameter(name) );
        }
           
        /**
         * Overrides the ServletRequest#getParameterValues(String) method to sanitize the
         * parameters that are accessed.
         * 
         * @param name is the name of the parameter to access.
         */
        @Override
        public String [] getParameterValues( String name )
        {
            String retval[] = super.getParameterValues( name );
            if (retval != null)
            {
                for (int i = 0; i < retval.length; i++)
                {
                    // Elements are replaced in place in the array obtained from the wrapped
                    // request. A missing parameter gives null, which is returned as is.
                    retval[i] = doSanitize( name, retval[i] );
                }
            }
            return retval; 
        }
        
        private String doSanitize( String name, String value )
        {
            String retval = value;
            
            // Names in allowedPostNames are returned exactly as received, with no decoding or
            // matching. The query string is checked under the name "QueryString", so listing that
            // name exempts it as well.
            if (!_allowedPostNames.contains( name ))
            {
                String decodedValue = null;
                try
                {
                    decodedValue = decode(value);
                }
                catch (Exception e)
                {
                    _logger.info("Could not decode the value for POST name: [" + name + "]. " +
                        " Consider adding " + name + " to web.xml allowedPostNames init-param"
                        + " for the SanitizingRequestFilter");
                    decodedValue = StringEscapeUtils.unescapeHtml(value);
                }
                // The test uses the filter's _sanitizer while the replacement uses
                // wrapperSanitizer. They are the same object only when setRequestSanitizer was
                // given _sanitizer, as onDoFilter does.
                if (_sanitizer.matches( decodedValue ))
                {
                    // A matching value is replaced by the sanitized form of its decoded text, so
                    // the result is decoded and escaped. A value that does not match is returned
                    // still encoded.
                    retval = wrapperSanitizer.sanitize( name, decodedValue );
                    _logger.info(value + " was sanitized to " + retval + " based on the configured regular expression");
                }
            }
            
            return retval;
        }
        
        private String decode( String value )
            throws Exception
        {
            String retval = value;
            
            if (value != null)
            {
                // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                // malformed escape such as "%zz". Callers catch this and fall back to entity
                // unescaping alone.
                retval = URLDecoder.decode(value, "UTF-8" );
                // Undo HTML entity escaping as well so that escaped markup is seen by the sanitizer.
                retval = StringEscapeUtils.unescapeHtml(retval); 
            }
            
            return retval;
        }
    }
    
}
