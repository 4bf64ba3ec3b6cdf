// Stand-in for the host platform's SDK module annotation (kd.sdk), written for this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an SDK module: its cloud, app, name, description and the packages it covers.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {

    String cloud() default "";

    String app() default "";

    String name() default "";

    String desc() default "";

    String[] includePackages() default {};
}
