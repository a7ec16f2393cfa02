package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * Stand-in for gueei.binding.observables.StringObservable of the Android-Binding library: an
 * observable String; the no-argument constructor leaves it null.
 */
public class StringObservable extends Observable<String> {
	public StringObservable() {
		super();
	}

	public StringObservable(String initValue) {
		super(initValue);
	}
}
