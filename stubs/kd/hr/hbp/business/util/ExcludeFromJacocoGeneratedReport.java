// Stand-in for the HR module's ExcludeFromJacocoGeneratedReport annotation (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that coverage reports leave out (coverage tools skip annotations whose name holds
 * "Generated").
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ExcludeFromJacocoGeneratedReport {
}
