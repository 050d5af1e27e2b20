/*
 * Checks how ScopeSettingsFactoryResolver picks a settings factory from environment variables and
 * what that factory creates. The tests cover CI provider detection, the mapping of a provider's
 * own variables to SCOPE_ settings, the precedence of SCOPE_ variables, defaults, and the parsing
 * of numbers and booleans.
 */
package com.pelbedor.scope.tracing.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScopeSettingsFactoryResolverTest {

    /**
     * Builds an environment from alternating key and value arguments and passes its get method as
     * the lookup, so any variable not given reads as null; an odd argument count would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static ScopeSettings create(String... keyValues) {
        Map<String, String> env = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            env.put(keyValues[i], keyValues[i + 1]);
        }
        return new ScopeSettingsFactoryResolver(env::get).get().create();
    }

    @Test
    void jenkinsTakesItsVariablesButScopeVariablesWin() {
        // JENKINS_URL selects Jenkins, and both GIT_COMMIT and SCOPE_COMMIT_SHA are set so the
        // test can show which one wins.
        ScopeSettings s = create("JENKINS_URL", "http://j", "BUILD_ID", "b7", "BUILD_NUMBER", "7",
                "BUILD_URL", "http://j/7", "GIT_COMMIT", "abc", "SCOPE_COMMIT_SHA", "def",
                "GIT_URL", "git@r", "WORKSPACE", "/ws", "SCOPE_REPORTER_FLUSH_INTERVAL", "50");
        assertEquals("Jenkins", s.getSetting("SCOPE_CI_PROVIDER"));
        assertEquals("b7", s.getSetting("SCOPE_CI_BUILD_ID"));
        assertEquals("7", s.getSetting("SCOPE_CI_BUILD_NUMBER"));
        assertEquals("http://j/7", s.getSetting("SCOPE_CI_BUILD_URL"));
        // The SCOPE_ variable wins over GIT_COMMIT, so the sha is def and not abc.
        assertEquals("def", s.getSetting("SCOPE_COMMIT_SHA"));
        assertEquals("git@r", s.getSetting("SCOPE_REPOSITORY"));
        assertEquals("/ws", s.getSetting("SCOPE_SOURCE_ROOT"));
        // Numeric settings come back as Integer, so the string 50 is compared with the number 50
        // and not with "50".
        assertEquals(50, s.getSetting("SCOPE_REPORTER_FLUSH_INTERVAL"));
    }

    @Test
    void withoutCiLocalGivesScopeVariablesAndDefaults() {
        ScopeSettings s = create("SCOPE_API_ENDPOINT", "http://api", "SCOPE_APIKEY", "k",
                "SCOPE_COMMIT_SHA", "c", "SCOPE_REPOSITORY", "r");
        assertEquals("http://api", s.getSetting("SCOPE_API_ENDPOINT"));
        assertEquals("k", s.getSetting("SCOPE_APIKEY"));
        assertEquals("c", s.getSetting("SCOPE_COMMIT_SHA"));
        assertEquals("r", s.getSetting("SCOPE_REPOSITORY"));
        // With nothing set, the flush interval defaults to 1000, both flags default to true, and
        // the source root defaults to the working directory.
        assertEquals(1000, s.getSetting("SCOPE_REPORTER_FLUSH_INTERVAL"));
        assertEquals(true, s.getSetting("SCOPE_SET_GLOBAL_TRACER"));
        assertEquals(true, s.getSetting("SCOPE_AUTO_INSTRUMENT"));
        assertEquals(System.getProperty("user.dir"), s.getSetting("SCOPE_SOURCE_ROOT"));
        // No CI variable is set, so there is no provider.
        assertEquals(null, s.getSetting("SCOPE_CI_PROVIDER"));
    }

    @Test
    void travisIsCheckedBeforeJenkins() {
        // Travis and Jenkins variables are both present, and Travis is reported because it is
        // checked first.
        assertEquals("Travis", create("TRAVIS", "true", "JENKINS_URL", "http://j").getSetting("SCOPE_CI_PROVIDER"));
    }

    @Test
    void booleansAreFalseWhenSetToFalseOrZero() {
        ScopeSettings s = create("SCOPE_SET_GLOBAL_TRACER", "false", "SCOPE_AUTO_INSTRUMENT", "0");
        // Both "false" and "0" read as false.
        assertEquals(false, s.getSetting("SCOPE_SET_GLOBAL_TRACER"));
        assertEquals(false, s.getSetting("SCOPE_AUTO_INSTRUMENT"));
    }

    @Test
    void azurePipelinesComposesBuildUrl() {
        ScopeSettings s = create("TF_BUILD", "True", "BUILD_BUILDID", "42",
                "SYSTEM_TEAMFOUNDATIONSERVERURI", "https://dev.azure.com/o/", "SYSTEM_TEAMPROJECT", "p");
        assertEquals("Azure Pipelines", s.getSetting("SCOPE_CI_PROVIDER"));
        // The URL joins the server URI, which ends in a slash, the project p, then
        // /_build/results?buildId= and the build id 42.
        assertEquals("https://dev.azure.com/o/p/_build/results?buildId=42", s.getSetting("SCOPE_CI_BUILD_URL"));
    }
}
