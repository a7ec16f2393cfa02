package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * Stand-in for gueei.binding.observables.ObjectObservable of the Android-Binding library: an
 * observable Object; the no-argument constructor leaves it null.
 */
public class ObjectObservable extends Observable<Object> {
	public ObjectObservable() {
		super();
	}

	public ObjectObservable(Object initValue) {
		super(initValue);
	}
}
