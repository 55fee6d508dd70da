/*
 * Marks a method with an annotation kept at runtime, so reflection can find it on loaded classes.
 */
package lab.mars.m2m.nami.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface WhenReceived {
}
