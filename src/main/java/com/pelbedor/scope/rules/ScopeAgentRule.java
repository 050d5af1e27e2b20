/*
 * Contract for a rule that installs its instrumentation into the running JVM.
 */
package com.pelbedor.scope.rules;

import java.lang.instrument.Instrumentation;

public interface ScopeAgentRule {

    void installOn(Instrumentation instrumentation);

}
