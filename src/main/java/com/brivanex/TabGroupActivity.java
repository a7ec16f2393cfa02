package com.brivanex;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.util.ArrayList;

/**
 * A tab's host: its screens run inside it as children, one shown at a time, in a stack of ids.
 * startChildActivity shows a new child on top; BACK, or a child's finish(), goes back to the
 * previous child. BACK on the first child is left to the tab activity (BrivaNexActivity), which
 * asks whether to quit. Results of activities started through the group (getParent()
 * .startActivityForResult) arrive in the group's onActivityResult.
 */
public class TabGroupActivity extends ActivityGroup {
	private ArrayList<String> idList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idList = new ArrayList<String>();
	}

	/**
	 * Shows the activity of the intent as the top child under the given id; a child already
	 * running under that id is closed first, so the new intent (and its extras) takes effect.
	 */
	public void startChildActivity(String id, Intent intent) {
		LocalActivityManager manager = getLocalActivityManager();
		// The id is taken off the stack (it moves to the top below). The old instance is destroyed
		// so the new intent creates a fresh one instead of reusing it.
		if (idList.remove(id)) {
			manager.destroyActivity(id, true);
		}
		Window window = manager.startActivity(id, intent);
		// With no window the id stays off the stack and the current view is left as it was.
		if (window != null) {
			idList.add(id);
			setContentView(window.getDecorView());
		}
	}

	/** A child called finish(): it is closed and the child below it is shown again. */
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		String id = idOf(child);
		// A child that is not in the stack is ignored.
		if (id == null) {
			return;
		}
		if (idList.size() == 1) {
			// the first child stays: leaving it is the tab activity's BACK (quit dialog)
			getParent().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return;
		}
		// A child below the top can finish too; it is removed without changing what is shown.
		boolean top = id.equals(idList.get(idList.size() - 1));
		idList.remove(id);
		manager.destroyActivity(id, true);
		if (top) {
			String previous = idList.get(idList.size() - 1);
			// Starting the previous id again with its own intent brings back the existing instance
			// instead of creating a new one.
			Window window = manager.startActivity(previous, manager.getActivity(previous).getIntent());
			setContentView(window.getDecorView());
		}
	}

	private String idOf(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		for (String id : idList) {
			if (manager.getActivity(id) == child) {
				return id;
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (idList.size() > 1) {
				// Tracked so that onKeyUp sees isTracking; BACK acts on release, not on press.
				event.startTracking();
				return true;
			}
			// not handled: BrivaNexActivity gets the key
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() && idList.size() > 1) {
			// finish() on a child goes through finishFromChild, which shows the child below.
			getLocalActivityManager().getActivity(idList.get(idList.size() - 1)).finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
