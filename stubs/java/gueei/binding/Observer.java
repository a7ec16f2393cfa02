// Stand-in for gueei.binding.Observer (Android-Binding library).
package gueei.binding;

import java.util.Collection;

/**
 * Told when an observable it subscribed to changes.
 */
public interface Observer {
	void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators);
}
