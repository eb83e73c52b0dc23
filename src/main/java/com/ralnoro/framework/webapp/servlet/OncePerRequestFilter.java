package com.ralnoro.framework.webapp.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter that runs onDoFilter once for a request. A request dispatched back through the same
 * filter, by a forward or an include, goes straight on down the chain.
 */
public abstract class OncePerRequestFilter
    implements Filter
{

    /**
     * Called by the container when the filter is put into service.
     *
     * @param config the filter configuration
     * @throws ServletException if there is an error during initialization
     */
    @Override
    public void init(FilterConfig config) throws ServletException
    {
    }

    /**
     * Runs onDoFilter unless the request already passed through this filter. The request carries
     * an attribute named after the filter's class while onDoFilter runs.
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
        throws IOException, ServletException
    {
        String attributeName = getClass().getName();
        if (req.getAttribute(attributeName) != null)
        {
            chain.doFilter(req, resp);
            return;
        }
        req.setAttribute(attributeName, Boolean.TRUE);
        try
        {
            onDoFilter(req, resp, chain);
        }
        finally
        {
            req.removeAttribute(attributeName);
        }
    }

    /**
     * Does the filter's work, once for a request.
     *
     * @param req the servlet request object
     * @param resp the servlet response object
     * @param chain the servlet filter chain
     * @throws ServletException if an error occurs in the chain
     * @throws IOException if an error occurs in the chain or the response
     */
    protected abstract void onDoFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
        throws ServletException, IOException;

    /**
     * Called by the container when the filter is taken out of service.
     */
    @Override
    public void destroy()
    {
    }
}
