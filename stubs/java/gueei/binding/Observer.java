package gueei.binding;

import java.util.Collection;

/**
 * Stand-in for gueei.binding.Observer of the Android-Binding library: told when an observable
 * it subscribed to changes.
 */
public interface Observer {
	void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators);
}
