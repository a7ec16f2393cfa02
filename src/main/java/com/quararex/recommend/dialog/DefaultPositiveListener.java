package com.quararex.recommend.dialog;

import android.content.DialogInterface;

class DefaultPositiveListener
	implements DialogInterface.OnClickListener
{
	final DialogHelper dialog;

	DefaultPositiveListener( DialogHelper dialog1)
	{
		dialog = dialog1;
	}

	public void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
