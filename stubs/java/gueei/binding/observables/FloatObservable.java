// Stand-in for gueei.binding.observables.FloatObservable (Android-Binding library).
package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * An observable Float; the no-argument constructor leaves it null.
 */
public class FloatObservable extends Observable<Float> {
	public FloatObservable() {
		super();
	}

	public FloatObservable(float initValue) {
		super(initValue);
	}
}
