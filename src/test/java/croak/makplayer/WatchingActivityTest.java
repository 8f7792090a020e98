/*
 * Checks WatchingActivity with Robolectric's ShadowMediaPlayer behind the BetterVideoPlayer view,
 * and with a Site server on loopback for the watch pages. A file source is played directly. For an
 * http link the page is fetched and its entry link is set as the source. The tests expect a new
 * fetch five seconds later when the page or its entry is missing, and again when the link can't be
 * set. player and plays look inside the view to see what its MediaPlayer is doing.
 */
package croak.makplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import site.Site;

@RunWith(RobolectricTestRunner.class)
public class WatchingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Site site;

    @Before
    public void startSite() throws Exception {
        site = new Site(Collections.singletonList("q"), Collections.emptyList(), null);
        CommonConfig.fix();
        CommonConfig.url_base = site.base();
        // Every source plays for a minute, but for the bad one, which can't be set.
        DataSource bad = source("/bad.mp4");
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, so prepareAsync
        // completes on the next looper idle; the null for /bad.mp4 makes setDataSource throw,
        // which BetterVideoPlayer reports as NOT_READY.
        ShadowMediaPlayer.setMediaInfoProvider(s -> s.equals(bad) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private DataSource source(String path) {
        return DataSource.toDataSource(app, Uri.parse(site.base() + path));
    }

    private static ShadowMediaPlayer player(WatchingActivity activity) {
        // The view's private player field is read by reflection; it is null before a source is set
        // and after release.
        MediaPlayer player = ReflectionHelpers.getField(activity.findViewById(R.id.bvp_v_player), "player");
        return player == null ? null : shadowOf(player);
    }

    private static boolean plays(WatchingActivity activity, DataSource source) {
        ShadowMediaPlayer player = player(activity);
        return player != null && player.getState() == State.STARTED && player.getDataSource().equals(source);
    }

    private WatchingActivity watch(String path) {
        return Robolectric.buildActivity(WatchingActivity.class,
                new Intent(app, WatchingActivity.class).putExtra("path", path)).setup().get();
    }

    @Test
    public void aFilePlaysPausesWithTheScreenAndBackReleasesIt() {
        String file = "file:///sdcard/v.mp4";
        ActivityController<WatchingActivity> controller = Robolectric.buildActivity(WatchingActivity.class,
                new Intent(app, WatchingActivity.class).putExtra("path", "storage").putExtra("storage", file)).setup();
        // Idling delivers onPrepared; STARTED then shows that autoPlay was on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plays(controller.get(), DataSource.toDataSource(app, Uri.parse(file))));
        // The shadow is kept, since after release the view's field is null and player() would no
        // longer find it.
        ShadowMediaPlayer player = player(controller.get());
        controller.pause();
        assertEquals(State.PAUSED, player.getState());
        controller.get().onBackPressed();
        // END is the state that MediaPlayer.release leaves.
        assertEquals(State.END, player.getState());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aPageNotThereYetIsFetchedAgainAfterFiveSecondsAndItsLinkPlays() throws Exception {
        fetchedAgainUntilItsLinkPlays("/w");
    }

    /** Until /w is added, the site answers this with a list page: 200, but no watch entry. */
    @Test
    public void aPageWithoutTheEntryIsFetchedAgainAfterFiveSecondsAndItsLinkPlays() throws Exception {
        fetchedAgainUntilItsLinkPlays("/w?lc=1&si=0");
    }

    private void fetchedAgainUntilItsLinkPlays(String path) throws Exception {
        WatchingActivity activity = watch(site.base() + path);
        // The first answer is a 404 for /w, or a list page for the query form; neither has a watch
        // entry, so no player is made.
        TrendingActivityTest.idleUntil(() -> Ion.getDefault(activity).getPendingRequestCount(activity) == 0);
        assertNull(player(activity));
        site.page("/w", site.base() + "/v.mp4");
        // Moving the looper clock five seconds runs the scheduled fetch, which now finds the page
        // under /w, since the Site looks pages up by path without the query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TrendingActivityTest.idleUntil(() -> plays(activity, source("/v.mp4")));
        assertTrue(plays(activity, source("/v.mp4")));
    }

    @Test
    public void backWhileThePageIsFetchedLeavesNoFetchForLater() throws Exception {
        // A server that takes the request and never answers keeps the fetch pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 picks a free port; the listen backlog takes the connection, but nothing ever
            // reads or answers it.
            watch("http://127.0.0.1:" + silent.getLocalPort() + "/w").onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Duration.ZERO means the main looper has no scheduled task, so no retry remains once
            // the screen is left.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void aLinkThatIsNotReadyFetchesThePageAgain() throws Exception {
        site.page("/w", site.base() + "/bad.mp4");
        WatchingActivity activity = watch(site.base() + "/w");
        TrendingActivityTest.idleUntil(() -> player(activity) != null);
        // The player exists but stays IDLE, since setting /bad.mp4 failed.
        assertEquals(State.IDLE, player(activity).getState());
        site.page("/w", site.base() + "/v.mp4");
        TrendingActivityTest.idleUntil(() -> plays(activity, source("/v.mp4")));
        assertTrue(plays(activity, source("/v.mp4")));
    }
}
