package com.pelbedor.scope.rules;

import java.util.Arrays;
import java.util.List;

/**
 * One instance of every rule. URL opens the span of an HttpURLConnection call and
 * HttpURLConnection finishes it, so the two are installed as one composed rule.
 */
public enum ScopeAgentRulesResolver implements AgentRulesResolver {
    INSTANCE;

    @Override
    public List<ScopeAgentRule> resolve() {
        return Arrays.asList(
                new JUnit4ScopeAgentRule(),
                new JUnit5ScopeAgentRule(),
                new TestNGScopeAgentRule(),
                new HttpServletScopeAgentRule(),
                new CatalinaValveScopeAgentRule(),
                new OkHttp3ClientScopeAgentRule(),
                new StatementScopeAgentRule(),
                new SLF4JScopeAgentRule(),
                new AbstractComposedScopeAgentRule() {
                    @Override
                    protected Iterable<? extends AbstractScopeAgentRule> rules() {
                        return Arrays.asList(new URLScopeAgentRule(), new HttpURLConnectionScopeAgentRule());
                    }
                });
    }
}
