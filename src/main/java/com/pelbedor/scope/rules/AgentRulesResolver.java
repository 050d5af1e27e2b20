package com.pelbedor.scope.rules;

import java.util.List;

/**
 * Gives the rules the agent installs.
 */
public interface AgentRulesResolver {

    List<ScopeAgentRule> resolve();
}
