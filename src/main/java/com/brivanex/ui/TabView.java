package com.brivanex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanex.R;

/**
 * A tab of the main tab bar: an icon over a label (layout main_tab_view). The tab widget marks
 * the current tab selected, which the icon selector and the label colour follow.
 */
public class TabView extends LinearLayout {

	public TabView(Context context, String label, int iconDrawableRes) {
		super(context);
		// attachToRoot is true, so the layout's views become children of this TabView and the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.main_tab_view, this, true);
		((ImageView) findViewById(R.id.tab_icon)).setImageResource(iconDrawableRes);
		((TextView) findViewById(R.id.tab_label)).setText(label);
	}
}
