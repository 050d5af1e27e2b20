/*
 * Bootstraps a tracing Java agent. premain, or agentmain, which calls it, builds one ScopeAgent
 * from the singleton tracer creator, register and rules resolver plus the resolved settings.
 * execute then registers the tracer globally and installs the instrumentation rules, each step
 * controlled by its own boolean setting. A shutdown hook closes the returned tracer when the JVM
 * exits, and the static initialized flag makes every premain call after the first do nothing.
 */
package com.pelbedor.scope;

import com.pelbedor.scope.rules.AgentRulesResolver;
import com.pelbedor.scope.rules.ScopeAgentRule;
import com.pelbedor.scope.rules.ScopeAgentRulesResolver;
import com.pelbedor.scope.tracing.ScopeTracerCreator;
import com.pelbedor.scope.tracing.ScopeTracerRegister;
import com.pelbedor.scope.tracing.TracerCreator;
import com.pelbedor.scope.tracing.TracerRegister;
import com.pelbedor.scope.tracing.logger.ScopeLogger;
import com.pelbedor.scope.tracing.settings.ScopeSettings;
import com.pelbedor.scope.tracing.settings.ScopeSettingsResolver;
import com.pelbedor.scope.tracing.utils.metadata.MetadataValues;
import com.pelbedor.scope.tracing.utils.reports.ReportURLUtils;

import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.lang.instrument.Instrumentation;

import org.slf4j.Logger;

public class ScopeAgent {

    private static final Logger LOG = ScopeLogger.INSTANCE;
    private final TracerRegister tracerRegister;
    private final Tracer tracer;
    private final ScopeSettings settings;
    private final AgentRulesResolver agentRulesResolver;
    private final Instrumentation instrumentation;
    /**
     * Set to true only after the agent has run and the shutdown hook is registered, so a second
     * premain or agentmain call skips both.
     */
    private static Boolean initialized = false;

    public static void premain(String arg, Instrumentation instrumentation) {
        synchronized (initialized) {
            if (!initialized) {
                // The constructor creates the tracer at once, so the tracer exists before execute
                // runs, whatever the settings say.
                ScopeAgent scopeAgent = new ScopeAgent(
                        ScopeTracerCreator.INSTANCE,
                        ScopeTracerRegister.INSTANCE,
                        ScopeAgentRulesResolver.INSTANCE,
                        ScopeSettingsResolver.INSTANCE.get(),
                        instrumentation);
                // execute always returns the tracer the constructor created; the hook captures it
                // as localTracer, so the tracer that is closed is the agent's own, whether or not
                // it became the global one.
                final Tracer localTracer = scopeAgent.execute();
                // The hook reads the settings again when it runs and closes the agent's own tracer.
                // Only when both global registration and auto instrumentation are on does it print
                // the report link.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        ScopeSettings settings = ScopeSettingsResolver.INSTANCE.get();
                        // Each setting is cast and unboxed to boolean, so it must hold a Boolean;
                        // a null value would throw NullPointerException here.
                        boolean mustSetGlobalTracer = (boolean) settings.getSetting("SCOPE_SET_GLOBAL_TRACER");
                        boolean isAutoInstrument = (boolean) settings.getSetting("SCOPE_AUTO_INSTRUMENT");
                        if (mustSetGlobalTracer && isAutoInstrument) {
                            localTracer.close();
                            LOG.info("\n\n");
                            LOG.info("** Scope Test Report **");
                            LOG.info("Access the detailed test report for this build at:");
                            LOG.info("\t" + ReportURLUtils.INSTANCE.getReportURL(
                                    (String) settings.getSetting("SCOPE_API_ENDPOINT"),
                                    MetadataValues.AGENT_ID));
                        } else
                            localTracer.close();
                    }
                });
                initialized = true;
            }
        }
    }

    /**
     * Takes its collaborators as interfaces, so another creator, register or rules resolver can be
     * passed in; premain always passes the singleton instances.
     */
    protected ScopeAgent(
            TracerCreator tracerCreator,
            TracerRegister tracerRegister,
            AgentRulesResolver agentRulesResolver,
            ScopeSettings settings,
            Instrumentation instrumentation) {
        this.tracerRegister = tracerRegister;
        this.tracer = tracerCreator.create(settings);
        this.settings = settings;
        this.agentRulesResolver = agentRulesResolver;
        this.instrumentation = instrumentation;
    }

    /**
     * The two steps do not depend on each other: global registration can be off while rules are
     * still installed, and the reverse.
     */
    protected Tracer execute() {
        boolean mustSetGlobalTracer = (boolean) this.settings.getSetting("SCOPE_SET_GLOBAL_TRACER");
        boolean isAutoInstrument = (boolean) this.settings.getSetting("SCOPE_AUTO_INSTRUMENT");
        if (mustSetGlobalTracer) {
            // A failed registration only logs a warning naming whichever tracer is already global;
            // the agent still goes on and installs rules with its own tracer.
            if (!this.tracerRegister.registerAsGlobalTracer(this.tracer))
                LOG.warn("ScopeTracer could not register as GlobalTracer. " +
                        "Registered tracer as Global: " + GlobalTracer.get());
        }
        if (isAutoInstrument) {
            // Rules are installed in the order the resolver returns them; each rule decides for
            // itself whether it applies.
            for (ScopeAgentRule rule : this.agentRulesResolver.resolve())
                rule.installOn(this.instrumentation);
        }
        return this.tracer;
    }

    /**
     * Entry point for attaching to a running JVM; it follows the same path as premain, so the
     * initialized flag also limits it to one run.
     */
    public static void agentmain(String arg, Instrumentation instrumentation) {
        premain(arg, instrumentation);
    }
}
