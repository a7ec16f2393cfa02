package gueei.binding;

/**
 * Stand-in for gueei.binding.IObservable of the Android-Binding library (not served by any
 * registry): a value that tells its subscribers when it changes.
 */
public interface IObservable<T> {
	T get();

	void set(T newValue);

	void subscribe(Observer o);

	void unsubscribe(Observer o);
}
