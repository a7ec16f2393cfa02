/*
 * Confirmation handler for the non-WiFi dialog in DownloadClickListener. It enqueues the owner's
 * app and callback directly with the download manager and ignores which button was pressed.
 */
package com.quararex.recommend.download;

import android.content.DialogInterface;

import com.quararex.recommend.task.DownloadManager;

class WifiConfirmListener implements DialogInterface.OnClickListener {
    final DownloadClickListener owner;

    WifiConfirmListener(DownloadClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadManager.getInstance().enqueue(owner.item, owner.callback);
    }
}
