/*
 * Drives SanitizingRequestFilter through an embedded Jetty with an in-memory LocalConnector,
 * sending raw HTTP/1.1 text to EchoServlet, which prints the parameters, two attributes and the
 * query string so each test can read how the filter changed them. start builds a fresh server
 * before every test, with the filter mapped for REQUEST and FORWARD dispatches and
 * allowedPostNames set, and stop shuts it down afterwards. Tests that call setRequestSanitizer
 * swap the rules on the filter the running server already holds.
 */
package com.ralnoro.framework.webapp.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.framework.webapp.servlet.sanitizers.DefaultCrossSiteScriptingSanitizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the filter in an embedded Jetty, in front of a servlet that prints what it reads.
 */
public class SanitizingRequestFilterTest
{

    private Server _server;

    private LocalConnector _connector;

    /**
     * Held as a field so a test can change its sanitizer after start; JUnit builds a new test
     * object for each test, so swapped rules never reach the next test.
     */
    private SanitizingRequestFilter _filter = new SanitizingRequestFilter();

    /** The downstream servlet: "/forward" forwards to a query string with encoded markup. */
    public static class EchoServlet extends HttpServlet
    {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
        {
            // The forwarded query carries percent-encoded markup that would be refused as a first
            // request; forwardIsNotFilteredAgain expects a 200 with the value escaped instead.
            if ("/forward".equals(req.getPathInfo()))
            {
                req.getRequestDispatcher("/echo?q=%3Cb%3Ex%3C/b%3E").forward(req, resp);
                return;
            }
            PrintWriter out = resp.getWriter();
            for (String name : Collections.list(req.getParameterNames()))
            {
                // Prints both getParameter and getParameterValues, since the tests check that each
                // of the two paths is sanitized.
                out.println(name + "=" + req.getParameter(name) + " " + Arrays.toString(req.getParameterValues(name)));
            }
            // A String and a StringBuilder holding the same markup; the tests expect only the
            // String to come back escaped, and only during a POST.
            req.setAttribute("text", "<b>x</b>");
            req.setAttribute("builder", new StringBuilder("<b>x</b>"));
            out.println("text=" + req.getAttribute("text") + " builder=" + req.getAttribute("builder"));
            // assertRefused treats the absence of "query=" as proof that the servlet never ran.
            out.println("query=" + req.getQueryString());
        }
    }

    @Before
    public void start() throws Exception
    {
        _server = new Server();
        _connector = new LocalConnector(_server);
        _server.addConnector(_connector);
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder holder = new FilterHolder(_filter);
        // The test expects "html" to be handed on raw but "markup" to be escaped, so the entry
        // after the comma and space does not count as "markup".
        holder.setInitParameter("allowedPostNames", "html, markup");
        // FORWARD is mapped so that a forward dispatch comes back through the filter and reaches
        // the once-per-request pass-through.
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
        context.addServlet(EchoServlet.class, "/*");
        _server.setHandler(context);
        _server.start();
    }

    @After
    public void stop() throws Exception
    {
        _server.stop();
    }

    /** Sends a raw HTTP request and gives the raw response, status line first. */
    private String request(String method, String uri, String body) throws Exception
    {
        String raw = method + " " + uri + " HTTP/1.1\r\nHost: test\r\nConnection: close\r\n";
        if (body != null)
        {
            // Content-Length uses the character count, which equals the byte count because post
            // URL-encodes the values into ASCII.
            raw += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
        }
        // The empty line ends the headers; the body, if any, follows it.
        return _connector.getResponse(raw + "\r\n" + (body == null ? "" : body));
    }

    private void assertRefused(String uri) throws Exception
    {
        String response = request("GET", uri, null);
        assertTrue(response, response.startsWith("HTTP/1.1 403 "));
        assertFalse(response, response.contains("query="));
    }

    private String get(String uri) throws Exception
    {
        String response = request("GET", uri, null);
        assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        return response;
    }

    /** Posts name and value pairs as a form and gives the 200 answer. */
    private String post(String... pairs) throws Exception
    {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
        {
            // Only values are URL-encoded, while names go raw; for example post("c", "<b>x</b>")
            // sends "c=%3Cb%3Ex%3C%2Fb%3E". An odd number of arguments throws on pairs[i + 1].
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        String response = request("POST", "/echo", body.toString());
        assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        return response;
    }

    private static String base64(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    public void queryStringWithMarkupIsRefused() throws Exception
    {
        // Markup is expected to be refused whether it is sent raw, percent-encoded, or as HTML
        // entities behind percent escapes.
        assertRefused("/echo?q=<b>x</b>");
        assertRefused("/echo?q=%3Cb%3Ex%3C/b%3E");
        assertRefused("/echo?q=%26lt;b%26gt;x%26lt;/b%26gt;");
        // A repeated name with plain values is expected to pass, with the query string left as
        // sent.
        assertTrue(get("/echo?q=hello&tag=a&tag=b").contains("query=q=hello&tag=a&tag=b"));
    }

    @Test
    public void queryStringWithMarkupInDataUrlIsRefused() throws Exception
    {
        // The '=' padding is percent-encoded so that it survives query parsing; the payload
        // decodes to a script, while the plain-text payload in the next line passes.
        assertRefused("/echo?img=data:text/html;base64," + base64("<script>alert(1)</script>").replace("=", "%3D"));
        get("/echo?img=data:text/plain;base64," + base64("hello world").replace("=", "%3D"));
    }

    @Test
    public void postParametersWithMarkupAreEscaped() throws Exception
    {
        String body = post("c", "<b>x</b>", "c", "plain", "d", "clean");
        // getParameter gives the first value, escaped, and getParameterValues escapes only the
        // element that holds markup.
        assertTrue(body, body.contains("c=&lt;b&gt;x&lt;/b&gt; [&lt;b&gt;x&lt;/b&gt;, plain]"));
        assertTrue(body, body.contains("d=clean [clean]"));
    }

    @Test
    public void allowedPostNamesAreHandedOnAsSent() throws Exception
    {
        String body = post("html", "<b>x</b>", "markup", "<b>y</b>");
        assertTrue(body, body.contains("html=<b>x</b> [<b>x</b>]"));
        assertTrue(body, body.contains("markup=&lt;b&gt;y&lt;/b&gt;"));
    }

    @Test
    public void stringAttributesAreEscapedOnlyDuringPost() throws Exception
    {
        // post() with no pairs sends an empty form but still counts as a POST.
        assertTrue(post().contains("text=&lt;b&gt;x&lt;/b&gt; builder=<b>x</b>"));
        assertTrue(get("/echo").contains("text=<b>x</b> builder=<b>x</b>"));
    }

    @Test
    public void dataUrlInMatchingPostValueIsReencodedEscaped() throws Exception
    {
        String value = "<u>see</u> data:text/html;base64," + base64("<img src=x>");
        // The base64 payload is expected to be decoded, escaped and encoded again, while the
        // markup around it is escaped in place.
        assertTrue(post("img", value).contains("img=&lt;u&gt;see&lt;/u&gt; data:text/html;base64," + base64("&lt;img src=x&gt;") + " "));
        // A value with no visible markup is still expected to be rewritten, because the markup
        // sits inside the data URL payload.
        assertTrue(post("img", "data:text/html;base64," + base64("<img src=x>"))
            .contains("img=data:text/html;base64," + base64("&lt;img src=x&gt;") + " "));
        DefaultCrossSiteScriptingSanitizer rules = new DefaultCrossSiteScriptingSanitizer();
        rules.setCheckForBase64DataUrls(false);
        _filter.setRequestSanitizer(rules);
        // With the base64 check off, only the visible brackets are escaped and the payload stays
        // as sent; base64 text holds no brackets, so the replace calls touch only the prefix.
        assertTrue(post("img", value).contains("img=" + value.replace("<", "&lt;").replace(">", "&gt;") + " "));
    }

    @Test
    public void requestSanitizerSwapsTheRules() throws Exception
    {
        DefaultCrossSiteScriptingSanitizer rules = new DefaultCrossSiteScriptingSanitizer();
        // The expression replaces the default rule, so "javascript:" is refused while markup now
        // passes untouched.
        rules.setExpression("javascript:");
        _filter.setRequestSanitizer(rules);
        assertRefused("/echo?q=javascript:alert(1)");
        assertTrue(get("/echo?q=%3Cb%3Ex%3C/b%3E").contains("q=<b>x</b>"));
    }

    @Test
    public void forwardIsNotFilteredAgain() throws Exception
    {
        assertTrue(get("/forward").contains("q=&lt;b&gt;x&lt;/b&gt;"));
    }

    @Test
    public void malformedPercentEscapeFallsBackToEntityUnescaping() throws Exception
    {
        // "%zz" is not a valid percent escape; the expected output fits entity unescaping, which
        // turns "&lt;b&gt;" into markup, followed by escaping of <, > and the bare &.
        assertTrue(post("v", "%zz&lt;b&gt; &").contains("v=%zz&lt;b&gt; &amp; "));
    }
}
