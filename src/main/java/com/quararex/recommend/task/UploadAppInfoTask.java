/*
 * Builds a gzipped JSON body from the common parameters and one entry per non-system installed
 * package, and after a reply records the current time in tj.rc. buildUploadBody returns null
 * without a context or when building or compressing throws; parseContent ignores the reply's
 * content and reports code 1.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.download.RecommendHelper;
import com.quararex.recommend.download.RecommendParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the apps installed on the device (user apps: package, version code and name) with the
 * common parameters, gzipped JSON; a successful upload writes its time to tj.rc (the weekly gate).
 */
public class UploadAppInfoTask extends ByteArrayRequestTask {

	public UploadAppInfoTask(final Context context, final DownloadCallback callback) {
		super(context, callback);
		taskType = 109;
		url = "https://r.recommend.example/api/uploadappinfo";
	}

	public byte[] buildUploadBody() {
		if (context == null) {
			return null;
		}
		try {
			JSONObject body = RecommendParams.buildCommonParams();
			JSONArray apps = new JSONArray();
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
			for (PackageInfo pi : packages) {
				// Packages flagged FLAG_SYSTEM are skipped; a package with no applicationInfo is
				// still listed.
				if (pi.applicationInfo != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}
				// A null versionName is sent as an empty string, so every entry carries all three
				// keys.
				apps.put(new JSONObject().put("pkg", pi.packageName).put("versionCode", pi.versionCode)
						.put("versionName", pi.versionName == null ? "" : pi.versionName));
			}
			body.put("apps", apps);
			return RecommendHelper.gzipCompress(body.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected Map parseContent(final String response) {
		Map result = new HashMap();
		result.put("tasktype", taskType);
		// The stored value is the time the reply was handled, in epoch milliseconds.
		RecommendHelper.writeLocalFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
		setErrorCode(1, result);
		return result;
	}
}
