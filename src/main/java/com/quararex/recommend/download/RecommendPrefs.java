/*
 * Reads and writes small persisted values for the recommendation code. These are last-run
 * timestamps in the recommend_pref preferences, the WiFi-only download setting, cached HTML5
 * strings, and the encrypted phone-number key that buildBaseBundle sends as username. Timestamps
 * are milliseconds from System.currentTimeMillis, and a key that was never written reads as 0.
 */
package com.quararex.recommend.download;

import android.content.Context;

import com.quararex.recommend.util.PrefsUtils;
import com.quararex.recommend.store.RecommendState;

import java.io.UnsupportedEncodingException;

public class RecommendPrefs {
    /**
     * Stores the current time under key. A null context or key skips the write, and
     * getPrefTimestamp returns 0 in the same case.
     */
    public static void setPrefTimestamp(Context context, String key) {
        if (context == null || key == null)
            return;

        PrefsUtils.put(context, "recommend_pref", key, Long.valueOf(System.currentTimeMillis()));
    }

    public static long getPrefTimestamp(Context context, String key) {
        if (context == null || key == null)
            return 0;

        return context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE).getLong(key, 0L);
    }

    public static void touchAppListTime(Context context) {
        setPrefTimestamp(context, "l_time_getapplist");
    }

    /**
     * Unlike touchAppListTime, this stores a caller-chosen value; for example, 0 reads back the
     * same as a key that was never set.
     */
    public static void setAppListTime(Context context, long value) {
        PrefsUtils.put(context, "recommend_pref", "l_time_getapplist", Long.valueOf(value));
    }

    public static long getAppListTime(Context context) {
        return getPrefTimestamp(context, "l_time_getapplist");
    }

    public static void touchUploadTime(Context context) {
        setPrefTimestamp(context, "l_time_uploadactionlog");
    }

    public static long getUploadTime(Context context) {
        return getPrefTimestamp(context, "l_time_uploadactionlog");
    }

    public static void setNotifyTime(Context context, long notifyTime) {
        PrefsUtils.put(context, "recommend_pref", "l_timestamp_notify", Long.valueOf(notifyTime));
    }

    /**
     * Returns an empty string when the stored phone number is empty, otherwise its encrypted and
     * encoded form.
     */
    public static String getEncryptedDeviceKey() {
        String deviceKey = "";
        String mobile = RecommendState.getInstance().phoneNum;
        if (!"".equals(mobile)) {
            try {
                deviceKey = CryptoUtils.encode(CryptoUtils.encrypt(
                        "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), mobile.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return deviceKey;
    }

    /**
     * True only when the app context is set and b_wifi_download in recommend_settings_prefs is
     * exactly 1. An unset value reads as 0, so the default is false.
     */
    public static boolean isWifiDownloadOnly() {
        Context context = RecommendState.getInstance().appContext;
        if (context == null) {
            return false;
        }
        int wifiDownload = context.getSharedPreferences("recommend_settings_prefs", Context.MODE_PRIVATE)
                .getInt("b_wifi_download", 0);
        return (wifiDownload == 1);
    }

    /**
     * html5 用在客户端缓存html信息，跨session的
     */
    public static void setHtml5Pref(Context context, String key, String value) {
        PrefsUtils.put(context, "recommend_html5_prefs", key, value);
    }

    public static String getHtml5Pref(Context context, String key) {
        return PrefsUtils.getString(context, "recommend_html5_prefs", key);
    }
}
