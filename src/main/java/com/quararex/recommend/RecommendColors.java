package com.quararex.recommend;

/**
 * Text colours of the download button: download, disabled (installed), and update/install.
 */
public class RecommendColors {
	/**
	 * Public, static and not final, so the host app can change these colours.
	 */
	public static int downloadTextColor = 0xFFFFFFFF;
	public static int disabledTextColor = 0xFF888888;
	public static int actionTextColor = 0xFFFFF3C0;
}
