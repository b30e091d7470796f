/*
 * Downloads an install package into the app's cache directory on a worker thread, once for each
 * start command. It shows progress in a notification and reports to a Handler. A client binds,
 * gets the service from DownloadBinder.getService, calls setHandler, then starts the service with
 * an intent whose extras give the title, package name, version, notification text and URL.
 * Progress messages carry strings for percent and whole megabytes, and the last one carries
 * percent 100 with the file as the message object. A failure sends MSG_DOWNLOAD_FAILED with only
 * the title. While no handler is set, messages are dropped.
 */
package com.torsavo.pass.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载安装包到缓存目录，通知栏显示进度，并通过Handler返回进度（MSG_DOWNLOAD_PROGRESS，100时附带文件）或失败（MSG_DOWNLOAD_FAILED）
 */
public class MYDownloadService extends Service {

    /**
     * Sizes are reported in whole megabytes by integer division, so 300000 bytes reports as 0.
     */
    private static final int MB = 1024 * 1024;

    private final DownloadBinder binder = new DownloadBinder();

    private Handler handler;

    public class DownloadBinder extends Binder {
        public MYDownloadService getService() {
            return MYDownloadService.this;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Each start gets its own thread and stops only its own start id, so stopSelf does not end
        // the service while a newer start is still running.
        if (intent != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    stopSelf(startId);
                }
            }).start();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume a download.
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String title = intent.getStringExtra(PassCommon.KEY_TITLE);
        String packageName = intent.getStringExtra(PassCommon.KEY_PACKAGE_NAME);
        // The target is named <package>_<version>.apk, for example com.example.other_3.apk, so
        // downloading the same package and version again writes over that file.
        File file = new File(getCacheDir(), packageName + "_" + intent.getStringExtra(PassCommon.KEY_PACKAGE_VERSION) + ".apk");
        NotificationHelper notification = new NotificationHelper(this, title, intent.getStringExtra(PassCommon.KEY_CONTENT));

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(PassCommon.KEY_URL)).openConnection();
            connection.setConnectTimeout(6000);
            // getContentLength gives -1 when the server sends no length; progress then stays at 0
            // until the end.
            long totalSize = connection.getContentLength();
            long downloadSize = 0;
            try (InputStream inputStream = connection.getInputStream(); OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                int readLength;
                while ((readLength = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readLength);
                    downloadSize += readLength;
                    // For example, 150000 of 300000 bytes read gives 150000 * 100 / 300000 = 50.
                    int progress = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
                    // A report is sent only when the percent changes, which gives at most 100
                    // updates. Percent 100 is held back for the report after the loop, so the
                    // client sees 100 only once the streams are closed and the file comes with it.
                    if (progress != lastProgress && progress < 100) {
                        lastProgress = progress;
                        notification.showProgress(progress);
                        sendProgress(title, packageName, progress, downloadSize, totalSize, null);
                    }
                }
            }

            notification.cancelNotification();
            // The total is sent as the number of bytes read, so the final sizes agree even when
            // the length was unknown.
            sendProgress(title, packageName, 100, downloadSize, downloadSize, file);
        } catch (Exception e) {
            e.printStackTrace();
            notification.cancelNotification();
            Bundle data = new Bundle();
            data.putString(PassCommon.KEY_TITLE, title);
            send(PassCommon.MSG_DOWNLOAD_FAILED, data, null);
        }
    }

    private void sendProgress(String title, String packageName, int progress, long downloadSize, long totalSize, File file) {
        Bundle data = new Bundle();
        data.putString(PassCommon.KEY_TITLE, title);
        data.putString(PassCommon.KEY_PACKAGE_NAME, packageName);
        data.putString(PassCommon.KEY_PROGRESS, String.valueOf(progress));
        data.putString(PassCommon.KEY_DOWNLOAD_SIZE, String.valueOf(downloadSize / MB));
        data.putString(PassCommon.KEY_TOTAL_SIZE, String.valueOf(totalSize / MB));
        send(PassCommon.MSG_DOWNLOAD_PROGRESS, data, file);
    }

    private void send(int what, Bundle data, Object obj) {
        if (handler != null) {
            // The file rides in the message object and the strings in its data bundle.
            Message msg = handler.obtainMessage(what, obj);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
