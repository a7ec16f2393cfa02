// Stand-in for gueei.binding.validation.ValidationResult (Android-Binding library).
package gueei.binding.validation;

import java.util.ArrayList;

/**
 * The error messages of one ModelValidator run, in the order the checks failed.
 */
public class ValidationResult {
	private final ArrayList<String> errors = new ArrayList<String>();

	public void addError(String message) {
		errors.add(message);
	}

	public boolean isValid() {
		return errors.isEmpty();
	}

	public String[] getValidationErrors() {
		return errors.toArray(new String[errors.size()]);
	}
}
