/*
 * Base activity that receives download task results as a DownloadCallback. onTaskResult ignores
 * results without a tasktype, routes errcode 1 to onTaskSuccess, and routes everything else to
 * onTaskError, both of which subclasses override. It also wires the back, download-list and
 * refresh buttons found by resource name, and switches between the loading and failed layouts.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendHelper;

import java.util.Map;

public class RecmdAppActivity extends Activity implements DownloadCallback {
    protected View loadingLayout;
    protected View failedLayout;

    /**
     * Empty here; HtmlBaseActivity overrides it to rebuild the page.
     */
    protected void retry() {

    }

    /**
     * Shows loading and hides failed. The text change applies only if the loadingTextView is
     * found.
     */
    protected void showLoading(String loadingText) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        if (failedLayout != null) {
            failedLayout.setVisibility(View.GONE);
        }

        TextView loadingTextView = (TextView) findViewById(RecommendHelper
                .getViewId(this, "loadingTextView"));
        if (loadingTextView != null) {
            loadingTextView.setText(loadingText);
        }
    }

    protected void showFailed(String failedText) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (failedLayout != null) {
            failedLayout.setVisibility(View.VISIBLE);
        }

        TextView failedTextView = (TextView) findViewById(RecommendHelper
                .getViewId(this, "failedTextView"));
        if (failedTextView != null) {
            failedTextView.setText(failedText);
        }
    }

    /**
     * Leaves both the loading and failed layouts visible, so callers follow this with showLoading
     * or showFailed, as HtmlBaseActivity.initViews does.
     */
    protected void initViews() {
        Button btnBack = (Button) findViewById(RecommendHelper.getViewId(this,
                "btnBack"));
        if (btnBack != null) {
            btnBack.setOnClickListener(new BackButtonListener(this));
        }

        Button btnDownLoadList = (Button) findViewById(RecommendHelper
                .getViewId(this, "btnDownloadList"));
        if (btnDownLoadList != null) {
            btnDownLoadList.setOnClickListener(new DownloadListButtonListener(
                    this));
        }

        Button refresh_button = (Button) findViewById(RecommendHelper
                .getViewId(this, "refreshButton"));
        if (refresh_button != null) {
            refresh_button.setOnClickListener(new RefreshButtonListener(this));
        }

        // 显示正在加载的view和错误的view
        loadingLayout = findViewById(RecommendHelper.getViewId(this,
                "loadingLayout"));
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        failedLayout = findViewById(RecommendHelper.getViewId(this,
                "failedLayout"));
        if (failedLayout != null) {
            failedLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onTaskError(Map attributes) {
    }

    public void onTaskSuccess(Map attributes) {
    }

    @Override
    public void onTaskResult(Map attributes) {
        Integer type = (Integer) attributes.get("tasktype");
        if (type != null) {
            Integer err = (Integer) attributes.get("errcode");
            // Only errcode 1 counts as success; a missing errcode also goes to onTaskError. For
            // example, tasktype 104 with errcode 110 goes to onTaskError, which
            // DownloadApkActivity handles as a finished download.
            if (err != null && err == 1) {
                this.onTaskSuccess(attributes);
            }
            else {
                this.onTaskError(attributes);
            }
        }
    }
}
