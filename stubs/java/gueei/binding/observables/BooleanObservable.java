// Stand-in for gueei.binding.observables.BooleanObservable (Android-Binding library).
package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * An observable Boolean; the no-argument constructor leaves it null.
 */
public class BooleanObservable extends Observable<Boolean> {
	public BooleanObservable() {
		super();
	}

	public BooleanObservable(boolean initValue) {
		super(initValue);
	}
}
