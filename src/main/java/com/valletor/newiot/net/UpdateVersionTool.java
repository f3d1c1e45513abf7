/*
 * Checks a server text file for a newer app version, downloads the package to external storage and
 * hands it to the system installer. getUpDateInfo fetches and parses the file and stores the
 * result in updateInfo, which isNeedUpdate reads, so getUpDateInfo must run first. downLoadFile
 * streams the package on a new thread while advancing the given progress dialog; down then posts
 * to the given handler, where the dialog is closed and update compares the package's name and
 * signatures with the running app before opening the installer. Failures are reported by a
 * "version_update_receiver" broadcast or a toast.
 */
package com.valletor.newiot.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.valletor.newiot.R;
import com.valletor.newiot.bean.UpdateInfo;
import com.valletor.newiot.util.UIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 自动升级工具类
 */
public class UpdateVersionTool {


    /**
     * Download folder; downLoadFile writes the package here and update reads it back under the
     * same file name.
     */
    private final String path = Environment.getExternalStorageDirectory() + "/LonHand/file/";
    /**
     * Built from URL_HOME by swapping its "api.php/" segment for "Public/AppVersion/version";
     * without that segment the replace changes nothing.
     */
    private final String strURL = UrlUtil.URL_HOME.replace("api.php/", "Public/AppVersion/version");
    private Context context;
    private UpdateInfo updateInfo;
    /**
     * Set by downLoadFile so the download thread and down can reach them.
     */
    ProgressDialog progressDialog;
    private Handler handler;

    public UpdateVersionTool(Context context) {
        this.context = context;
    }

    /**
     * 获取服务器升级信息
     * 返回UpdateInfo对象
     */
    public UpdateInfo getUpDateInfo() throws Exception {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader dr = null;
        try {
            URL url = null;
            url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Decoded as GBK; lines are appended with no separator, so line breaks in the version
            // file vanish before splitting.
            dr = new BufferedReader(new InputStreamReader(conn.getInputStream(), "gbk"));
            String line;
            while ((line = dr.readLine()) != null) {
                stringBuffer.append(line);
            }

        } catch (Exception e) {
            // A failed fetch leaves the buffer empty, so the parse below also throws and the error
            // broadcast can arrive twice.
            e.printStackTrace();

            Intent intent = new Intent("version_update_receiver");
            intent.putExtra("action", "update_error");
            context.sendBroadcast(intent);
        } finally {
            if (dr != null) {
                try {
                    dr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String str = stringBuffer.toString();
        UpdateInfo info = new UpdateInfo();

        // For "v&1.2&fixes&U" the version is "1.2", the description "fixes" and the URL U; the
        // part before the first & is skipped. Fewer than four parts throws, which the catch
        // handles.
        try {
            //以&分隔，第1~3段依次为版本号、更新描述、下载地址
            info.setVersion(str.split("&")[1]);
            info.setDescription(str.split("&")[2]);
            info.setUrl(str.split("&")[3]);

            // Only a URL starting with "http:" marks the info correct; isNeedUpdate returns false
            // otherwise.
            if (info.getUrl() != null && info.getUrl().startsWith("http:")) {
                info.setCorrect(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent("version_update_receiver");
            intent.putExtra("action", "update_error");
            context.sendBroadcast(intent);
        }
        updateInfo = info;
        return info;
    }

    //判断服务器上是否有更新 true：可以升级
    public boolean isNeedUpdate() {
        String new_version = updateInfo.getVersion();
        String now_version = "";

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            now_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Versions shorter than three characters, such as "1" or "12", mean no update.
        if (new_version == null || new_version == "" || new_version.length() < 3) {
            return false;
        }
        if (updateInfo.isCorrect()) {
            // Any difference counts: with "1.3" installed, both "1.4" and "1.2" return true, since
            // strings are compared, not ordered.
            return !now_version.equals(new_version);
        }
        return false;
    }


    /**
     * Returns at once. The dialog's maximum is the reported content length in bytes, its progress
     * the bytes written so far.
     */
    public void downLoadFile(final String url, ProgressDialog progressDialog, Handler mHandler) {
        this.progressDialog = progressDialog;
        this.handler = mHandler;

        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    int length = (int) entity.getContentLength();
                    progressDialog.setMax(length);
                    is = entity.getContent();
                    if (is != null) {
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File apkFile = new File(path + "LonHand_new_version.apk");
                        fileOutputStream = new FileOutputStream(apkFile);

                        byte[] buf = new byte[1024];
                        int ch;
                        int process = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            // After reads of 1024, 1024 and 500 bytes the progress is 2548.
                            process += ch;
                            progressDialog.setProgress(process);
                        }
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }

                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    progressDialog.cancel();
                    UIUtil.toastShow(context, R.string.update_error);
                } catch (IOException e) {
                    e.printStackTrace();
                    progressDialog.cancel();
                    UIUtil.toastShow(context, R.string.update_error);
                } finally {
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Moves the dialog close and install step from the download thread onto the handler's thread.
     */
    void down() {
        handler.post(new Runnable() {
            public void run() {
                progressDialog.cancel();
                update();
            }
        });
    }

    void update() {
        // Only a package of this app, signed with this app's key, is offered for install.
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo apk = pm.getPackageArchiveInfo(path + "LonHand_new_version.apk", PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a missing or unparsable file; the signature
            // arrays must match element by element in order.
            if (apk == null || !own.packageName.equals(apk.packageName)
                    || !Arrays.equals(own.signatures, apk.signatures)) {
                UIUtil.toastShow(context, R.string.update_error);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            UIUtil.toastShow(context, R.string.update_error);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type lets the system installer take the file URI.
        intent.setDataAndType(Uri.fromFile(new File(path, "LonHand_new_version.apk")),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
