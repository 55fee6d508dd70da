package lab.mars.m2m.nami.core.cluster.serializer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * class mark, mark the class can be
 * serialized
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NamiSerializable {
}
