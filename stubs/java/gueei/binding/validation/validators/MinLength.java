// Stand-in for gueei.binding.validation.validators.MinLength (Android-Binding library).
package gueei.binding.validation.validators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field's text must have at least Length characters (a null value is left to @Required).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MinLength {
	String ErrorMessage() default "Too short";

	int Length();
}
