/*
 * Static helpers for the recommendation screens. They cover binding an app's status to a button's
 * look and click action, and installing a downloaded APK or offering to download it again when its
 * size does not match. They also fetch text over HTTP, read and write small text files under a
 * fixed external-storage directory, gzip bytes, and look up resource ids by name. bindButton picks
 * DownloadClickListener or OpenClickListener; OpenClickListener calls back into openFile, whose
 * mismatch path hands off to RedownloadListener. Resources are resolved by name at run time in the
 * calling app's package, so the named drawables and strings must exist there.
 */
package com.quararex.recommend.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.quararex.recommend.RecommendColors;
import com.quararex.recommend.RecommendManager;
import com.quararex.recommend.dialog.DialogHelper;
import com.quararex.recommend.core.net.DownloadCallback;
import com.quararex.recommend.core.net.HttpClient;
import com.quararex.recommend.util.AppUtils;
import com.quararex.recommend.util.FileUtils;
import com.quararex.recommend.util.StreamUtils;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.store.RecommendState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class RecommendHelper {

    /**
     * Sets background, text colour, label and click listener from item.status: 3 is download, 4 is
     * installed, 2 is update, and 1 and 0 share the downloaded look. Statuses 3 and 2 get a
     * DownloadClickListener, 1 and 0 an OpenClickListener, and any other status, including 4, has
     * its listener set to null. A status outside 0–4 leaves the button's current look unchanged. A
     * null button or item returns before anything is touched, while activity must be non-null.
     */
    public static void bindButton(Activity activity, DownloadCallback callback, Button button, AppInfo item,
            boolean downloadFromList) {
        if (button == null || item == null)
            return;

        Context context = activity.getApplicationContext();
        if (item.status == 3) {
            // 显示下载
            button.setBackgroundResource(RecommendHelper.getDrawableId(context,
                    "sdw_recommend_btn_download_style"));
            button.setTextColor(RecommendColors.downloadTextColor);
            button.setText(RecommendHelper.getStringId(context, "rc_download"));
        } else if (item.status == 4) {
            // 显示已安装
            button.setBackgroundResource(RecommendHelper.getDrawableId(
                    context, "sdw_recommend_btn_background_gray_normal"));
            button.setTextColor(RecommendColors.disabledTextColor);
            button.setText(RecommendHelper.getStringId(context, "rc_installed"));
        } else if (item.status == 2) {
            // 显示更新
            button.setBackgroundResource(RecommendHelper.getDrawableId(
                    context, "sdw_recommend_btn_update_style"));
            button.setTextColor(RecommendColors.actionTextColor);
            button.setText(RecommendHelper.getStringId(context, "rc_update"));
        } else if (item.status == 1
                || item.status == 0) {
            // 显示安装
            button.setBackgroundResource(RecommendHelper.getDrawableId(
                    context, "sdw_recommend_btn_install_style"));
            button.setTextColor(RecommendColors.actionTextColor);
            button.setText(RecommendHelper.getStringId(context, "rc_downloaded"));
        }

        if (item.status == 3
                || item.status == 2) {
            button.setOnClickListener(new DownloadClickListener(item, callback, activity, context,
                    downloadFromList));
        } else if (item.status == 1
                || item.status == 0) {
            button.setOnClickListener(new OpenClickListener(item, activity, callback));
        } else {
            button.setOnClickListener(null);
        }
    }

    /**
     * Same as openFileOrPrompt with the corrupted-file prompt enabled.
     */
    public static void openFile(Activity activity, DownloadCallback callback, String filePath) {
        openFileOrPrompt(activity, callback, filePath, true);
    }

    /**
     * Installs the APK only when a download record with this path and its app both exist and the
     * record's totalSize equals the file's current size. On a size mismatch, the app's
     * notification is cancelled and its status refreshed before the prompt. With no record or no
     * app, nothing is cancelled and the method goes straight to the prompt. Example: totalSize
     * 5000000 and a 3200000-byte file skip the install, and with showPrompt true a
     * RedownloadListener dialog appears. A null path does nothing.
     */
    public static void openFileOrPrompt(Activity activity, DownloadCallback callback,
            String filePath, boolean showPrompt) {
        if (filePath != null) {
            long fileSize = FileUtils.getFileSize(filePath);
            DownloadItem item = RecommendState.getInstance().notificationList.findByPath(filePath);
            if (item != null) {
                AppInfo app = RecommendState.getInstance().findApp(item.appId);
                if (app != null) {
                    if (item.totalSize == fileSize) {
                        AppUtils.installApk(activity, filePath);
                        return;
                    } else {
                        app.cancelNotification(activity);
                        RecommendManager.updateAppStatus(app);
                    }
                }
            }
            if (showPrompt) {
                DialogInterface.OnClickListener redownload = new RedownloadListener(filePath,
                        activity, callback);
                new DialogHelper(activity).showSimpleDialog("提示",
                        "文件已经被损坏，是否要重新下载?", redownload);
            }
        }
    }

    /**
     * Performs a GET and returns the body as UTF-8 text, first unzipping it when the
     * Content-Encoding header equals gzip, ignoring case. Any exception is caught and null is
     * returned, including the IOException that HttpURLConnection throws from getInputStream for an
     * error status.
     */
    public static String fetchContent(String urlString) {
        String content = null;
        HttpURLConnection conn = HttpClient.openConnection(urlString);

        try {
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();
            String contentEncoding = conn.getHeaderField("Content-Encoding");
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                GZIPInputStream gis = new GZIPInputStream(is);
                content = StreamUtils.readToString(gis, "utf8");
                gis.close();
            } else {
                content = StreamUtils.readToString(is, "utf8");
            }
            is.close();
        } catch (Exception e) {
        } finally {
            // disconnect runs on both the success and the failure path, so the connection is
            // released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return content;
    }

    /**
     * Reads fileName from the fixed directory, creating the directory first if it is missing.
     * Lines are appended without their line breaks, so a file holding "a", newline, "b" comes back
     * as "ab". Returns null when the directory cannot be made, the file does not exist, or reading
     * fails.
     */
    public static String readLocalFile(String fileName) {
        String content = null;
        String path = "/sdcard/snda/rmd/file/";
        File recoDir = new File(path);
        if (recoDir.exists() || recoDir.mkdirs()) {
            File file = new File(recoDir, fileName);
            if (file.exists()) {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader(file));
                    StringBuffer cache = new StringBuffer();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        cache.append(line);
                    }
                    bufferedReader.close();
                    content = cache.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

    /**
     * Writes content to fileName in the same directory, replacing any existing file. Returns true
     * only once write and flush have both succeeded; the close in finally runs in every case.
     */
    public static boolean writeLocalFile(String content, String fileName) {
        boolean result = false;
        String path = "/sdcard/snda/rmd/file/";
        File recoDir = new File(path);
        if (recoDir.exists() || recoDir.mkdirs()) {
            BufferedWriter bufferedWriter = null;
            try {
                bufferedWriter = new BufferedWriter(new FileWriter(new File(recoDir, fileName)));
                bufferedWriter.write(content);
                bufferedWriter.flush();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the gzip form of byteArray. finish writes the gzip trailer before toByteArray copies
     * the buffer, so the result is a complete stream. Closing a ByteArrayOutputStream does not
     * clear it, so toByteArray still works after close. Failures are logged and rethrown wrapped
     * in a plain Exception.
     */
    public static byte[] gzipCompress(byte[] byteArray) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipOutStream = new GZIPOutputStream(outStream);
            gzipOutStream.write(byteArray);
            gzipOutStream.finish();
            gzipOutStream.close();
            outStream.close();
            return outStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        }
    }

    /**
     * Each lookup returns 0 when the package has no resource of that name and type.
     */
    public static int getLayoutId(Context context, String res) {
        return context.getResources().getIdentifier(res, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String res) {
        return context.getResources().getIdentifier(res, "id", context.getPackageName());
    }

    public static int getStringId(Context context, String res) {
        return context.getResources().getIdentifier(res, "string", context.getPackageName());
    }

    public static int getDrawableId(Context context, String res) {
        return context.getResources().getIdentifier(res, "drawable", context.getPackageName());
    }
}
