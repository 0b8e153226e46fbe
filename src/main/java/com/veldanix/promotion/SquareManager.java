package com.veldanix.promotion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps a single square promo for the host activity. It fetches the square waterfall, downloads
 * the video for the current waterfall index, shows it in a SquareView, and reports click and
 * impression events.
 */
public class SquareManager {
    private final CustomSquare nextSquareVideo;
    Handler resultHandler = new Handler();
    ExecutorService executorServiceDownloadVideo;
    ExecutorService executorServiceDownloadWaterfallForSquare;
    boolean isWaterfallForSquareLoading = false;
    boolean isSquareLoading = false;
    int waterfallIndex = 0;  // waterfall index number, will move through the json
    int squareDisplayedWaterfallIndex = 0; // keep track of displayed square index


    private CustomSquare currentSquareVideo;
    private Activity activity; //reference to the host activity
    private Waterfall squareWaterfall; //the square waterfall, containing all the square data
    private float x, y, width, height, rotation, childWidth, childHeight;

    private SquareView squareView = null;

    private boolean isShowingSquare;
    public boolean shouldShowSquareWhenActivityRestarted;

    private JSONLoader jsonLoader;
    private VideoDisplayer videoDisplayer;


    public boolean getIsShowingSquare() {
        return isShowingSquare;
    }



    public void setActivity(final Activity _activity){
        activity = _activity;
    }

    //constructor with the host activity
    public SquareManager(final Activity _activity){
        // Each task type has its own single-thread executor, so waterfall fetches and video
        // downloads each run one at a time, in the order they were submitted.
        executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
        executorServiceDownloadWaterfallForSquare = Executors.newSingleThreadScheduledExecutor();
        nextSquareVideo = new CustomSquare();
        currentSquareVideo = new CustomSquare();

        x = 100;
        y = 100;
        width = 100;
        height = 100;
        rotation = 10;
        childWidth = 100;
        childHeight = 100;

        isShowingSquare = false;
        shouldShowSquareWhenActivityRestarted = false;

        activity = _activity;

        if (jsonLoader == null) jsonLoader = new JSONLoader();

        videoDisplayer = new VideoDisplayer("", activity);
    }

    /**
     * FetchSquareAds must have succeeded first, or an error is posted. Every callback is posted to
     * resultHandler. A call made while a load is running returns without ever calling back.
     */
    public void DownloadIfNecessary( DownloadCallback<CustomSquare> callback){
        if (isSquareLoading) return; //If loading, disregard any function call
        // If waterfall does not exist, return error
        if (squareWaterfall == null) {
            Log.d("waterfall", "waterfall does not exist");
            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
            return;
        }

        //if there's nothing in the data
        if(squareWaterfall.getApps().size() == 0){
            Log.d("waterfall", "waterfall is empty");
            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
            return;
        }

        SharedPreferences sharedPreferences = activity.getSharedPreferences("WaterfallPreferences", Activity.MODE_PRIVATE);
        // The index is kept in shared preferences, so rotation continues across launches. The
        // in-memory value is overwritten on every call.
        waterfallIndex = sharedPreferences.getInt("WaterfallSquareIndex", 0);
        //reset if out of waterfall data index
        if(waterfallIndex >= squareWaterfall.getApps().size()) {
            waterfallIndex = 0;
            Log.d("waterfall","reset to first ad");
        }
        // The flag is set only after every early return, so those returns never leave it stuck at
        // true.
        isSquareLoading = true;

        executorServiceDownloadVideo.execute(() ->{
                //  Download or Get cached videos here

                // Set current index number
                Waterfall.AdData app = squareWaterfall.getApps().get(waterfallIndex);
                VideoDownloader videoDownloader =
                        new VideoDownloader(activity, resultHandler, app.getVideoUrl(), app.getAppBundle(), "/square/video/");// create video download instance

                videoDownloader.makeDownloadRequest(result -> {
                    if (result instanceof Result.Success) {
                        Log.d("square waterfall","downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;

                        Log.d("path", file.getPath());

                        // get on success index when file downloaded
                        squareDisplayedWaterfallIndex = waterfallIndex;

                        //next to display index increment
                        waterfallIndex++;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("WaterfallSquareIndex", waterfallIndex);
                        editor.apply();
                        isSquareLoading = false;
                        nextSquareVideo.file = file;

                        // The entry is found again by matching the file name "<bundle>.mp4". If
                        // nothing matches, adData keeps the value from the previous load.
                        for(int i = 0; i < squareWaterfall.getApps().size(); i++){
                            Log.d("CP bundle id",  squareWaterfall.getApps().get(i).getAppBundle());
                            Log.d("CP bundle id",  file.getName());

                            if(file.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4")){
                                Log.d("CP bundle id",  squareWaterfall.getApps().get(i).getAppBundle());
                                nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                break;
                            }
                        }
                        resultHandler.post(() -> callback.onComplete(new Result.Success<>(nextSquareVideo)));
                    }

                    if (result instanceof Result.Error) {
                        // Video download failed to update video to display
                        Log.d("square waterfall", "Download Failed");
                        //next to display index increment
                        waterfallIndex++;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("WaterfallSquareIndex", waterfallIndex);
                        editor.apply();

                        // On failure, a cached copy of the same video is used if one exists. The
                        // caller then gets Success and cannot tell this apart from a fresh
                        // download.
                        videoDownloader.TryToRetrieveFileInCache(cacheResult -> {
                            if (cacheResult instanceof Result.Success) {
                                File cachedFile = ((Result.Success<File>) cacheResult).data;

                                for(int i = 0; i < squareWaterfall.getApps().size(); i++){
                                    Log.d("CP bundle id",  squareWaterfall.getApps().get(i).getAppBundle());
                                    Log.d("CP bundle id",  cachedFile.getName());

                                    if(cachedFile.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4")){
                                        Log.d("CP bundle id",  squareWaterfall.getApps().get(i).getAppBundle());
                                        nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                        break;
                                    }
                                }

                                nextSquareVideo.file = cachedFile;
                                isSquareLoading = false;
                                Log.d("path", nextSquareVideo.file.getPath());
                                resultHandler.post(() -> callback.onComplete(new Result.Success<>(nextSquareVideo)));
                            }
                            if (cacheResult instanceof Result.Error) {
                                isSquareLoading = false;
                                resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                            }
                        });
                    }

                    // A timeout is handled the same way as a download error.
                    if (result instanceof Result.TimeOut) {
                        // Video download failed to update video to display
                        Log.d("square waterfall", "Download timed out");
                        //next to display index increment
                        waterfallIndex++;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("WaterfallSquareIndex", waterfallIndex);
                        editor.apply();

                        // Check if video for current Index already in cache
                        videoDownloader.TryToRetrieveFileInCache(cacheResult -> {
                            if (cacheResult instanceof Result.Success) {
                                File cachedFile = ((Result.Success<File>) cacheResult).data;
                                for(int i = 0; i < squareWaterfall.getApps().size(); i++){
                                    Log.d("CP bundle id",  squareWaterfall.getApps().get(i).getAppBundle());
                                    Log.d("CP bundle id",  cachedFile.getName());
                                    if(cachedFile.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4")){
                                        Log.d("CP bundle id",  squareWaterfall.getApps().get(i).getAppBundle());
                                        nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                        break;
                                    }
                                }
                                nextSquareVideo.file = cachedFile;
                                isSquareLoading = false;

                                Log.d("path", nextSquareVideo.file.getPath());
                                resultHandler.post(() -> callback.onComplete(new Result.Success<>(nextSquareVideo)));
                            }

                            if (cacheResult instanceof Result.Error) {
                                isSquareLoading = false;
                                resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                            }
                        });

                    }
                });
        });
    }

    // DOWNLOAD THE WATERFALL JSON
    public void FetchSquareAds(final DownloadCallback<Waterfall> callback){
        // A second call while a fetch is running is dropped without a callback.
        if (isWaterfallForSquareLoading) return;

        isWaterfallForSquareLoading = true;
        executorServiceDownloadWaterfallForSquare.execute(() -> {
                    //fetch square ads here
                    WaterfallDownloader waterfallDownloader_Square = new WaterfallDownloader(
                            activity,
                            resultHandler,
                            "https://api.promo-service.example/CrossPromo/GetWaterfall?os=android&waterfallType=square&deviceType=phone&bundleId=" + activity.getPackageName(),
                            "squareWaterfall",
                            squareWaterfall,
                            "/square/waterfall/"
                    );

                    // All three outcomes clear the flag before posting. squareWaterfall is
                    // replaced only on success, so the earlier waterfall stays usable after a
                    // failure.
                    waterfallDownloader_Square.makeWaterfallRequest(result -> {
                        //if successful
                        if (result instanceof Result.Success) {
                            Log.d("downloaded", "waterfall square downloaded or already in cache");
                            //set squareWaterfall to the downloaded waterfall
                            squareWaterfall = ((Result.Success<Waterfall>) result).data;
                            isWaterfallForSquareLoading = false; // release lock here
                            resultHandler.post(() -> callback.onComplete(result));

                        }
                        //if failed
                        if (result instanceof Result.Error) {
                            Log.d("Fail", "waterfall square Download Failed");
                            isWaterfallForSquareLoading = false; // release lock here
                            resultHandler.post(() -> callback.onComplete(result));

                        }

                        //timed out
                        if (result instanceof Result.TimeOut) {
                            Log.d("TimeOut", "waterfall square Download failed");
                            isWaterfallForSquareLoading = false; // release lock here
                            resultHandler.post(() -> callback.onComplete(result));

                        }
                    });
                    // This logs when the request has been queued, because makeWaterfallRequest
                    // returns before the download finishes.
                    Log.d("finished", " executorServiceDownloadWaterfallForSquare finished");

                }
        );
    }

    /**
     * Passes the place, size and rotation given to the last ShowSquare. Before any show they are
     * 100, 100, 100x100 at 10 degrees.
     */
    public void ShowSquare(final EventResultCallback eventCallback) {
        ShowSquare(x, y, width, height, rotation, eventCallback);
    }

    public void ShowSquare(float _x, float _y, float _width, float _height, float _rotation,
                           final EventResultCallback eventCallback) {
        // Each of these guards returns without calling eventCallback. Only HideSquare clears the
        // squareView set below, so a square still starting counts as shown.
        if (squareView != null) {
            Log.d("CP Square", "already showing square");
            return;
        }

        if (nextSquareVideo.file == null) {
            Log.d("CP Square", "square video is null");
            return;
        }

        if (!nextSquareVideo.file.exists()) {
            Log.d("CP Square", "Video does not exist");
            return;
        }

        //bounding box of the rotated square
        double radians = _rotation * (Math.PI / 180);
        float sin = (float) Math.abs(Math.sin(radians));
        float cos = (float) Math.abs(Math.cos(radians));
        float newWidth = _width * cos + _height * sin;
        float newHeight = _width * sin + _height * cos;
        float x = _x - (newWidth - _width) / 2;
        float y = _y - (newHeight - _height) / 2;

        Log.d("CP Square", "WIDHT + HEIGHT COS: " + (float) Math.cos(radians));
        Log.d("CP Square", "WIDHT + HEIGHT : SIN " + (float) Math.sin(radians));
        Log.d("CP Square", "WIDHT + HEIGHT : " + _width + " " + _height);
        Log.d("CP Square", "WIDHT + HEIGHT rotation : " + _rotation + " " + newHeight + " " + newHeight);


        // The view gets the bounding box as its own size and the unrotated size as the child size.
        squareView = new SquareView(activity, x, y,
                newWidth, newHeight, _rotation, _width, _height);

        this.x = _x;
        this.y = _y;
        width = _width;
        height = _height;
        rotation = _rotation;
        childWidth = _width;
        childHeight = _height;

        squareView.VideoSurfaceAndImageViewSetup();

        //simple callback for clicking on the square
        squareView.GetVideoView().setOnClickListener(v -> sendEvent(eventCallback, EventType.ClickSquare));

        // set surface texture listener for video [refer to onSurfaceTextureAvailable]
        //when rendering of surface texture available
        squareView.GetVideoView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // the ad that this square plays: its events name it, whatever is downloaded next
                final CustomSquare shownSquareVideo = new CustomSquare();
                shownSquareVideo.file = nextSquareVideo.file;
                shownSquareVideo.adData = nextSquareVideo.adData;
                //initialize video displayer
                videoDisplayer = new VideoDisplayer(nextSquareVideo.file.getAbsolutePath(), activity);

                //set up media player first (setUpScreenRatio => true)
                try {
                    // An IOException here is only logged, and setup carries on with the same
                    // displayer.
                    videoDisplayer.SetupMediaPlayer(true);
                } catch (IOException e) {
                    Log.d("CP Square", "Video failed to setup");
                    e.printStackTrace();
                }
                videoDisplayer.SquareSetup(new Surface(surface));

                Log.d("CP square", "Preparing video");
                // this sets up and couple of functions so media player can start
                videoDisplayer.PrepareAndStartMediaPlayer(mp -> {
                    //delay the start to make sure video is prepared before start
                    squareView.postDelayed(() -> {
                        currentSquareVideo = shownSquareVideo;

                        // HideSquare sets squareView to null. This check stops playback from
                        // starting for a square that has already been hidden.
                        if(squareView == null) {
                            // square was hidden in the meantime
                            return;
                        }

                        // display the video, then set the square position and send event back to unity
                        mp.start();
                        // blocks the calling thread briefly before positioning the square
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // squareView is checked again because it can be cleared during the sleep.
                        if(squareView!= null) {
                            squareView.SetSquarePosition(0, 0, 0);
                            // isShowingSquare becomes true only here, after playback starts.
                            isShowingSquare = true;
                            Log.d("CP square", "Displaying video");
                            sendEvent(eventCallback, EventType.ImpressionSquare);
                        }
                     }, 40
                    );
                });
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture; the player, and
                // the Surface on it, are released before the square is taken off.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Builds the event JSON and passes it to the callback. With a null callback nothing is sent.
     */
    private void sendEvent(final EventResultCallback eventCallback, EventType _event) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The timestamp is in UTC with no zone suffix.
        String timestamp = dateFormat.format(new Date());

        String bundleId = activity.getPackageName();

        Log.d("CP android", "sendEvent: Square");
        Log.d("CP android", "onEventResultCallback is null : " + Boolean.toString(eventCallback == null));
        if (eventCallback != null) {
            String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // currentSquareVideo.adData must be non-null here. It is set only when the video file
            // name matched a waterfall entry.
            eventCallback.OnResult(jsonLoader.getJsonFromEvent(
                    new EventResultCallback.NativeData(
                            _event.toString(),
                            android_id,
                            bundleId,
                            currentSquareVideo.adData.getAppBundle(),
                            currentSquareVideo.adData.getVideoUrl(),
                            timestamp,
                            currentSquareVideo.adData.getAppBundle(),
                            "Square", // ad placement type
                            currentSquareVideo.adData.getWaterfallName())));
            Log.d("CP android", "sendEvent: Square");
        }
    }

    /**
     * Takes off the square, shown or still starting; a square that is still starting never plays.
     */
    public void HideSquare() {
        if (squareView != null) {
            Log.d("CP Square", "mediaPlayer is released");
            if(videoDisplayer != null){
                videoDisplayer.ReleaseMediaPlayer();
                videoDisplayer = null;
            }

            squareView.HideSquare();
            squareView = null;

            isShowingSquare = false;

        }
    }

    /**
     * onLoadCallback is called only on success. Errors and timeouts are only logged, so the caller
     * is never told about them.
     */
    public void RequestSquare(final SimpleCallback onLoadCallback) {

        //call DownloadIfNecessary to download videos from waterfall
        DownloadIfNecessary(result -> {
            // On success, set the next video and notify the caller
            if (result instanceof Result.Success) { //ie if download was successful, or if video already cached
                Log.d("Square", "waterfall square downloaded or already in cache");
                // Set downloaded square video as next video
                try {
                    // SetSquareVideo only logs a missing file, so onLoadCallback still runs in
                    // that case.
                    SetSquareVideo(((Result.Success<CustomSquare>) result).data.file); // Set video to nextVideo
                    onLoadCallback.OnCallback(); // notify that the square is loaded
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (result instanceof Result.Error) {
                Log.d("Square", "waterfall square Download Failed");
            }

            if (result instanceof Result.TimeOut) {
                Log.d("Square", "waterfall square Download failed");
            }
        });
    }

    private void SetSquareVideo(File _squareVideo) throws IOException {
        //call video file with exist method
        if (_squareVideo.exists()) {
            nextSquareVideo.file = _squareVideo;
        }
        else {
            Log.e("CP Square", "Square does not exist");
        }
    }

    private void ReleaseVideoDisplayer(){
        if(videoDisplayer != null) videoDisplayer.ReleaseMediaPlayer();
    }

    public void onStop(){
        ReleaseVideoDisplayer();
        // The flag is read before HideSquare clears squareView. Reversing these lines would always
        // store false. squareView is set for a square shown or still starting, so both come back.
        shouldShowSquareWhenActivityRestarted = squareView != null;
        HideSquare();
    }

    public void onStart() {
        if (shouldShowSquareWhenActivityRestarted) {
            // Shows the square again with the stored geometry. Its events, clicks included, go
            // only to a log.
            ShowSquare(result -> Log.d("CP Square", "Square is shown"));
        }
    }
}
