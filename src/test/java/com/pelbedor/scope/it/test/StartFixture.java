package com.pelbedor.scope.it.test;

import com.pelbedor.scope.tracing.utils.metadata.MetadataValues;

import io.opentracing.util.GlobalTracer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.runner.JUnitCore;

/**
 * Runs a JUnit 4 class and asks the API for a report page; with an argument it first waits for a
 * line on stdin, so an agent can attach.
 */
public class StartFixture {
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.out.println("ready");
            new BufferedReader(new InputStreamReader(System.in)).readLine();
        }
        JUnitCore.runClasses(StatusesJUnit4.class);
        URL reportPage = new URL(System.getenv("SCOPE_API_ENDPOINT") + "/reports/none");
        System.out.println("report page: " + ((HttpURLConnection) reportPage.openConnection()).getResponseCode());
        System.out.println("registered=" + GlobalTracer.isRegistered() + " agent.id=" + MetadataValues.AGENT_ID);
    }
}
