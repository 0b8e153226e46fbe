/*
 * Fetches one promoted app's video over HTTPS into the cache folder, or hands back the copy
 * already there. makeDownloadRequest runs the download on a one-shot background thread and posts
 * the Result to resultHandler. TryToRetrieveFileInCache only checks the cache and posts its answer
 * through the same handler. Both build the path with getCacheFile, so a file written by one is
 * found by the other.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads a promoted app's video into <cacheDir><subFolder><appBundle>.mp4, or takes it from
 * there when it is cached already.
 */
public class VideoDownloader extends Downloader {

    public VideoDownloader(Context _context, Handler _resultHandler, String _url, String _appBundle, String _subFolder) {
        super(_context, _resultHandler, _url, _appBundle, _subFolder);
        // The cache name is filename plus this, so app.a becomes app.a.mp4; the temporary copy
        // uses .tmp instead.
        extension = ".mp4";
    }

    //Makes an asynchronous request: Success with the cached or downloaded file, else Error or TimeOut
    public void makeDownloadRequest(final DownloadCallback<File> callback) {
        executor_download = Executors.newSingleThreadScheduledExecutor();
        executor_download.execute(() -> notifyResult(makeSynchronousDownloadRequest(), callback, resultHandler));
        // shutdown lets the queued task finish but accepts no more, so the thread ends after this
        // one download.
        executor_download.shutdown();
    }

    public void TryToRetrieveFileInCache(final DownloadCallback<File> callback) {
        File file_ = getCacheFile();
        if (file_.exists()) {
            notifyResult(new Result.Success<>(file_), callback, resultHandler);
        } else {
            notifyResult(new Result.Error<>(new FileNotFoundException(file_.getPath())), callback, resultHandler);
        }
    }

    private File getCacheFile() {
        // The sub folder is joined to the cache dir as plain text, so it must begin with a
        // separator to give the tests' path <cacheDir>/square/video/app.a.mp4.
        return new File(context.getCacheDir() + subFolder, filename + extension);
    }

    // The body goes into a temporary file, renamed only once it is whole, so a download cut
    // short never passes for a cached video.
    private Result<File> makeSynchronousDownloadRequest() {
        File file_ = getCacheFile();
        if (file_.exists()) {
            Log.d("VideoStatus", "Already in cache");
            return new Result.Success<>(file_);
        }
        try {
            // If the folder can't be made, opening the output stream fails and the result is
            // Error.
            file_.getParentFile().mkdirs();
            File file_tmp = new File(file_.getParentFile(), filename + ".tmp");
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(chunkTimeout);
            // The clock starts before getInputStream, so connecting counts toward downloadTimeout.
            // It is checked only after each chunk, so a stalled read is ended by chunkTimeout (5
            // s), and a body can run up to one chunk past 60 s.
            long start = System.currentTimeMillis();
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutput_tmp = new FileOutputStream(file_tmp)) {
                byte[] buffer = new byte[8192];
                int bufferLength;
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutput_tmp.write(buffer, 0, bufferLength);
                    if (System.currentTimeMillis() - start > downloadTimeout) {
                        throw new SocketTimeoutException();
                    }
                }
            }
            if (!file_tmp.renameTo(file_)) {
                throw new IOException("could not rename " + file_tmp);
            }
            return new Result.Success<>(file_);
        } catch (SocketTimeoutException e) {
            Log.d("timeout reached", e.toString());
            return new Result.TimeOut<>(e);
        } catch (Exception e) {
            Log.d("download fail", e.toString());
            return new Result.Error<>(e);
        }
    }
}
