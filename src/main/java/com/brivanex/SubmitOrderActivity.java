/*
 * Hosts the order-submission screen, whose fields and commands live in a SubmitOrderViewModel that
 * is handed this activity and bound to the submit_order layout. The activity adds public helpers
 * for a full-screen progress dialog and for toasts; each wraps its work in runOnUiThread, so they
 * can be called from any thread. The dialog is built once, relabelled on later show calls, and
 * cleared by HideProgressDialog so the next show builds a new one.
 */
package com.brivanex;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;
import com.brivanex.viewmodels.SubmitOrderViewModel;

import gueei.binding.app.BindingActivity;

public class SubmitOrderActivity extends BindingActivity {
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SubmitOrderViewModel viewModel = new SubmitOrderViewModel(this);
        this.setAndBindRootView(R.layout.submit_order, viewModel);
        // Init runs only after the layout has been bound to the view model.
        viewModel.Init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditText locationEdit = (EditText) findViewById(R.id.demand_EditText);
        // Moves focus from the demand field to a layout container each time the screen resumes, so
        // the field is not left focused.
        locationEdit.clearFocus();
        LinearLayout focusLayount = (LinearLayout) findViewById(R.id.linearLayout_focus);
        focusLayount.requestFocus();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onEndSession(this);
    }

    public void ShowProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call builds and shows the dialog; later calls only change its message
                // text.
                if (progressDialog == null) {
                    progressDialog = new Dialog(SubmitOrderActivity.this, R.style.Dialog_Fullscreen);
                    progressDialog.setCancelable(true);
                    progressDialog.setContentView(R.layout.fullscreen_progress_dialog);

                    TextView txt = (TextView) progressDialog.findViewById(R.id.messageLable);
                    txt.setText(message);

                    progressDialog.show();
                } else {
                    TextView txt = (TextView) progressDialog.findViewById(R.id.messageLable);
                    txt.setText(message);
                }

            }
        });
    }

    public void HideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                    // Nulling here makes the next ShowProgressDialog create and show a fresh
                    // dialog.
                    progressDialog = null;
                }
            }
        });

    }

    public void ShowToast(final String message) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SubmitOrderActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
