/*
 * No-op click handler that DialogHelper puts on the negative button when the caller gives no
 * listener.
 */
package com.quararex.recommend.dialog;

import android.content.DialogInterface;

class DefaultNegativeListener
	implements DialogInterface.OnClickListener
{
	final DialogHelper dialog;

	DefaultNegativeListener(DialogHelper dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
	}
}
