/*
 * Supplies CircleCI build settings to the shared factory base, each getter returning one
 * environment variable read through the inherited getenv; nothing is derived, the build URL
 * included.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class CircleCIScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public CircleCIScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "CircleCI");
    }

    @Override
    protected String getBuildId() {
        // Build id and build number are the same CIRCLE_BUILD_NUM value.
        return getenv("CIRCLE_BUILD_NUM");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("CIRCLE_BUILD_NUM");
    }

    @Override
    protected String getBuildUrl() {
        return getenv("CIRCLE_BUILD_URL");
    }

    @Override
    protected String getCommitSha() {
        return getenv("CIRCLE_SHA1");
    }

    @Override
    protected String getRepository() {
        return getenv("CIRCLE_REPOSITORY_URL");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("CIRCLE_WORKING_DIRECTORY");
    }
}
