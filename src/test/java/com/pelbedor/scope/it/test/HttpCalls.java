/*
 * Fixture run by HttpIT. It starts an embedded Tomcat and makes HTTP calls from JUnit 4 tests
 * through HttpURLConnection and OkHttp, so the agent can trace both the client and the server
 * side. @BeforeClass starts the server once and stores its URL in base, which every test reads.
 * AppServlet answers /hello and /wrapped with the trace id header it received, throws for /fail
 * and sends 404 for anything else. @AfterClass prints the active span so HttpIT can check that
 * none is left.
 */
package com.pelbedor.scope.it.test;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import io.opentracing.util.GlobalTracer;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTP calls from tests to an embedded Tomcat 9 with one worker thread. */
public class HttpCalls {

    private static String base;

    public static class AppServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The exception propagates to Tomcat, which answers 500.
            if (request.getRequestURI().equals("/fail")) {
                throw new IllegalStateException("server boom");
            }
            // Any other path, such as /missing, gets 404 through sendError rather than through an
            // exception.
            if (!request.getRequestURI().matches("/hello|/wrapped")) {
                response.sendError(404);
                return;
            }
            // Echoes the received trace id, so the client can print what the server saw.
            response.getWriter().write("trace " + request.getHeader("ot-tracer-traceid"));
        }
    }

    @BeforeClass
    public static void startServerAndCallItOutsideAnySpan() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the system pick a free port, which is read back after start.
        tomcat.setPort(0);
        // One worker thread makes successive requests share a thread, which HttpIT's two root
        // requests rely on.
        tomcat.getConnector().setProperty("maxThreads", "1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "app", new AppServlet());
        context.addServletMappingDecoded("/*", "app");
        // A response wrapper as a web application defines it, its class in the application's own loader.
        Class<? extends HttpServletResponseWrapper> wrapper = new ByteBuddy().subclass(HttpServletResponseWrapper.class).make()
                .load(HttpCalls.class.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();
        FilterDef wrapping = new FilterDef();
        wrapping.setFilterName("wrapping");
        // The filter hands the servlet a new wrapper around the response, so the servlet writes
        // through the wrapper.
        wrapping.setFilter((request, response, chain) -> {
            try {
                // The wrapper class exists only at run time, so its constructor is looked up by
                // reflection.
                chain.doFilter(request, wrapper.getConstructor(HttpServletResponse.class).newInstance(response));
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
        });
        context.addFilterDef(wrapping);
        FilterMap wrapped = new FilterMap();
        wrapped.setFilterName("wrapping");
        // Only /wrapped goes through the wrapping filter.
        wrapped.addURLPattern("/wrapped");
        context.addFilterMap(wrapped);
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
        // These calls run before any test starts, so they are outside any test span and carry no
        // trace headers; HttpIT expects both valve spans to be roots.
        new URL(base + "/hello?first").openStream().close();
        new URL(base + "/hello?second").openStream().close();
    }

    @AfterClass
    public static void tellWhetherASpanIsStillActive() {
        // null here means every span the tests activated has been closed again.
        System.out.println("active after tests: " + GlobalTracer.get().activeSpan());
    }

    private static int get(String url) throws IOException {
        // Reads only the status code and leaves the body unread.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void urlConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/hello?url").openConnection();
        assertEquals(200, connection.getResponseCode());
        // The printed line lets HttpIT compare the trace id the server saw with the client span's
        // trace id.
        System.out.println("server saw " + new String(connection.getInputStream().readAllBytes()));
    }

    @Test
    public void twoUrlConnections() throws IOException {
        assertEquals(200, get(base + "/hello?one"));
        assertEquals(200, get(base + "/hello?two"));
    }

    /**
     * HttpIT expects a ConnectException here, which this expected IOException covers.
     */
    @Test(expected = IOException.class)
    public void urlConnectionRefused() throws IOException {
        get("http://127.0.0.1:9/down");
    }

    @Test
    public void servletFails() throws IOException {
        assertEquals(500, get(base + "/fail"));
        // One request throws in the servlet and the other hits a path that is not handled, both
        // within one test.
        assertEquals(404, get(base + "/missing"));
    }

    @Test
    public void wrappedResponse() throws IOException {
        assertEquals(200, get(base + "/wrapped"));
    }

    @Test
    public void okHttp() throws IOException {
        OkHttpClient client = new OkHttpClient();
        try (Response response = client.newCall(new Request.Builder().url(base + "/hello?ok").build()).execute()) {
            System.out.println("server saw " + response.body().string());
        }
        // The second client is made with newBuilder() from the first, and its response is closed
        // right away.
        client.newBuilder().build().newCall(new Request.Builder().url(base + "/hello?derived").build()).execute().close();
    }
}
