/*
 * create builds a new map on each call and wraps it in ScopeSettings. The API endpoint and key are
 * taken as read; the flush interval is parsed or defaults to 1000 ms; the global-tracer and
 * auto-instrument switches default to true. Commit, repository and source root prefer a SCOPE_
 * variable, then the subclass hook, and for the source root the working directory last. The
 * provider label and build id, number and URL come straight from the constructor and hooks.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;
import com.pelbedor.scope.tracing.settings.ScopeEnvironmentPropertiesBooleanExtractor;
import com.pelbedor.scope.tracing.settings.ScopeSettings;
import com.pelbedor.scope.tracing.settings.ScopeSettingsFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the settings every environment shares. A CI factory names its provider label and
 * overrides the hooks that read its own variables; a hook left alone gives no value.
 */
public abstract class AbstractScopeSettingsFactory implements ScopeSettingsFactory {

    private static final int DEFAULT_FLUSH_INTERVAL_MILLIS = 1000;

    private final ScopeEnvironmentProperties environmentProperties;
    private final String ciProvider;

    protected AbstractScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties, String ciProvider) {
        this.environmentProperties = environmentProperties;
        this.ciProvider = ciProvider;
    }

    @Override
    public ScopeSettings create() {
        Map<String, Object> settings = new HashMap<>();
        // A missing variable is stored as a null value, which getSetting reports the same as an
        // absent key.
        settings.put("SCOPE_API_ENDPOINT", getenv("SCOPE_API_ENDPOINT"));
        settings.put("SCOPE_APIKEY", getenv("SCOPE_APIKEY"));
        String flushInterval = getenv("SCOPE_REPORTER_FLUSH_INTERVAL");
        // Unset or empty gives 1000; " 250 " is trimmed to 250; text that is not an integer throws
        // NumberFormatException out of create.
        settings.put("SCOPE_REPORTER_FLUSH_INTERVAL", StringUtils.isEmpty(flushInterval)
                ? DEFAULT_FLUSH_INTERVAL_MILLIS
                : Integer.valueOf(flushInterval.trim()));
        settings.put("SCOPE_SET_GLOBAL_TRACER", getBooleanDefaultTrue("SCOPE_SET_GLOBAL_TRACER"));
        settings.put("SCOPE_AUTO_INSTRUMENT", getBooleanDefaultTrue("SCOPE_AUTO_INSTRUMENT"));
        // The variable wins unless it is null or empty; otherwise the hook's value is used, which
        // may itself be null.
        settings.put("SCOPE_COMMIT_SHA", StringUtils.defaultIfEmpty(getenv("SCOPE_COMMIT_SHA"), getCommitSha()));
        settings.put("SCOPE_REPOSITORY", StringUtils.defaultIfEmpty(getenv("SCOPE_REPOSITORY"), getRepository()));
        // With no variable and a null or empty hook, the JVM's user.dir becomes the source root.
        settings.put("SCOPE_SOURCE_ROOT", StringUtils.defaultIfEmpty(getenv("SCOPE_SOURCE_ROOT"),
                StringUtils.defaultIfEmpty(getSourceRoot(), System.getProperty("user.dir"))));
        settings.put("SCOPE_CI_PROVIDER", ciProvider);
        settings.put("SCOPE_CI_BUILD_ID", getBuildId());
        settings.put("SCOPE_CI_BUILD_NUMBER", getBuildNumber());
        settings.put("SCOPE_CI_BUILD_URL", getBuildUrl());
        return new ScopeSettings(settings);
    }

    /**
     * Every read goes through the injected environment properties rather than System.getenv
     * directly.
     */
    protected String getenv(String name) {
        return environmentProperties.getenv(name);
    }

    protected String getBuildId() {
        return null;
    }

    protected String getBuildNumber() {
        return null;
    }

    protected String getBuildUrl() {
        return null;
    }

    protected String getCommitSha() {
        return null;
    }

    protected String getRepository() {
        return null;
    }

    protected String getSourceRoot() {
        return null;
    }

    private boolean getBooleanDefaultTrue(String name) {
        String value = getenv(name);
        // Unset or empty counts as true; any other text is decided by the boolean extractor.
        return StringUtils.isEmpty(value) || ScopeEnvironmentPropertiesBooleanExtractor.INSTANCE.extract(value);
    }
}
