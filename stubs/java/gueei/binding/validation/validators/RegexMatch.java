// Stand-in for gueei.binding.validation.validators.RegexMatch (Android-Binding library).
package gueei.binding.validation.validators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The whole text of the field must match Pattern (a null value is left to @Required).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RegexMatch {
	String ErrorMessage() default "Wrong format";

	String Pattern();
}
