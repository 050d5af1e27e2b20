/*
 * Supplies GitLab CI build settings to the shared factory base, each getter returning one
 * environment variable read through the inherited getenv, with nothing derived.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class GitLabScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public GitLabScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "GitLab");
    }

    @Override
    protected String getBuildId() {
        // The same CI_JOB_ID value is reported as both build id and build number.
        return getenv("CI_JOB_ID");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("CI_JOB_ID");
    }

    @Override
    protected String getBuildUrl() {
        return getenv("CI_JOB_URL");
    }

    @Override
    protected String getCommitSha() {
        return getenv("CI_COMMIT_SHA");
    }

    @Override
    protected String getRepository() {
        return getenv("CI_REPOSITORY_URL");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("CI_PROJECT_DIR");
    }
}
