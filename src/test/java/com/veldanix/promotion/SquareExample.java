/*
 * Walks through the plug-in as a game would: fetch the waterfall, request a video, show the
 * square, click, hide, then show again across a stop and start of the activity, printing each
 * outcome. Every plug-in call answers asynchronously, so each step waits in await, which turns the
 * Robolectric main looper until the answer has arrived. play does the device's share for a square:
 * it makes the media player report a 1000 ms video and hands the TextureView a surface, after
 * which the manager reports that it is showing.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.ViewGroup;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import promoservice.PromoServiceStub;

/**
 * The start: this example does the Unity game's part, with Robolectric as the Android host, against
 * the promo service stand-in of stubs/ serving the videos of the folder -Dpromo.ads (stubs/ads by
 * default). Run: mvn -q test -Dtest=SquareExample -Dpromo.ads=stubs/ads
 */
@RunWith(RobolectricTestRunner.class)
public class SquareExample {

    @Test
    public void run() throws Exception {
        // The served folder comes from -Dpromo.ads, else stubs/ads. The finally block stops the
        // server so that port 443 is freed even when a step fails.
        PromoServiceStub promoService = new PromoServiceStub(new File(System.getProperty("promo.ads", "stubs/ads")));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SquareManager squareManager = new SquareManager(activity);
            EventResultCallback printEvent = json -> System.out.println("event: " + json);

            AtomicReference<Result<Waterfall>> fetched = new AtomicReference<>();
            squareManager.FetchSquareAds(fetched::set);
            await(() -> fetched.get() != null);
            System.out.println("FetchSquareAds: " + fetched.get().getClass().getSimpleName());
            if (fetched.get() instanceof Result.Success) {
                for (Waterfall.AdData app : ((Result.Success<Waterfall>) fetched.get()).data.getApps()) {
                    System.out.println("  " + app.getWaterfallName() + ": " + app.getAppBundle() + " " + app.getVideoUrl());
                }
            }

            request(squareManager, activity);
            // The tests read these as 200, 300, 100 x 100 and 30 degrees, which put the square's
            // box at 181.7, 281.7, 136 x 136.
            squareManager.ShowSquare(200, 300, 100, 100, 30, printEvent);
            SquareView square = play(squareManager, activity);
            System.out.println("click on the square:");
            // The click goes to the video view, and the ClickSquare event it raises is printed
            // through printEvent.
            square.GetVideoView().performClick();
            squareManager.HideSquare();
            System.out.println("HideSquare: on the activity " + (square.getParent() != null) + ", showing " + squareManager.getIsShowingSquare());

            // Each showing here follows its own RequestSquare.
            request(squareManager, activity);
            squareManager.ShowSquare(printEvent);
            play(squareManager, activity);
            // onStop takes the square off the activity. onStart puts a SquareView back, so the
            // next play finds it and gives it a surface again.
            squareManager.onStop();
            System.out.println("onStop: showing " + squareManager.getIsShowingSquare());
            squareManager.onStart();
            play(squareManager, activity);
        } finally {
            promoService.stop();
        }
    }

    static void request(SquareManager squareManager, Activity activity) {
        boolean[] loaded = {false};
        squareManager.RequestSquare(() -> loaded[0] = true);
        await(() -> loaded[0]);
        // list gives null when the folder doesn't exist, and that prints as null.
        String[] videos = new File(activity.getCacheDir(), "square/video").list();
        System.out.println("RequestSquare: loaded; videos in the cache " + Arrays.toString(videos));
    }

    // The device's part: the decoder knows the video, and the compositor gives the square its surface.
    static SquareView play(SquareManager squareManager, Activity activity) {
        // Every data source reports a 1000 ms video with no preparation delay, so prepareAsync
        // completes on the next looper turn.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SquareView square = square(activity);
        square.GetVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        await(squareManager::getIsShowingSquare);
        System.out.printf("ShowSquare: at %.1f, %.1f, %d x %d, video %d x %d turned %.1f degrees, showing %b%n",
                square.getX(), square.getY(), square.getLayoutParams().width, square.getLayoutParams().height,
                square.GetVideoView().getLayoutParams().width, square.GetVideoView().getLayoutParams().height,
                square.GetVideoView().getRotation(), squareManager.getIsShowingSquare());
        return square;
    }

    //the newest square on the activity, or null
    static SquareView square(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        SquareView square = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            // The loop keeps overwriting, so the last SquareView in child order wins.
            if (content.getChildAt(i) instanceof SquareView) square = (SquareView) content.getChildAt(i);
        }
        return square;
    }

    // Runs the main looper, where the plug-in's callbacks arrive, until done, for 10 seconds at most.
    static void await(BooleanSupplier done) {
        // assertTrue fails the test once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves Robolectric's clock on by 10 ms and runs the tasks posted to the main
            // looper, which delivers handler posts. The real sleep gives background download
            // threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
