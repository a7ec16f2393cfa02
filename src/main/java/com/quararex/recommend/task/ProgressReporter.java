/*
 * Background thread that refreshes its owner's download notification every 1.5 seconds. It loops
 * while the owner's percent is at most 100 and the owner is not cancelled. It skips items in
 * status 7 and ends when interrupted.
 */
package com.quararex.recommend.task;

import com.quararex.recommend.DownloadNotifier;

final class ProgressReporter extends Thread{

    final DownloadAppFileTask owner;

    ProgressReporter(DownloadAppFileTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int curr;
        // onProgress caps the percent at 100, so the loop in practice ends when the owner is
        // cancelled, as onComplete does.
        while ((curr = owner.progress.get()) <= 100 && !owner.cancelled) {
            if(owner.downloadInfo != null && ( owner.downloadInfo.status != 7) ) {
                DownloadNotifier.getInstance().updateProgress(owner.downloadInfo);
            }
            try {
            	Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
