/*
 * Turns a download started in the child window into a system download. It first checks storage
 * permission on older Android, then resolves a file name and builds a DownloadManager request
 * carrying the page's cookies and user agent. The request is enqueued into the public Downloads
 * folder, a toast is shown and the sub web view is reset. The name comes from
 * MainActivity.FilenameResolveTask, with URLUtil.guessFileName as the fallback.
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

class ChildDownloadListener implements DownloadListener {
    /**
     * Supplies the activity, through chromeClient.mainActivity, for permissions, system services
     * and strings.
     */
    final ChildWindowChromeClient childWindowClient;

    ChildDownloadListener(ChildWindowChromeClient childWindowClient) {
        this.childWindowClient = childWindowClient;
    }

            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Through API 32 (S_V2), writing to shared storage needs WRITE_EXTERNAL_STORAGE.
                // Without it, the permission is requested with code 1 and this download is
                // dropped, so the user must start it again after granting.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2){
                    if (childWindowClient.chromeClient.mainActivity.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        childWindowClient.chromeClient.mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        return;
                    }
                }

                // Spaces are escaped so both the name lookup and the request see the same URL; for
                // example, "a b.pdf" becomes "a%20b.pdf".
                String processedUrl = url.replace(" ", "%20");
                AsyncTask<String, Void, String> asyncFilenameTask = new MainActivity.FilenameResolveTask();
                asyncFilenameTask.execute(processedUrl);

                String filename = "";

                try {
                    // Waits at most two seconds for the filename task. If it throws or takes
                    // longer, filename keeps its "" default.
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

                // Null, or a name whose hashCode is 0 such as the "" default left by a failed
                // wait, falls back to a guess from the URL, Content-Disposition and MIME type.
                if (filename == null || filename.hashCode() == 0) {
                    filename = URLUtil.guessFileName(processedUrl, contentDisposition, mimetype);
                }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(processedUrl));
            request.setMimeType(mimetype);
            // Cookies and user agent are copied from the WebView session so the server receives
            // the same session data the page used.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(processedUrl));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading File");
            request.setTitle(filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The resolved name is both the notification title and the file name inside the public
            // Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) childWindowClient.chromeClient.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(request);
            }

            // The toast appears even when no DownloadManager was obtained and nothing was
            // enqueued.
            Toast.makeText(childWindowClient.chromeClient.mainActivity.getApplicationContext(), childWindowClient.chromeClient.mainActivity.getString(R.string.msg_downloading), Toast.LENGTH_LONG).show();

            // Unlike DownloadStartListener, this resets the sub web view rather than the child
            // one.
            MainActivity.getSubWebView(childWindowClient.chromeClient.mainActivity).resetView();
        }
    }
