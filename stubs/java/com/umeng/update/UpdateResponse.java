// Stand-in for com.umeng.update.UpdateResponse (Umeng update SDK).
package com.umeng.update;

/**
 * The answer of an update check, handed to UmengUpdateListener (the app only passes it on to
 * showUpdateDialog).
 */
public class UpdateResponse {
}
