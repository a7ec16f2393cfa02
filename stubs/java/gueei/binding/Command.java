// Stand-in for gueei.binding.Command (Android-Binding library).
package gueei.binding;

import android.view.View;

/**
 * An action bound to a view event. Clicks call Invoke(view); item events call Invoke(adapterView,
 * rowView, Integer position, Long id), so args[1] is the position in the bound data.
 */
public abstract class Command {
	public abstract void Invoke(View view, Object... args);
}
