/*
 * Runtime-visible parameter annotation with a single boolean, enabled, which is false unless the
 * annotation sets it.
 */
package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnabledFlag {
	public boolean enabled() default false;
}
