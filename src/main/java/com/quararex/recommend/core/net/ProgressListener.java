package com.quararex.recommend.core.net;

/**
 * Progress of one file download made by HttpClient.download.
 */
public interface ProgressListener {
	/** Size of the whole file in bytes. */
	public void onTotalSize(long size);

	/** Full path of the file being written. */
	public void onPathReady(String path);

	/** Bytes already present when the transfer starts (resume offset). */
	public void onStart(long startPos);

	/** Bytes of the file written so far. */
	public void onProgress(long pos);

	/** The file was already complete: its size and path. */
	public void onStateChange(long size, String path);

	/** The transfer finished; the path of the file. */
	public void onComplete(String path);

	/** The transfer failed with this error code. */
	public void onErrorCode(int code);
}
