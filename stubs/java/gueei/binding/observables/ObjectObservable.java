package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * Stand-in for gueei.binding.observables.ObjectObservable of the Android-Binding library: an
 * observable Object, null at first.
 */
public class ObjectObservable extends Observable<Object> {
	public ObjectObservable() {
		super();
	}
}
