// Stand-in for gueei.binding.Observable (Android-Binding library).
package gueei.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the typed observables. set() stores the value and tells every subscriber at once, on
 * the calling thread; the binder's own subscribers move view updates to the main looper.
 */
public class Observable<T> implements IObservable<T> {
	private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<Observer>();
	private volatile T value;

	public Observable() {
	}

	public Observable(T initValue) {
		value = initValue;
	}

	public T get() {
		return value;
	}

	public void set(T newValue) {
		value = newValue;
		notifyChanged();
	}

	public void notifyChanged() {
		Collection<Object> initiators = new ArrayList<Object>();
		initiators.add(this);
		for (Observer o : observers) {
			o.onPropertyChanged(this, initiators);
		}
	}

	public void subscribe(Observer o) {
		observers.addIfAbsent(o);
	}

	public void unsubscribe(Observer o) {
		observers.remove(o);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
