// Stand-in for gueei.binding.app.BindingActivity (Android-Binding library).
package gueei.binding.app;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import gueei.binding.Command;
import gueei.binding.ViewBinder;

/**
 * An Activity whose content view is a layout bound to view models (setAndBindRootView, usable
 * before super.onCreate), and whose options menu items run the commands their menu XML names in
 * binding:onClick (setAndBindOptionsMenu).
 */
public class BindingActivity extends Activity {
	private ViewBinder.Bound rootBinding;
	private int menuId;
	private Object menuModel;
	private final Map<Integer, String> menuCommands = new HashMap<Integer, String>();

	protected View setAndBindRootView(int layoutId, Object... viewModels) {
		if (rootBinding != null) {
			rootBinding.unbind();
		}
		rootBinding = ViewBinder.inflateAndBind(this, layoutId, null, viewModels);
		setContentView(rootBinding.root);
		return rootBinding.root;
	}

	protected void setAndBindOptionsMenu(int menuId, Object model) {
		this.menuId = menuId;
		this.menuModel = model;
		menuCommands.clear();
		XmlResourceParser p = getResources().getXml(menuId);
		try {
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG && "item".equals(p.getName())) {
					int id = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
					String command = p.getAttributeValue(ViewBinder.NS, "onClick");
					if (id != 0 && command != null) {
						menuCommands.put(id, command.trim());
					}
				}
			}
		} catch (Exception ex) {
			Log.w("Binding", "cannot read menu " + menuId, ex);
		} finally {
			p.close();
		}
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menuId != 0) {
			getMenuInflater().inflate(menuId, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String name = menuCommands.get(item.getItemId());
		if (name != null) {
			try {
				Object c = menuModel.getClass().getField(name).get(menuModel);
				if (c instanceof Command) {
					((Command) c).Invoke(null, item);
					return true;
				}
			} catch (Exception ex) {
				Log.w("Binding", "no command " + name, ex);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (rootBinding != null) {
			rootBinding.unbind();
		}
		super.onDestroy();
	}
}
