// Stand-in for gueei.binding.validation.validators.EqualsTo (Android-Binding library).
package gueei.binding.validation.validators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field's value must equal the value of the model's public field named by Observable (a null
 * value is left to @Required).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EqualsTo {
	String ErrorMessage() default "Values do not match";

	String Observable();
}
