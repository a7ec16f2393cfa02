package com.quararex.recommend.listview;

/**
 * Called when the user pulls a DragRefreshListView down far enough and lets go.
 */
public interface OnRefreshListener {
	/**
	 * Called on the UI thread from the touch handler; call onRefreshComplete when done.
	 */
	void onRefresh();
}
