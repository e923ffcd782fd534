/*
 * Shows an upgrade dialog with a progress bar, downloads an APK on a background thread to the root
 * of external storage as tv.apk, and opens the system installer when the download completes. check
 * starts the flow, and showDownloadDialog builds the dialog and starts downloadApkThread. The
 * thread reports progress and completion through mHandler, so the progress bar update and
 * installApk run on the thread that constructed the manager. The cancel button only sets
 * cancelUpgrade, which the download loop checks after each chunk. installApk refuses any file
 * whose package name or signatures differ from the running app's.
 */
package com.github.tvbox.osc.cms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.github.tvbox.osc.R;
import com.github.tvbox.osc.base.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class UpgradeManager {
    //下载中
    private static final int DOWNLOAD = 1;
    //下载结束
    private static final int DOWNLOAD_FINISH = 2;
    //下载路径
    private String ApkUrl = "";
    //保存文件名
    private String FileName = "tv.apk";
    //文件保存路径
    private String mSavePath = "";
    //记录进度条数量
    private int progress;
    //是否取消更新
    private boolean cancelUpgrade = false;
    /**
     * Used to build the dialog, query the package manager and start the installer, so it must be a
     * context that can show a dialog.
     */
    private Context mContext;
    //更新进度条
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;

    public UpgradeManager(Context context) {
        this.mContext = context;
    }

    /**
     * 检测更新
     *
     * @param newApkUrl    下载链接
     */
    public void check(String newApkUrl, String description) {

        // An empty URL means no upgrade is offered, and nothing is shown or downloaded.
        if(newApkUrl.length() > 0) {
            ApkUrl = newApkUrl;
            showDownloadDialog(description);
        }
    }


    /**
     * 安装APK文件
     */
    private void installApk() {
        File apkfile = new File(mSavePath, FileName);
        if (!apkfile.exists()) {
            return;
        }
        //只安装与本应用同包名、同签名的APK
        try {
            PackageManager pm = mContext.getPackageManager();
            // GET_SIGNATURES loads the certificates of both the archive and the installed app.
            // Arrays.equals compares them element by element, so the same signers must appear in
            // the same order. An unparsable archive gives null and is rejected.
            PackageInfo apk = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (apk == null || !own.packageName.equals(apk.packageName) || apk.signatures == null
                    || !Arrays.equals(own.signatures, apk.signatures)) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the running package can't be found, installation is skipped silently.
            return;
        }
        //通过Intent安装APK
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is set because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName = "";
            try {
                Context ctx = App.getInstance().getApplicationContext();
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
                packageName = pi.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The authority is the package name plus ".fileProvider" and must match a provider
            // declared for the app, or getUriForFile throws.
            Uri apkUri = FileProvider.getUriForFile(mContext, packageName + ".fileProvider", apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }

    /**
     * 显示弹出升级框
     *
     * @param description 升级信息
     */
    private void showDownloadDialog(String description) {

        //构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.new_version);
        //给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_upgrade_progress, null);
        mProgress = v.findViewById(R.id.upgrade_progressBar);

        ((TextView) v.findViewById(R.id.upgrade_description)).setText(description);
        builder.setView(v);
        //取消更新
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //设置取消状态
                cancelUpgrade = true;
            }
        });
        // mProgress was assigned above, before the download thread starts, so the first DOWNLOAD
        // message always finds the progress bar.
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        //下载文件
        downloadApk();
    }

    /**
     * 下载apk文件
     */
    private void downloadApk() {
        //启动新线程下载软件
        new downloadApkThread().start();
    }

    /**
     * 下载文件线程
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            // Without mounted external storage nothing is downloaded, but the dialog is still
            // dismissed at the end.
            try {
                //判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    // Before Lollipop, a default TLS context wrapped in InternalSSLSocketFactory
                    // becomes the socket factory for every HttpsURLConnection in the process, not
                    // just this download.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // 低版本系统使用自定义的SSLSocketFactory
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, null, null);
                        HttpsURLConnection.setDefaultSSLSocketFactory(new InternalSSLSocketFactory(sc.getSocketFactory()));
                    }
                    //获得存储卡的路径
                    mSavePath = Environment.getExternalStorageDirectory().toString();
                    URL url = new URL(ApkUrl);
                    //创建连接
                    URLConnection conn;
                    // The scheme decides which connection type the cast expects, and any other
                    // scheme takes the plain HTTP branch.
                    if (ApkUrl.startsWith("https://")) {
                        conn = (HttpsURLConnection) url.openConnection();
                        ((HttpsURLConnection)conn).connect();
                    }
                    else {
                        conn = (HttpURLConnection) url.openConnection();
                        ((HttpURLConnection)conn).connect();
                    }

                    // -1 when the server sends no length. The progress update below is then
                    // skipped, and the bar stays where it was.
                    int length = conn.getContentLength();
                    //创建输入流
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = null;
                    try {
                    File file = new File(mSavePath);
                    //判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File apkFile = new File(mSavePath, FileName);
                    //删除原先的文件
                    if (apkFile.exists()) apkFile.delete();
                    fos = new FileOutputStream(apkFile);
                    // count holds the total bytes read so far and is the numerator of the
                    // percentage.
                    int count = 0;
                    //缓存
                    byte buf[] = new byte[1024];
                    //写入到文件中
                    do {
                        int numread = is.read(buf);
                        // Example: with length 2,000,000 and 500,000 bytes read, progress becomes
                        // 25. A DOWNLOAD message is sent on every pass, including the last one,
                        // where read returns -1.
                        if (numread > 0) count += numread;
                        //计算进度条位置（长度未知时不计算）
                        if (length > 0) progress = (int) (((float) count / length) * 100);
                        //更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // End of stream is the only place DOWNLOAD_FINISH is sent. A cancelled or
                        // failed download therefore leaves a partial file that is never installed.
                        if (numread <= 0) {
                            //下载完成通知安装
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        //写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpgrade);//点击取消就停止下载.
                    } finally {
                        // Both streams are closed whether the loop finishes, is cancelled or
                        // throws.
                        if (fos != null) fos.close();
                        is.close();
                    }
                }
            } catch (MalformedURLException e) {
                // Every exception is only logged and falls through to dismissing the dialog, so it
                // closes without any error shown.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            //取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    }

    /**
     * 更新UI
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // progress is written by the download thread and only read here.
            switch (msg.what) {
                case DOWNLOAD:
                    //设置进度条位置
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    // 安装文件
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };
}
