// Stand-in for gueei.binding.observables.IntegerObservable (Android-Binding library).
package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * An observable Integer; the no-argument constructor leaves it null.
 */
public class IntegerObservable extends Observable<Integer> {
	public IntegerObservable() {
		super();
	}

	public IntegerObservable(int initValue) {
		super(initValue);
	}
}
