package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * Stand-in for gueei.binding.observables.BooleanObservable of the Android-Binding library: an
 * observable Boolean; the no-argument constructor leaves it null.
 */
public class BooleanObservable extends Observable<Boolean> {
	public BooleanObservable() {
		super();
	}

	public BooleanObservable(boolean initValue) {
		super(initValue);
	}
}
