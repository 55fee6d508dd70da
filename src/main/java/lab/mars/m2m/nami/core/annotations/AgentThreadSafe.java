package lab.mars.m2m.nami.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注agent的某方法是线程安全的，即，分发到nami引擎的callback线程，而由IO线程使用mailbox进行投递〈通知〉
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
@Inherited
public @interface AgentThreadSafe {
}
