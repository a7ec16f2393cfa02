package com.brivanex.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanex.R;

/**
 * A ListView with a "more" row (layout pull_to_refresh_header) after the data rows. Tapping the
 * row, or pulling up past the end of the list, asks the OnRefreshListener for the next page; the
 * row shows a progress label until onRefreshComplete. The row is a footer that is not
 * selectable, so item positions given to click listeners stay the rows' own data positions and
 * clicks on the row itself are not passed on.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	/**
	 * The footer is this FrameLayout. Hiding only the header inside it collapses the row without
	 * removing the footer.
	 */
	private final FrameLayout moreRow;
	private final View header;
	private final View progress;
	private final TextView text;
	private boolean refreshing = false;
	/**
	 * -1 means no ACTION_DOWN has been seen for the current gesture.
	 */
	private float downY = -1;
	private final int pullDistance;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		moreRow = new FrameLayout(context);
		// Inflated with moreRow as parent, but not attached, so the header gets FrameLayout layout
		// params; it is added on the next line.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, moreRow, false);
		moreRow.addView(header);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		header.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		// Hidden until SetRefreshMoreVisible(true); refresh() ignores taps and pulls while it is
		// hidden.
		header.setVisibility(View.GONE);
		// Not selectable, so the row gives no item click; taps reach the header's own click
		// listener instead.
		addFooterView(moreRow, null, false);
		// 40 dp in pixels, e.g. 60 px at density 1.5.
		pullDistance = (int) (40 * context.getResources().getDisplayMetrics().density);
		setTapLabel();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	/**
	 * Shows or hides the "more" row; callable from any thread.
	 */
	public void SetRefreshMoreVisible(final boolean visible) {
		runOnUi(new Runnable() {
			public void run() {
				header.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Ends the refresh started by the "more" row; callable from any thread.
	 */
	public void onRefreshComplete() {
		runOnUi(new Runnable() {
			public void run() {
				refreshing = false;
				setTapLabel();
			}
		});
	}

	private void refresh() {
		// One refresh at a time: further taps and pulls are ignored until onRefreshComplete.
		if (refreshing || onRefreshListener == null || header.getVisibility() != View.VISIBLE) {
			return;
		}
		refreshing = true;
		progress.setVisibility(View.VISIBLE);
		text.setText(R.string.pull_to_refresh_refreshing_label);
		// Called on the UI thread, from the click or the touch. The listener must call
		// onRefreshComplete later, or the row stays busy.
		onRefreshListener.onRefresh();
	}

	private void setTapLabel() {
		progress.setVisibility(View.GONE);
		text.setText(R.string.pull_to_refresh_tap_label);
	}

	private void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			// Queued to run on the view's UI thread.
			post(r);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// pulled up by at least pullDistance while the "more" row is on screen
			if (downY >= 0 && downY - ev.getY() >= pullDistance
					&& getLastVisiblePosition() >= getCount() - 1) {
				refresh();
			}
			downY = -1;
			break;
		}
		// The event is always passed on, so the list still scrolls.
		return super.onTouchEvent(ev);
	}
}
