/*
 * Base for rules that apply only when a given class can be loaded. installOn resolves that class
 * by name through the rule's own class loader and, when it is found, installs each AgentBuilder
 * from transformers() on the instrumentation. When it is not found, installOn does nothing and
 * transformers() is never called.
 */
package com.pelbedor.scope.rules;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;

public abstract class AbstractScopeAgentRule implements ScopeAgentRule {

    private Class instrumentedClass;
    private boolean initialized;

    protected abstract Iterable<? extends AgentBuilder> transformers();

    protected abstract String instrumentedClassName();

    /**
     * The lookup happens at most once: a class that is missing is cached as null, so later calls
     * return null without trying to load it again.
     */
    protected final Class instrumentedClass() {
        if (!this.initialized) {
            try {
                this.instrumentedClass = getClass().getClassLoader().loadClass(instrumentedClassName());
            } catch (ClassNotFoundException e) {
                this.instrumentedClass = null;
            }
            this.initialized = true;
        }
        return this.instrumentedClass;
    }


    @Override
    public void installOn(Instrumentation instrumentation) {
        if (!shouldApplyRule())
            return;
        for (AgentBuilder transformer : transformers())
            transformer.installOn(instrumentation);
    }

    private boolean shouldApplyRule() {
        return this.instrumentedClass() != null;
    }
}
