/*
 * A Byte Buddy agent transformer that attaches one advice class to the methods a matcher selects,
 * in each type the agent hands it. The advice and the matcher are fixed at construction. transform
 * ignores the type description, class loader, module and protection domain, so which types are
 * transformed is decided by the agent builder that registers this transformer.
 */
package com.pelbedor.scope.rules.transformer;

import java.security.ProtectionDomain;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

/**
 * Weaves the given advice class into the methods of the matched type that the method matcher
 * selects.
 */
public class ScopeAgentAdvicedTransformer implements AgentBuilder.Transformer {

    private final Class<?> advice;
    private final ElementMatcher<? super MethodDescription> methods;

    public ScopeAgentAdvicedTransformer(Class<?> advice, ElementMatcher<? super MethodDescription> methods) {
        this.advice = advice;
        this.methods = methods;
    }

    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription typeDescription,
                                            ClassLoader classLoader, JavaModule module, ProtectionDomain protectionDomain) {
        // visit weaves the advice around the existing bodies of the selected methods and leaves
        // the other methods unchanged.
        return builder.visit(Advice.to(this.advice).on(this.methods));
    }
}
