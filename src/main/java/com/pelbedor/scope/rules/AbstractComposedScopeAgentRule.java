/*
 * Groups several single-class rules into one rule: installing it installs each rule that rules()
 * returns, in iteration order.
 */
package com.pelbedor.scope.rules;

import java.lang.instrument.Instrumentation;

public abstract class AbstractComposedScopeAgentRule implements ScopeAgentRule {

    protected abstract Iterable<? extends AbstractScopeAgentRule> rules();

    @Override
    public void installOn(Instrumentation instrumentation) {
        for (ScopeAgentRule rule : rules())
            rule.installOn(instrumentation);
    }

}
