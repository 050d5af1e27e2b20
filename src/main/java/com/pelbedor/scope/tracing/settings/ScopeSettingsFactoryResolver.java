/*
 * Picks the settings factory for the CI system the process appears to run under. It checks marker
 * environment variables in a fixed order and falls back to a local factory when none is set. The
 * choice is made once in the constructor, and get returns that same factory. All CI factories are
 * constructed eagerly, whichever is selected.
 */
package com.pelbedor.scope.tracing.settings;

import com.pelbedor.scope.tracing.settings.factory.AppVeyorScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.BitBucketScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.CircleCIScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.GitLabScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.JenkinsScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.LocalScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.TFSScopeSettingsFactory;
import com.pelbedor.scope.tracing.settings.factory.TravisScopeSettingsFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScopeSettingsFactoryResolver {
    private final ScopeSettingsFactory selectedFactory;

    public ScopeSettingsFactoryResolver(ScopeEnvironmentProperties environmentProperties) {
        // The keys must match the strings returned by getSelector exactly. A key mismatch silently
        // falls back to the local factory.
        Map<String, ScopeSettingsFactory> factories = new HashMap<>();

        factories.put("Travis", new TravisScopeSettingsFactory(environmentProperties));
        factories.put("CircleCI", new CircleCIScopeSettingsFactory(environmentProperties));
        factories.put("Jenkins", new JenkinsScopeSettingsFactory(environmentProperties));
        factories.put("GitLab", new GitLabScopeSettingsFactory(environmentProperties));
        factories.put("Bitbucket Pipelines", new BitBucketScopeSettingsFactory(environmentProperties));
        factories.put("Azure Pipelines", new TFSScopeSettingsFactory(environmentProperties));
        factories.put("AppVeyor", new AppVeyorScopeSettingsFactory(environmentProperties));

        // Only the first matching marker counts, so the order in getSelector decides ties.
        String selector = getSelector(environmentProperties);

        // No CI marker, or a selector without a map entry, leads to LocalScopeSettingsFactory.
        // That factory is created only in this case.
        selectedFactory = selector != null && factories.get(selector) != null
                ? factories.get(selector)
                : new LocalScopeSettingsFactory(environmentProperties);
    }

    public ScopeSettingsFactory get() {
        return selectedFactory;
    }

    private String getSelector(ScopeEnvironmentProperties environmentProperties) {
        // Each line runs only if nothing earlier matched, and a variable counts when it is
        // non-null and non-empty. For example, with both TRAVIS and JENKINS_URL set, the result is
        // "Travis". With none set, it returns null.
        String selector = StringUtils.isNotEmpty(environmentProperties.getenv("TRAVIS")) ? "Travis" : null;
        selector = selector != null ? selector : StringUtils.isNotEmpty(environmentProperties.getenv("CIRCLECI")) ? "CircleCI" : null;
        selector = selector != null ? selector : StringUtils.isNotEmpty(environmentProperties.getenv("JENKINS_URL")) ? "Jenkins" : null;
        selector = selector != null ? selector : StringUtils.isNotEmpty(environmentProperties.getenv("GITLAB_CI")) ? "GitLab" : null;
        selector = selector != null ? selector : StringUtils.isNotEmpty(environmentProperties.getenv("BITBUCKET_COMMIT")) ? "Bitbucket Pipelines" : null;
        selector = selector != null ? selector : StringUtils.isNotEmpty(environmentProperties.getenv("TF_BUILD")) ? "Azure Pipelines" : null;
        selector = selector != null ? selector : StringUtils.isNotEmpty(environmentProperties.getenv("APPVEYOR")) ? "AppVeyor" : null;
        return selector;
    }
}
