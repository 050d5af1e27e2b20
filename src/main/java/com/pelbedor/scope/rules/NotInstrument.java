/*
 * Method marker kept at runtime: the JUnit4 advices return early, recording no span, for tests
 * carrying it.
 */
package com.pelbedor.scope.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotInstrument {

}
