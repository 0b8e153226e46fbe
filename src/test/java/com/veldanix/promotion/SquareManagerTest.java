/*
 * Checks SquareManager end to end against a local HTTPS server that serves three videos, app.a,
 * app.b and app.c, each holding its own name as bytes. setUp writes those files, starts the server
 * on them and records each MediaPlayer's shadow in creation order, so players.get(0) is the first
 * player made. events collects every JSON event passed to the callback. The helpers fetch,
 * download and show wrap the asynchronous calls with SquareExample's await and return what the
 * callback got.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.SquareExample.await;
import static com.veldanix.promotion.SquareExample.play;
import static com.veldanix.promotion.SquareExample.request;
import static com.veldanix.promotion.SquareExample.square;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import promoservice.PromoServiceStub;

@RunWith(RobolectricTestRunner.class)
public class SquareManagerTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();
    private PromoServiceStub promoService;
    private Activity activity;
    private SquareManager squareManager;
    /**
     * Events arrive in order: tests read the first as the impression and the last as the click.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The contents are the bundle names, so a downloaded file can be checked byte for byte
        // against its app.
        for (String app : new String[] {"app.a", "app.b", "app.c"}) {
            Files.write(ads.newFile(app + ".mp4").toPath(), app.getBytes(StandardCharsets.UTF_8));
        }
        promoService = new PromoServiceStub(ads.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        squareManager = new SquareManager(activity);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Frees port 443 for the next test's server.
        promoService.stop();
    }

    @Test
    public void fetchSquareAdsGivesTheServicesWaterfallAndCachesIt() {
        List<Waterfall.AdData> apps = ((Result.Success<Waterfall>) fetch(squareManager)).data.getApps();
        assertEquals(3, apps.size());
        // Index 1 is app.b because the server lists the videos in name order. The name
        // squareWaterfall is the requested waterfallType plus Waterfall.
        assertEquals("app.b", apps.get(1).getAppBundle());
        assertEquals("https://api.promo-service.example/CrossPromo/Video/app.b.mp4", apps.get(1).getVideoUrl());
        assertEquals("squareWaterfall", apps.get(1).getWaterfallName());
        // This cached copy is what a later fetch without a network falls back on.
        assertTrue(new File(activity.getCacheDir(), "square/waterfall/squareWaterfall.json").exists());
    }

    @Test
    public void downloadIfNecessaryRotatesThroughTheWaterfallAcrossLaunches() throws Exception {
        fetch(squareManager);
        // Each DownloadIfNecessary moves to the next app: first app.a, then app.b.
        CustomSquare first = downloaded(squareManager);
        assertEquals("app.a", first.adData.getAppBundle());
        assertEquals(new File(activity.getCacheDir(), "square/video/app.a.mp4"), first.file);
        assertArrayEquals("app.a".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(first.file.toPath()));
        assertEquals("app.b", downloaded(squareManager).adData.getAppBundle());

        // A new manager on the same activity goes on with app.c, so the turn in the waterfall
        // outlives the SquareManager object.
        SquareManager relaunched = new SquareManager(activity);
        fetch(relaunched);
        assertEquals("app.c", downloaded(relaunched).adData.getAppBundle());
    }

    @Test
    public void requestSquareCallsBackOnceTheVideoIsThere() {
        fetch(squareManager);
        File video = new File(activity.getCacheDir(), "square/video/app.a.mp4");
        List<Boolean> videoThereAtEachCall = new ArrayList<>();
        // Each call records whether the video exists at that moment.
        squareManager.RequestSquare(() -> videoThereAtEachCall.add(video.exists()));
        await(() -> !videoThereAtEachCall.isEmpty());
        // idle() after the first call lets any extra callback run, so a list of exactly [true]
        // shows one call, made after the file was written.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), videoThereAtEachCall);
    }

    @Test
    public void showSquarePlaysTheSquareAtItsPlaceAndReportsTheImpression() throws Exception {
        SquareView square = show();
        assertSquareAt200x300Turned30(square);
        assertEquals(1f, square.getAlpha(), 0);
        // STARTED shows the prepared listener started playback.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        JSONObject impression = new JSONObject(events.get(0));
        assertEquals("ImpressionSquare", impression.getString("eventType"));
        assertEquals(activity.getPackageName(), impression.getString("bundleId"));
        assertEquals("app.a", impression.getString("appBundle"));
        assertEquals("https://api.promo-service.example/CrossPromo/Video/app.a.mp4", impression.getString("videoUrl"));
        assertEquals("Square", impression.getString("placementType"));
        assertEquals("squareWaterfall", impression.getString("waterfallName"));
    }

    @Test
    public void clickNamesTheAdOnScreenAfterTheNextIsRequested() throws Exception {
        SquareView square = show();
        // A next video is loaded while app.a is still on screen.
        request(squareManager, activity);
        // The click still names app.a, so clicks report the ad being shown, not the latest
        // download.
        square.GetVideoView().performClick();
        JSONObject click = new JSONObject(events.get(events.size() - 1));
        assertEquals("ClickSquare", click.getString("eventType"));
        assertEquals("app.a", click.getString("appBundle"));
        assertEquals("https://api.promo-service.example/CrossPromo/Video/app.a.mp4", click.getString("videoUrl"));
    }

    @Test
    public void hideSquareTakesItOffAndReleasesThePlayer() {
        SquareView square = show();
        squareManager.HideSquare();
        assertNull(square.getParent());
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertFalse(squareManager.getIsShowingSquare());
    }

    @Test
    public void aSquareShownAtStopComesBackUnchangedAtStart() {
        show();
        squareManager.onStop();
        // onStop takes the square off the activity; onStart brings it back with the same place,
        // size and turn.
        assertNull(square(activity));
        squareManager.onStart();
        assertSquareAt200x300Turned30(play(squareManager, activity));
    }

    @Test
    public void aSquareStillStartingIsHiddenAndAtStopComesBackAtStart() {
        fetch(squareManager);
        request(squareManager, activity);
        squareManager.ShowSquare(200, 300, 100, 100, 30, events::add);
        // Hiding before any surface arrives still removes the square.
        squareManager.HideSquare();
        assertNull(square(activity));
        squareManager.ShowSquare(200, 300, 100, 100, 30, events::add);
        // A square still waiting for its surface at onStop is restored at onStart and plays once
        // play gives it one.
        squareManager.onStop();
        assertNull(square(activity));
        squareManager.onStart();
        assertSquareAt200x300Turned30(play(squareManager, activity));
    }

    @Test
    public void downloadFailsBeforeAnyWaterfallAndOnAnEmptyOne() {
        // Before any fetch there is no waterfall, so the download is Error.
        assertTrue(download(squareManager) instanceof Result.Error);
        for (File video : ads.getRoot().listFiles()) {
            assertTrue(video.delete());
        }
        fetch(squareManager);
        // With every video deleted, the server sends an empty apps list, and the download is again
        // Error.
        assertTrue(download(squareManager) instanceof Result.Error);
    }

    @Test
    public void failedWaterfallDownloadFallsBackToTheCacheElseFails() {
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // With no active network and nothing cached, the fetch is Error.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertTrue(fetch(squareManager) instanceof Result.Error);
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        fetch(squareManager);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // After one good fetch, a fetch without a network still gives the 3 cached apps.
        assertEquals(3, ((Result.Success<Waterfall>) fetch(squareManager)).data.getApps().size());
    }

    @Test
    public void aFailedWaterfallDownloadLeavesNoThreadRunning() {
        // Stopping the server makes every later fetch fail.
        promoService.stop();
        fetch(squareManager);
        // Threads left by the first failed fetch are in this snapshot, so only threads new to the
        // second fetch are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertTrue(fetch(squareManager) instanceof Result.Error);
        // Executors' default thread factory names threads pool-N-thread-M, so this passes once
        // every new pool thread has ended.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .allMatch(thread -> before.contains(thread) || !thread.getName().startsWith("pool-")));
    }

    @Test
    public void unservedVideoFailsAndTheRotationMovesPastItAndWraps() {
        fetch(squareManager);
        // With app.b.mp4 gone, the server answers 404 for that video.
        assertTrue(new File(ads.getRoot(), "app.b.mp4").delete());
        assertEquals("app.a", downloaded(squareManager).adData.getAppBundle());
        // app.b's turn gives Error, and the next call moves past it to app.c, then wraps round to
        // app.a.
        assertTrue(download(squareManager) instanceof Result.Error);
        assertEquals("app.c", downloaded(squareManager).adData.getAppBundle());
        assertEquals("app.a", downloaded(squareManager).adData.getAppBundle());
    }

    @Test
    public void showSquareBeforeAVideoShowsNothing() {
        // With no waterfall fetched and no video requested, ShowSquare adds no view and showing
        // stays false.
        squareManager.ShowSquare(200, 300, 100, 100, 30, events::add);
        assertNull(square(activity));
        assertFalse(squareManager.getIsShowingSquare());
    }

    /**
     * Returns whichever Result arrives. Callers that cast it to Success fail with
     * ClassCastException on any other outcome.
     */
    private static Result<Waterfall> fetch(SquareManager manager) {
        AtomicReference<Result<Waterfall>> result = new AtomicReference<>();
        manager.FetchSquareAds(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    private static Result<CustomSquare> download(SquareManager manager) {
        AtomicReference<Result<CustomSquare>> result = new AtomicReference<>();
        manager.DownloadIfNecessary(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    private static CustomSquare downloaded(SquareManager manager) {
        return ((Result.Success<CustomSquare>) download(manager)).data;
    }

    private SquareView show() {
        fetch(squareManager);
        request(squareManager, activity);
        squareManager.ShowSquare(200, 300, 100, 100, 30, events::add);
        return play(squareManager, activity);
    }

    // a 100 x 100 video turned 30 degrees fills a box of 136.6 x 136.6, centred on the given square
    private static void assertSquareAt200x300Turned30(SquareView square) {
        // The box side is 100 * (cos 30 + sin 30) = 136.6, cut to 136 by the int layout size. x =
        // 200 - (136.6 - 100) / 2 = 181.7, and likewise y = 300 - 18.3 = 281.7.
        assertEquals(181.7, square.getX(), 0.1);
        assertEquals(281.7, square.getY(), 0.1);
        assertEquals(136, square.getLayoutParams().width);
        assertEquals(136, square.getLayoutParams().height);
        assertEquals(100, square.GetVideoView().getLayoutParams().width);
        assertEquals(30, square.GetVideoView().getRotation(), 0);
    }
}
