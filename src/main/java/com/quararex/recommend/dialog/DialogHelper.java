/*
 * Shows alert dialogs with a title, message and up to three buttons, and offers a static helper
 * for short toasts. showDialog stores its arguments in fields, substitutes no-op listeners for
 * missing positive and negative handlers, then calls buildDialog, which reads those same fields.
 * The fields persist between calls, so one helper holds one configuration at a time.
 */
package com.quararex.recommend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogHelper
{
	protected Context context;
	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener negativeListener;
	protected DialogInterface.OnClickListener neutralListener;
	protected String title;
	protected String message;
	/**
	 * Default button labels; only the neutral one has a setter, and it must be set before
	 * showDialog for buildDialog to use it.
	 */
	protected String positiveText = "确定";
	protected String negativeText = "取消";
	protected String neutralText = "其余";

	public DialogHelper(Context context)
	{
		this.context = context;
	}

	public void setNeutralText(String text)
	{
		neutralText = text;
	}

	/**
	 * Created once per helper; showDialog uses them in place of a null positive or negative
	 * listener.
	 */
	private DialogInterface.OnClickListener defaultPositiveListener = new DefaultPositiveListener(this);

	private DialogInterface.OnClickListener defaultNegativeListener = new DefaultNegativeListener(this);

	/**
	 * Because showDialog replaces null positive and negative listeners, both of those buttons are
	 * added whenever this runs through showDialog, while the neutral button appears only with a
	 * caller's listener.
	 */
	protected Dialog buildDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if(negativeListener!=null)
			builder.setPositiveButton(this.positiveText, this.positiveListener);

		if(positiveListener!=null)
			builder.setNegativeButton(this.negativeText, this.negativeListener);

		if(neutralListener!=null)
			builder.setNeutralButton(this.neutralText, this.neutralListener);
		return builder.create();
	}

	/**
	 * Each call overwrites all five fields, so a null neutral listener removes a neutral button
	 * shown by an earlier call.
	 */
	public void showDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener)
	{
		this.title = title;
		this.message = message;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		this.neutralListener = neutralListener;
		if (this.positiveListener == null)
			this.positiveListener = defaultPositiveListener;
		if (this.negativeListener == null)
			this.negativeListener = defaultNegativeListener;
		Dialog dialog = buildDialog();
		dialog.show();
	}	

	/**
	 * Gives a positive button, a no-op negative button and no neutral button.
	 */
	public void showSimpleDialog(String title, String message, DialogInterface.OnClickListener positiveListener)
	{
		showDialog(title, message, positiveListener, null, null);
	}

	public static void showToast(Context context,String msg) 
	{
  	    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
