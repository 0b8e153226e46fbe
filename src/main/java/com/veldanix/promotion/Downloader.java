package com.veldanix.promotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

/**
 * Base of the downloaders: the URL to fetch, the file it is kept as in the cache folder
 * (<cacheDir><subFolder><filename><extension>), the timeouts, and the handler that results are
 * delivered on.
 */
public abstract class Downloader {
    Context context;
    Handler resultHandler;
    String url;
    String filename;
    String subFolder;
    String extension = "";
    ExecutorService executor_download;

    int connectTimeout = 5000; // ms to connect
    int chunkTimeout = 5000; // ms to wait for each chunk
    long downloadTimeout = 60000; // ms for the whole body

    public Downloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder) {
        context = _context;
        resultHandler = _resultHandler;
        url = _url;
        filename = _filename;
        subFolder = _subFolder;
    }

    //delivers the result on the given handler's thread
    <T> void notifyResult(final Result<T> result, final DownloadCallback<T> callback, final Handler handler) {
        handler.post(() -> callback.onComplete(result));
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
