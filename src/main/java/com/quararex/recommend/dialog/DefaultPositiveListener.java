/*
 * No-op click handler that DialogHelper puts on the positive button when the caller gives no
 * listener.
 */
package com.quararex.recommend.dialog;

import android.content.DialogInterface;

class DefaultPositiveListener
	implements DialogInterface.OnClickListener
{
	final DialogHelper dialog;

	DefaultPositiveListener( DialogHelper dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
	}
}
