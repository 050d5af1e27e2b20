/*
 * Supplies Bitbucket Pipelines build settings to the shared factory base. Each getter returns one
 * environment variable read through the inherited getenv, except the build URL, which is assembled
 * from two of them.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class BitBucketScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public BitBucketScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "Bitbucket Pipelines");
    }

    @Override
    protected String getBuildId() {
        return getenv("BITBUCKET_BUILD_NUMBER");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("BITBUCKET_BUILD_NUMBER");
    }

    @Override
    protected String getBuildUrl() {
        // Built from the origin and getBuildNumber(). For example, origin O and build 42 give
        // O/addon/pipelines/home#!/results/42.
        return getenv("BITBUCKET_GIT_HTTP_ORIGIN") + "/addon/pipelines/home#!/results/" + getBuildNumber();
    }

    @Override
    protected String getCommitSha() {
        return getenv("BITBUCKET_COMMIT");
    }

    @Override
    protected String getRepository() {
        return getenv("BITBUCKET_GIT_HTTP_ORIGIN");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("BITBUCKET_CLONE_DIR");
    }
}
