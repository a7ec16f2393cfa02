// Stand-in for gueei.binding.observables.StringObservable (Android-Binding library).
package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * An observable String; the no-argument constructor leaves it null.
 */
public class StringObservable extends Observable<String> {
	public StringObservable() {
		super();
	}

	public StringObservable(String initValue) {
		super(initValue);
	}
}
