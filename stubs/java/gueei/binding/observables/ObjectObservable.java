// Stand-in for gueei.binding.observables.ObjectObservable (Android-Binding library).
package gueei.binding.observables;

import gueei.binding.Observable;

/**
 * An observable Object, null at first.
 */
public class ObjectObservable extends Observable<Object> {
	public ObjectObservable() {
		super();
	}
}
