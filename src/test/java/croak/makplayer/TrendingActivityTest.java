/*
 * Checks TrendingActivity against a Site server on loopback that serves 45 local and 13 world
 * queries, ten to a page; the screen builds and colours their rows and hands a tapped one back as
 * a query. Each test gets a fresh Site in startSite, stopped in stopSite, with
 * CommonConfig.url_base pointed at it. start builds the screen as MainActivity's intent does and
 * waits with idleUntil, which MainActivityTest and WatchingActivityTest also use, until the rows
 * and Ion's requests settle.
 */
package croak.makplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.Site;

@RunWith(RobolectricTestRunner.class)
public class TrendingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> local = new ArrayList<>(), world = new ArrayList<>();
    private Site site;

    @Before
    public void startSite() throws Exception {
        for (int i = 0; i < 45; i++) {
            local.add("local " + i);
        }
        for (int i = 0; i < 13; i++) {
            // Site escapes the title at index 11 to &amp;, so the row titles and the handed-back
            // query must both show the plain ampersand.
            world.add(i == 11 ? "rock & roll" : "world " + i);
        }
        serve(null);
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private void serve(String cookie) throws Exception {
        site = new Site(local, world, cookie);
        // url_base is assigned after fix so that the Site address, with its free port, is the
        // value left for the screens.
        CommonConfig.fix();
        CommonConfig.url_base = site.base();
    }

    /** Ion answers on the main looper, so it is idled until done holds, for five seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds; the sleep lets Ion's threads answer and idle
        // runs the callbacks they post. On timeout it returns quietly and the caller's assertions
        // report the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen as MainActivity does, and waits until its page requests are answered. */
    private TrendingActivity start(boolean isLocal, int rows) throws InterruptedException {
        TrendingActivity activity = Robolectric.buildActivity(TrendingActivity.class,
                new Intent(app, TrendingActivity.class).putExtra("local", isLocal)).setup().get();
        // Requiring no pending requests as well as enough rows keeps a later page from arriving
        // after the count is asserted; with rows 0 only the requests are waited for.
        idleUntil(() -> rows(activity).getChildCount() >= rows && Ion.getDefault(activity).getPendingRequestCount(activity) == 0);
        return activity;
    }

    private static LinearLayout rows(Activity activity) {
        return activity.findViewById(R.id.ll_trendings);
    }

    private static int header(Activity activity) {
        // getCreatedFromResId tells which drawable resource the header image was set from.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_trendings)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void noNetworkShowsTheSadImageAndAsksNothing() throws Exception {
        // A null active network makes the ConnectivityManager report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TrendingActivity activity = start(true, 0);
        assertEquals(R.drawable.png_sad, header(activity));
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Ion.getDefault(activity).getPendingRequestCount(activity));
    }

    @Test
    public void worldRowsComeInOrderPageByPageAndATapHandsTheQueryBack() throws Exception {
        // Thirteen world entries come as two pages: si=0 with ten rows and si=10 with three.
        TrendingActivity activity = start(false, 13);
        assertEquals(R.drawable.png_world2, header(activity));
        assertEquals(13, rows(activity).getChildCount());
        for (int i = 0; i < 13; i++) {
            TextView title = rows(activity).getChildAt(i).findViewById(R.id.tv_trendings_item_title);
            assertEquals(world.get(i), title.getText().toString());
            // Even rows are expected light grey and odd ones white, e.g. row 0 is #F2F2F2 and row
            // 1 is white.
            int grey = i % 2 == 0 ? Color.parseColor("#F2F2F2") : Color.WHITE;
            assertEquals(grey, ((ColorDrawable) rows(activity).getChildAt(i).getBackground()).getColor());
        }
        rows(activity).getChildAt(11).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("rock & roll", shadowOf(activity).getResultIntent().getStringExtra("query"));
    }

    @Test
    public void localRowsStopAfterFourPagesAndTitleAndHotButtonHandTheQueryBack() throws Exception {
        // The Site holds 45 local entries, but 40 rows are expected: four pages of ten, with the
        // last five left off.
        TrendingActivity activity = start(true, 40);
        assertEquals(R.drawable.png_loc2, header(activity));
        assertEquals(40, rows(activity).getChildCount());
        rows(activity).getChildAt(39).findViewById(R.id.tv_trendings_item_title).performClick();
        assertEquals("local 39", shadowOf(activity).getResultIntent().getStringExtra("query"));
        rows(activity).getChildAt(3).findViewById(R.id.ib_trendings_item_hot).performClick();
        assertEquals("local 3", shadowOf(activity).getResultIntent().getStringExtra("query"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backByKeyAndByButtonCancels() throws Exception {
        TrendingActivity byKey = start(true, 0);
        byKey.onBackPressed();
        assertTrue(byKey.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byKey).getResultCode());
        TrendingActivity byButton = start(true, 0);
        // vBack is expected to cancel just as the back key does.
        byButton.vBack(null);
        assertTrue(byButton.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byButton).getResultCode());
    }

    @Test
    public void aSiteThatWantsItsCookieFailsWithoutItAndLoadsWithIt() throws Exception {
        site.stop();
        // The Site is restarted with a cookie, so any request whose Cookie header is not exactly
        // pass=1 gets 403 and an empty body.
        serve("pass=1");
        CommonConfig.cf_cookies = "";
        TrendingActivity refused = start(true, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The refusal is expected to show the fail_1 message in a dialog and to build no rows.
        assertEquals(refused.getString(R.string.fail_1), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, rows(refused).getChildCount());
        CommonConfig.cf_cookies = "pass=1";
        try {
            assertEquals(40, rows(start(true, 40)).getChildCount());
        } finally {
            // cf_cookies is a static setting, so it is put back for the tests that follow.
            CommonConfig.cf_cookies = "";
        }
    }
}
