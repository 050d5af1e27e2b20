/*
 * Supplies Jenkins build settings to the shared factory base, each getter returning one
 * environment variable read through the inherited getenv.
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class JenkinsScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public JenkinsScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "Jenkins");
    }

    @Override
    protected String getBuildId() {
        // Unlike the Bitbucket, CircleCI and GitLab factories, id and number come from two
        // separate variables.
        return getenv("BUILD_ID");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("BUILD_NUMBER");
    }

    @Override
    protected String getBuildUrl() {
        return getenv("BUILD_URL");
    }

    @Override
    protected String getCommitSha() {
        return getenv("GIT_COMMIT");
    }

    @Override
    protected String getRepository() {
        return getenv("GIT_URL");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("WORKSPACE");
    }
}
