// Stand-in for gueei.binding.collections.ArrayListObservable (Android-Binding library).
package gueei.binding.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gueei.binding.IObservable;
import gueei.binding.Observer;

/**
 * A List whose changes are told to its subscribers (the binder's list adapters). It may be changed
 * on any thread; the adapters take a snapshot of it on the main thread.
 */
public class ArrayListObservable<T> extends AbstractList<T> implements IObservable<List<T>> {
	private final ArrayList<T> items = new ArrayList<T>();
	private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<Observer>();

	/** type names the items' class (the stand-in needs no more than the generic type). */
	public ArrayListObservable(Class<T> type) {
	}

	/** A copy of the items as they are now. */
	public List<T> get() {
		synchronized (items) {
			return new ArrayList<T>(items);
		}
	}

	public void set(List<T> newItems) {
		synchronized (items) {
			items.clear();
			if (newItems != null) {
				items.addAll(newItems);
			}
		}
		notifyChanged();
	}

	public void setArray(T[] newItems) {
		set(newItems == null ? null : Arrays.asList(newItems));
	}

	@Override
	public T get(int index) {
		synchronized (items) {
			return items.get(index);
		}
	}

	@Override
	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	@Override
	public void add(int index, T element) {
		synchronized (items) {
			items.add(index, element);
		}
		notifyChanged();
	}

	@Override
	public T remove(int index) {
		T old;
		synchronized (items) {
			old = items.remove(index);
		}
		notifyChanged();
		return old;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean changed;
		synchronized (items) {
			changed = items.addAll(c);
		}
		notifyChanged();
		return changed;
	}

	@Override
	public void clear() {
		synchronized (items) {
			items.clear();
		}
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
}
