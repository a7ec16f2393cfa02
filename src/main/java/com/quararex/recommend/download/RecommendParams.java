/*
 * Builds the parameters sent with recommendation requests: a JSON object of common device and
 * state fields, Bundles that start from a shared base set, and the query string of an app's
 * download URL. Values are read from the RecommendState, DeviceInfo and NetworkUtil singletons at
 * call time, so each request reflects what those hold at that moment. Session, username and
 * channel values are encrypted with CryptoUtils and then encoded. buildStatusBundle,
 * buildKeyedBundle and buildPackageBundle each start from buildBaseBundle and add the html5 flag
 * before their own keys.
 */
package com.quararex.recommend.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.quararex.recommend.util.AppUtils;
import com.quararex.recommend.util.PrefsUtils;
import com.quararex.recommend.util.StringUtils;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.device.DeviceInfo;
import com.quararex.recommend.model.net.NetworkUtil;
import com.quararex.recommend.store.RecommendState;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendParams {
    private static final String RECOMMEND_V = "6.0";// 协议版本
    private static final String RECOMMEND_SDK_HTTP_V = "2.0h";// sdk_v
    private static final String RECOMMEND_SDK_SUB_V = "";// sdk_sub_v: sdk子版本

    /**
     * Joins imei, imsi and sdid with '|' separators, then encrypts the UTF-8 bytes and encodes the
     * result. Example: imei "A", imsi "B" and sdid "C" give "A|B|C" before encryption. A null
     * field becomes the text "null" through string concatenation. Every Java platform must support
     * UTF-8, so the catch that leaves the result empty does not run for this charset name.
     */
    public static String getSessionToken() {
        String imei = DeviceInfo.getInstance().imei;
        String imsi = DeviceInfo.getInstance().imsi;

        String source = imei + "|";
        source += imsi + "|";
        source += RecommendState.getInstance().sdid;
        String result = "";
        try {
            result = CryptoUtils.encode(CryptoUtils.encrypt(
                    "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), source.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /*
     * 生成公共参数
     */
    public static JSONObject buildCommonParams() throws JSONException {
        // No key is repeated, so accumulate on this fresh object stores each value singly. ma is
        // sent the same networkName value as mnn.
        JSONObject obj = new JSONObject();
        obj.accumulate("appid", RecommendState.getInstance().getAppId());// 应用id
        obj.accumulate("v", RECOMMEND_V);// 版本号
        obj.accumulate("deviceName", Build.MODEL);// 手机型号
        obj.accumulate("osVersion", Build.VERSION.RELEASE);// 系统版本，如2.2.1
        obj.accumulate("imei", DeviceInfo.getInstance().imei);// imei
        obj.accumulate("imsi", DeviceInfo.getInstance().imsi);// imsi
        obj.accumulate("mn", DeviceInfo.getInstance().mobileNumber);// 手机号码
        obj.accumulate("mb", DeviceInfo.getInstance().mobileBrand);// 手机品牌
        obj.accumulate("mnt", NetworkUtil.getInstance().networkType);// 网络类型
        obj.accumulate("mnn", NetworkUtil.getInstance().networkName);// 运营商名称
        obj.accumulate("ma", NetworkUtil.getInstance().networkName);
        // Without a loaded config, mss and mr are both sent as "0".
        if (RecommendState.getInstance().config != null) {
            obj.accumulate("mss", RecommendState.getInstance().config.getMss());// 服务端版本号
            obj.accumulate("mr", RecommendState.getInstance().config.getMr());// 推荐更新版本号
        } else {
            obj.accumulate("mss", "0");// 服务端版本号
            obj.accumulate("mr", "0");// 推荐更新版本号
        }
        obj.accumulate("pn", RecommendState.getInstance().phoneNum);// 手机号
        obj.accumulate("sdkVersion", RECOMMEND_SDK_HTTP_V);// sdk版本号
        obj.accumulate("username", RecommendState.getInstance().sdid);
        obj.accumulate("sdid", RecommendState.getInstance().sdid);
        obj.accumulate("channelid", RecommendState.getInstance().channelId);// 渠道id
        return obj;
    }

    // 构造基本的bundle 包含 appid、session、username、sdk_v
    public static Bundle buildBaseBundle() {
        // username is the encrypted phone-number key from RecommendPrefs, which is empty when the
        // phone number is empty. session is a fresh token from getSessionToken on each call.
        Bundle bundle = new Bundle();
        bundle.putString("appid", String.valueOf(RecommendState.getInstance().appId));
        bundle.putString("username", RecommendPrefs.getEncryptedDeviceKey());
        bundle.putString("sdk_v", RECOMMEND_SDK_HTTP_V);
        bundle.putString("sdk_sub_v", RECOMMEND_SDK_SUB_V);
        bundle.putString("v", RECOMMEND_V);
        bundle.putString("htmlv", RecommendState.getInstance().htmlVersion);
        bundle.putString("session", RecommendParams.getSessionToken());
        String channelid = RecommendState.getInstance().channelId;
        // channelid is added only when the channel id is non-null and not blank after trimming, so
        // "  " is left out. When added, it is the encrypted and encoded form, never the plain id.
        if ((channelid != null) && !(channelid.trim().equalsIgnoreCase(""))) {
            String userSign = "";
            try {
                userSign = CryptoUtils.encode(CryptoUtils.encrypt(
                        "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), channelid.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            bundle.putString("channelid", userSign);
        }
        return bundle;
    }

    /*
     * 构造跳转URL
     */
    public static String buildAppUrl(AppInfo item) {
        // A null item gives an empty string. A '?' and the query parameters are appended to
        // item.downloadPath. status is added only for 3 (install) and 2 (update). Example: path P,
        // host app id 7, item id 9 and status 3 give
        // P?appid=7&appreco=9&v=6.0&sdk_v=2.0h&sdk_sub_v=&session=…&status=install&html5=0.
        if (item == null) {
            return "";
        }
        String url = item.downloadPath;
        url += "?";
        url += "appid=" + RecommendState.getInstance().appId;
        url += "&appreco=" + item.appId;
        url += "&v=" + RECOMMEND_V;
        url += "&sdk_v=" + RECOMMEND_SDK_HTTP_V;
        url += "&sdk_sub_v=" + RECOMMEND_SDK_SUB_V;
        url += "&session=" + RecommendParams.getSessionToken();
        if (item.status == 3) {
            url += "&status=install";
        } else if (item.status == 2) {
            url += "&status=update";
        }
        if (RecommendState.getInstance().useHtml5) {
            url += "&html5=" + "1";
        } else {
            url += "&html5=" + "0";
        }
        return url;
    }

    public static Bundle buildStatusBundle(AppInfo item, boolean isSuccess) {
        // A null item yields null rather than a bundle. The status mapping differs from
        // buildAppUrl: 3 and 1 send download, 0 and 2 send update, and any other value, including
        // 4, sends no status.
        if (item == null) {
            return null;
        }
        Bundle bundle = RecommendParams.buildBaseBundle();
        bundle.putString("appreco", item.appId);
        if (RecommendState.getInstance().useHtml5) {
            bundle.putString("html5", "1");
        } else {
            bundle.putString("html5", "0");
        }
        if (item.status == 3 || item.status == 1) {
            bundle.putString("status", "download");
        } else if (item.status == 0
                || item.status == 2) {
            bundle.putString("status", "update");
        }
        if (isSuccess) {
            bundle.putString("result", "1");
        } else {
            bundle.putString("result", "0");
        }
        return bundle;
    }

    public static Bundle buildKeyedBundle(String key, String value) {
        // The caller's key is put last, so it overwrites any base or html5 entry with the same
        // name.
        Bundle bundle = RecommendParams.buildBaseBundle();
        if (RecommendState.getInstance().useHtml5) {
            bundle.putString("html5", "1");
        } else {
            bundle.putString("html5", "0");
        }
        bundle.putString(key, value);
        return bundle;
    }

    public static Bundle buildPackageBundle(Context context) {
        // versioncode is the calling package's own version code. paknames is added only when at
        // least one listed package is installed as a non-system app.
        Bundle bundle = RecommendParams.buildBaseBundle();
        if (RecommendState.getInstance().useHtml5) {
            bundle.putString("html5", "1");
        } else {
            bundle.putString("html5", "0");
        }
        if (context != null) {
            bundle.putString("versioncode",
                    AppUtils.getVersionCode(context, context.getPackageName()) + "");
            String paknames = getRmdApkName(context);
            if (!StringUtils.isEmpty(paknames))
                bundle.putString("paknames", paknames);
        }
        return bundle;
    }

    /**
     * Returns the installed non-system packages whose names appear in the '|'-separated list
     * stored under s_apppkg_names, joined with ':' in the order the package manager returns them.
     * Example: a stored "a.b|c.d|e.f" with c.d and a.b installed as user apps yields those two
     * names, in that order.
     */
    private static String getRmdApkName(Context context) {
        if (context == null)
            return "";

        String pknames = PrefsUtils.getString(context, "recommend_pref", "s_apppkg_names");
        String[] pkname = pknames.split("\\|");

        if (pkname == null || pkname.length == 0) {
            return "";
        }
        List<String> pknameList = Arrays.asList(pkname);

        StringBuffer pkg = new StringBuffer();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pis = pm.getInstalledPackages(0);
        int len = pis.size();
        for (int j = 0; j < len; j++) {
            PackageInfo pi = pis.get(j);

            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                // 去掉系统应用
            } else {
                // Names must match exactly. Each installed package is visited once, so a name
                // appears at most once in the result even if the stored list repeats it.
                if (pknameList.contains(pi.packageName)) {
                    if (pkg.length() > 0) {
                        pkg.append(":");
                    }
                    pkg.append(pi.packageName);
                }
            }
        }
        return pkg.toString();
    }
}
