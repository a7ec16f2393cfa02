// Stand-in for gueei.binding.validation.ModelValidator (Android-Binding library).
package gueei.binding.validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import gueei.binding.IObservable;
import gueei.binding.validation.validators.EqualsTo;
import gueei.binding.validation.validators.MinLength;
import gueei.binding.validation.validators.NotEqualsTo;
import gueei.binding.validation.validators.RegexMatch;
import gueei.binding.validation.validators.Required;

/**
 * Checks the validation annotations on the model's public fields (inherited ones first, each
 * class's fields and each field's annotations in declaration order) against the fields' current
 * values, and collects the message of every check that fails.
 */
public class ModelValidator {

	public static ValidationResult ValidateModel(Object model) {
		ValidationResult result = new ValidationResult();
		for (Field field : publicFields(model.getClass())) {
			Object value = valueOf(model, field);
			for (Annotation a : field.getDeclaredAnnotations()) {
				String error = check(model, value, a);
				if (error != null) {
					result.addError(error);
				}
			}
		}
		return result;
	}

	private static String check(Object model, Object value, Annotation a) {
		if (a instanceof Required) {
			boolean empty = value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
			return empty ? ((Required) a).ErrorMessage() : null;
		}
		if (value == null) {
			return null;
		}
		if (a instanceof MinLength) {
			MinLength m = (MinLength) a;
			return value.toString().length() < m.Length() ? m.ErrorMessage() : null;
		}
		if (a instanceof RegexMatch) {
			RegexMatch r = (RegexMatch) a;
			return java.util.regex.Pattern.matches(r.Pattern(), value.toString()) ? null : r.ErrorMessage();
		}
		if (a instanceof EqualsTo) {
			EqualsTo e = (EqualsTo) a;
			return value.equals(otherValue(model, e.Observable())) ? null : e.ErrorMessage();
		}
		if (a instanceof NotEqualsTo) {
			NotEqualsTo n = (NotEqualsTo) a;
			return value.equals(otherValue(model, n.Observable())) ? n.ErrorMessage() : null;
		}
		return null;
	}

	private static Object otherValue(Object model, String name) {
		try {
			return valueOf(model, model.getClass().getField(name));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("no public field " + name + " on " + model.getClass().getName(), e);
		}
	}

	private static Object valueOf(Object model, Field field) {
		try {
			Object v = field.get(model);
			return v instanceof IObservable ? ((IObservable<?>) v).get() : v;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Field> publicFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		if (type == null || type == Object.class) {
			return fields;
		}
		fields.addAll(publicFields(type.getSuperclass()));
		for (Field f : type.getDeclaredFields()) {
			if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		return fields;
	}
}
