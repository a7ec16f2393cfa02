// Stand-in for gueei.binding.IObservable (Android-Binding library, not served by any registry).
package gueei.binding;

/**
 * A value that tells its subscribers when it changes.
 */
public interface IObservable<T> {
	T get();

	void set(T newValue);

	void subscribe(Observer o);

	void unsubscribe(Observer o);
}
