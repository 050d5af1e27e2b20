/*
 * Feeds AppVeyor's environment variables to the base factory's hooks under the provider label
 * "AppVeyor".
 */
package com.pelbedor.scope.tracing.settings.factory;

import com.pelbedor.scope.tracing.settings.ScopeEnvironmentProperties;

public class AppVeyorScopeSettingsFactory extends AbstractScopeSettingsFactory {

    public AppVeyorScopeSettingsFactory(ScopeEnvironmentProperties environmentProperties) {
        super(environmentProperties, "AppVeyor");
    }

    @Override
    protected String getBuildId() {
        return getenv("APPVEYOR_BUILD_ID");
    }

    @Override
    protected String getBuildNumber() {
        return getenv("APPVEYOR_BUILD_NUMBER");
    }

    @Override
    protected String getBuildUrl() {
        // Built from the project slug and getBuildId; an unset variable appears as the text
        // "null", since string concatenation renders null that way.
        return "https://ci.appveyor.com/project/" + getenv("APPVEYOR_PROJECT_SLUG") + "/builds/" + getBuildId();
    }

    @Override
    protected String getCommitSha() {
        return getenv("APPVEYOR_REPO_COMMIT");
    }

    @Override
    protected String getRepository() {
        return getenv("APPVEYOR_REPO_NAME");
    }

    @Override
    protected String getSourceRoot() {
        return getenv("APPVEYOR_BUILD_FOLDER");
    }
}
