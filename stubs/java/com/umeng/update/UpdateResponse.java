package com.umeng.update;

/**
 * Stand-in for com.umeng.update.UpdateResponse of the Umeng update SDK: the answer of an update
 * check, handed to UmengUpdateListener (the app only passes it on to showUpdateDialog).
 */
public class UpdateResponse {
}
