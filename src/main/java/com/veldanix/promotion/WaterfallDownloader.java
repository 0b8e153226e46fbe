package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the waterfall JSON into a cache subfolder and falls back to the last cached file when
 * the download fails.
 */
public class WaterfallDownloader extends Downloader {

    Waterfall waterfall;

    public WaterfallDownloader(Context _context, Handler _resultHandler, String _url, String _filename, Waterfall _waterfall, String _subFolder){
        super(_context, _resultHandler, _url, _filename, _subFolder);
        extension = ".json";
        waterfall = _waterfall;
    }

    //Makes an asynchronous request
    public void makeWaterfallRequest(final DownloadCallback<Waterfall> callback) {
        //init executor
        //executor is the interface for an object that can run supplied tasks
        //using newSingleThreadScheduledExecutor() means that only one thread can run the supplied tasks
        executor_download = Executors.newSingleThreadScheduledExecutor();
        //execute on executor_download
        executor_download.execute(
                () -> {
                    try {
                        //get Result type
                        //returns a Result object holding the processed data
                        Result<Waterfall> result = makeSynchronousDownloadWaterfallRequest(context.getCacheDir().toString() + subFolder, filename);

                        //onSuccess, notify that Result was received
                        notifyResult(result, callback, resultHandler);
                    } catch (Exception e) {
                        // Any exception becomes an Error delivered through notifyResult, so the
                        // callback always fires.
                        notifyResult(new Result.Error<>(e), callback, resultHandler);
                    }
                });
        // the worker thread ends once the request is done
        executor_download.shutdown();
    }

    /**
     * Returns Success with a fresh or cached waterfall. It returns TimeOut only when the 5-second
     * wait runs out and nothing is cached, and Error otherwise.
     */
    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest(String _path, String _filename) throws InterruptedException{
        try {
            if (!isNetworkAvailable()) {
                // This exception is not a SocketTimeoutException, so it lands in the generic
                // catch. With no network and no cache the result is Error, not TimeOut.
                throw new TimeoutException();
            }
            Log.d("URL", "url: " + url);
            File file_ = new File(_path, _filename + extension);
            // The folder must exist before Task writes its temporary file into it.
            if (!file_.getParentFile().exists()) {
                file_.getParentFile().mkdirs();
            }
            ExecutorService service = Executors.newSingleThreadScheduledExecutor();
            Future<Waterfall> future = service.submit(new Task(url, _path, context));
            // the worker thread ends after the task, whether it returns or throws
            service.shutdown();
            try {
                System.out.println("Started..");
                // This is a hard 5-second cap on the whole request, separate from the connect and
                // read timeouts. When a task throws, the ExecutionException goes to the generic
                // catch.
                Waterfall result = future.get(5, TimeUnit.SECONDS);
                System.out.println("Finished!");
                service.shutdownNow();
                return new Result.Success<>(result);
            } catch (TimeoutException e1) {
                // cancel(true) interrupts the worker thread.
                future.cancel(true);
                System.out.println("Terminated!");
                service.shutdownNow();
                throw new SocketTimeoutException();
            }
        } catch (SocketTimeoutException e) {
            //check cache, return last load if fail
            File file_ = new File(_path, _filename + extension);
            if (file_.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(file_);
                return new Result.Success<>(waterfall);
            }
            //if cache fail return timeout error
            Log.d("timeout reached", e.toString());
            return new Result.TimeOut<>(e);
        } catch (Exception e) {
            Log.d("download fail", e.toString());
            //check cache, return last load if fail
            File file_ = new File(_path, _filename + extension);
            if (file_.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(file_);
                return new Result.Success<>(waterfall);
            }
            return new Result.Error<>(e);
        }
    }

    /**
     * Fetches the URL, streams the body into waterfall.tmp, parses it, and renames it to the cache
     * name. The rename comes only after the whole stream is read, so a download cut short leaves
     * the previous cached file in place.
     */
    class Task implements Callable<Waterfall>{
        String _url = "";
        String _path = "";
        Context _context;

        public Task(String url, String path, Context context){
            _url = url;
            _path = path;
            _context = context;
        }
        @Override
        public Waterfall call() throws Exception{
            //openconnection
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(_url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(connectTimeout);
            long start = System.currentTimeMillis();
            long finish = 0;
            Log.d("call time before", "before " + _url + " " + Long.toString(start));
            urlConnection.connect();
            finish = System.currentTimeMillis();
            Log.d("call time after", "after " + _url + " " + Long.toString(finish - start));
            Log.d("response code", Integer.toString(urlConnection.getResponseCode()));

            //create temporary file
            File file_tmp = new File(_context.getCacheDir() + subFolder, "waterfall.tmp");
            FileOutputStream fileOutput_tmp = new FileOutputStream(file_tmp);
            InputStream inputStream = null;

            //timeout variables
            long lastChunkTime = System.currentTimeMillis();
            long currentChunkTime = 0;
            // Every way out, a read error, the timeout's throw and the cached return included,
            // closes the temporary file, the response stream and the connection.
            try {
                inputStream = urlConnection.getInputStream();
                currentChunkTime = System.currentTimeMillis();

                // The read timeout is set only after getInputStream, so it covers reading the chunks,
                // not waiting for the response.
                urlConnection.setReadTimeout(chunkTimeout);

                //Buffer
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                //loop
                lastChunkTime = System.currentTimeMillis();
                // The loop also ends if read returns 0, not only at end of stream (-1).
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    //write temporary file
                    fileOutput_tmp.write(buffer, 0, bufferLength);

                    //before I throw, does the file exist?
                    if((currentChunkTime - lastChunkTime) > downloadTimeout){
                        File file_existence = new File(_path, filename + extension);
                        //check cache, return last load if fail DO NOT throw
                        if (file_existence.exists()) {
                            Log.d("WaterfallStatus", "Already in cache");
                            waterfall = ContentToWaterfall(file_existence);
                            return waterfall;
                        }
                        //no cached file, let the caller handle the timeout
                        throw new SocketTimeoutException();
                    }
                    currentChunkTime = System.currentTimeMillis();
                }
            } finally {
                fileOutput_tmp.close();
                if (inputStream != null) inputStream.close();
                urlConnection.disconnect();
            }

            waterfall = ContentToWaterfall(file_tmp);
            //rename to processed name
            file_tmp.renameTo(new File(_path, filename + extension));
            return waterfall;
        }
    }

    //helper function to put json format in string waterfall obj
    private Waterfall ContentToWaterfall(File _file){
        //WATERFALL
        StringBuilder contentBuilder = new StringBuilder();

        // Lines are joined again with "\n". After an IOException, the partial or empty text still
        // goes to the parser.
        try (BufferedReader br = new BufferedReader(new FileReader(_file.getPath())))
        {
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null)
            {
                contentBuilder.append(sCurrentLine).append("\n");
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }

        String json = contentBuilder.toString();

        //parse the string into a Waterfall
        WaterfallParser waterfallParser = new WaterfallParser(json);
        return waterfallParser.parseJson();
    }

}
