/*
 * Supplies Travis build settings to the shared factory base, each getter returning one environment
 * variable read through the inherited getenv.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class TravisScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public TravisScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "Travis");
    }

    @Override
    protected String getBuildId() {
        // Build id and number come from different variables, the job id and the job number.
        return getenv("TRAVIS_JOB_ID");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("TRAVIS_JOB_NUMBER");
    }

    @Override
    protected String getBuildUrl() {
        return getenv("TRAVIS_JOB_WEB_URL");
    }

    @Override
    protected String getCommitSha() {
        return getenv("TRAVIS_COMMIT");
    }

    @Override
    protected String getRepository() {
        return getenv("TRAVIS_REPO_SLUG");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("TRAVIS_BUILD_DIR");
    }
}
