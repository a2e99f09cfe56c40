/*
 * Turns a WebView download into a DownloadManager job. On API 32 and lower it first needs
 * WRITE_EXTERNAL_STORAGE. It then resolves a file name with a bounded wait on
 * MainActivity.FilenameResolveTask, builds a request with the page's cookies and user agent,
 * enqueues it into public Downloads and shows a toast. It mirrors ChildDownloadListener but holds
 * the ChromeClient directly and resets the child web view at the end.
 */
package com.quavalio.powerapp.chsbd;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class DownloadStartListener implements DownloadListener {
    final MainActivity.ChromeClient chromeClient;

    DownloadStartListener(MainActivity.ChromeClient chromeClient) {

        this.chromeClient = chromeClient;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2){
            if (chromeClient.mainActivity.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, the request goes out with code 1 and this download is
                // abandoned; nothing in this method retries it after the grant.
                chromeClient.mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }

        }

        String processedUrl = url.replace(" ", "%20");
        AsyncTask<String, Void, String> asyncFilenameTask = new MainActivity.FilenameResolveTask();
        // The task runs in the background while this method blocks in get() below.
        asyncFilenameTask.execute(processedUrl);

        String filename = "";

        try {
            // get() waits at most two seconds for the filename task. On any of the caught
            // exceptions, a timeout included, filename stays "".
            filename = asyncFilenameTask.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        // A null or empty resolved name is replaced by URLUtil.guessFileName from the URL,
        // Content-Disposition header and MIME type.
        if (filename == null || filename.hashCode() == 0) {
            filename = URLUtil.guessFileName(processedUrl, contentDisposition, mimetype);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(processedUrl));
        request.setMimeType(mimetype);
        // The WebView's cookies for this URL and its user agent are sent so the server receives
        // the same session data the page used.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(processedUrl));
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading File");
        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The same name serves as the notification title and the file name under the public
        // Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        DownloadManager dm = (DownloadManager) chromeClient.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no DownloadManager the request is skipped, yet the toast below still shows.
        if (dm != null) {
            dm.enqueue(request);
        }

        Toast.makeText(chromeClient.mainActivity.getApplicationContext(), chromeClient.mainActivity.getString(R.string.msg_downloading), Toast.LENGTH_LONG).show();

        // Resets the child web view once the download has been handed off.
        MainActivity.getChildWebView(chromeClient.mainActivity).resetView();
    }
}
