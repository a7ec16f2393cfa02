/*
 * Adds pull-to-refresh to a ListView through a header row whose top padding hides or reveals it.
 * init measures the header and hides it with a negative padding. onTouchEvent tracks a drag that
 * begins with the first row showing and grows the padding with the pull. It moves through the
 * pull, release and refreshing states via setState, which also swaps the arrow, spinner and tip. A
 * drag that ends past the header's height runs the OnRefreshListener, and the header stays open
 * until the owner calls onRefreshComplete.
 */
package com.quararex.recommend.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.util.DateFormatter;

/**
 * 下拉刷新列表：第0行是下拉提示头，拉下超过头的高度后松开即刷新。
 */
public class DragRefreshListView extends ListView {
	private static final int	STATE_DONE		= 0;
	private static final int	STATE_PULL		= 1;
	private static final int	STATE_RELEASE	= 2;
	private static final int	STATE_REFRESHING	= 3;
	/** The header follows the finger at a third of its distance. */
	private static final int	RATIO			= 3;

	private View				headerView;
	private ImageView			arrowImageView;
	private ProgressBar			progressBar;
	private TextView			tipsTextView;
	private TextView			lastUpdatedTextView;
	private int					headerHeight;
	/**
	 * One of the four STATE_ values; while it is STATE_REFRESHING, moves are ignored and the
	 * header stays fully open.
	 */
	private int					state			= STATE_DONE;
	/**
	 * True from the first touch seen with row 0 visible until the finger lifts; startY holds that
	 * touch's y.
	 */
	private boolean				tracking		= false;
	private float				startY;
	private OnRefreshListener	refreshListener;

	public DragRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public DragRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headerView = LayoutInflater.from(context).inflate(
				RecommendHelper.getLayoutId(context, "sdw_recommend_list_header"), null);
		arrowImageView = (ImageView) headerView.findViewById(RecommendHelper.getViewId(context, "head_arrowImageView"));
		progressBar = (ProgressBar) headerView.findViewById(RecommendHelper.getViewId(context, "head_progressBar"));
		tipsTextView = (TextView) headerView.findViewById(RecommendHelper.getViewId(context, "head_tipsTextView"));
		lastUpdatedTextView = (TextView) headerView.findViewById(RecommendHelper.getViewId(context, "head_lastUpdatedTextView"));
		headerView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measuring with UNSPECIFIED gives the header's natural height before layout, which both
		// the hiding padding and the release threshold use.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		setHeaderPadding(-headerHeight);
		// Added in the constructor before any adapter is set, as older ListView versions require,
		// and passed as not selectable.
		addHeaderView(headerView, null, false);
	}

	public void attachAdapter(ListAdapter adapter) {
		setAdapter(adapter);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/** Ends the refreshing state and notes the time of the update. */
	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新:" + DateFormatter.format(System.currentTimeMillis(), "MM-dd HH:mm"));
		setState(STATE_DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0 && !tracking) {
				tracking = true;
				startY = event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!tracking && getFirstVisiblePosition() == 0) {
				tracking = true;
				startY = event.getY();
			}
			if (tracking && state != STATE_REFRESHING) {
				// The pull is a third of the finger's travel. With a 150px header, 300px down
				// gives 100 (pull state, padding -50) and 450px gives 150 (release state, padding
				// 0).
				int pulled = (int) ((event.getY() - startY) / RATIO);
				if (pulled > 0) {
					setState(pulled >= headerHeight ? STATE_RELEASE : STATE_PULL);
					setHeaderPadding(pulled - headerHeight);
					// Keeps the header pinned at the top while its padding grows.
					setSelection(0);
				}
				else if (state != STATE_DONE) {
					// Dragging back to or above the start point closes the header again.
					setState(STATE_DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag let go past the header height starts the refresh, and one let go short of it
			// just closes the header. In both cases the event still reaches ListView below, so
			// scrolling and clicks keep working.
			if (state == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			else if (state == STATE_PULL) {
				setState(STATE_DONE);
			}
			tracking = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setState(int newState) {
		state = newState;
		// Only the refreshing and done states set the padding; during pull and release,
		// onTouchEvent sets it from the finger position.
		switch (newState) {
		case STATE_PULL:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case STATE_RELEASE:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			// Opens the header fully so the spinner stays in view however far the finger went.
			setHeaderPadding(0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		default:
			setHeaderPadding(-headerHeight);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	private void setHeaderPadding(int top) {
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}
}
