/*
 * Supplies Azure Pipelines build settings to the shared factory base through the inherited getenv.
 * Only the build URL is derived, from three lookups.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class TFSScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public TFSScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "Azure Pipelines");
    }

    @Override
    protected String getBuildId() {
        return getenv("BUILD_BUILDID");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("BUILD_BUILDNUMBER");
    }

    @Override
    protected String getBuildUrl() {
        // No separator is added between the server URI and the project, so the URI must end in its
        // own slash. For example, server U, project P and build 7 give U + P +
        // /_build/results?buildId=7.
        return getenv("SYSTEM_TEAMFOUNDATIONSERVERURI") + getenv("SYSTEM_TEAMPROJECT")
                + "/_build/results?buildId=" + getBuildId();
    }

    @Override
    protected String getCommitSha() {
        return getenv("BUILD_SOURCEVERSION");
    }

    @Override
    protected String getRepository() {
        return getenv("BUILD_REPOSITORY_URI");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("BUILD_SOURCESDIRECTORY");
    }
}
