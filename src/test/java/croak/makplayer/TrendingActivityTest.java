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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.Site;

@RunWith(RobolectricTestRunner.class)
public class TrendingActivityTest {

    private Site site;

    @After
    public void stopSite() {
        if (site != null) {
            site.stop();
        }
    }

    /** Ion answers on the main looper, so it is idled until done holds, for five seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen as MainActivity does, against a site stand-in with these lists. */
    private TrendingActivity start(boolean local, List<String> locals, List<String> worlds, String cookie) throws Exception {
        site = new Site(locals, worlds, cookie);
        CommonConfig.fix();
        CommonConfig.url_base = site.base();
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(TrendingActivity.class,
                new Intent(app, TrendingActivity.class).putExtra("local", local)).setup().get();
    }

    private static List<String> queries(String prefix, int count) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(prefix + " " + i);
        }
        return list;
    }

    private static LinearLayout rows(Activity activity) {
        return activity.findViewById(R.id.ll_trendings);
    }

    private static void idleUntilRows(TrendingActivity activity, int count) throws InterruptedException {
        idleUntil(() -> rows(activity).getChildCount() >= count && Ion.getDefault(activity).getPendingRequestCount(activity) == 0);
    }

    private static String title(Activity activity, int row) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(R.id.tv_trendings_item_title)).getText().toString();
    }

    private static int header(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_trendings)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void noNetworkShowsTheSadImageAndAsksNothing() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TrendingActivity activity = Robolectric.buildActivity(TrendingActivity.class,
                new Intent(app, TrendingActivity.class).putExtra("local", true)).setup().get();
        assertEquals(R.drawable.png_sad, header(activity));
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Ion.getDefault(activity).getPendingRequestCount(activity));
    }

    @Test
    public void worldRowsComeInOrderPageByPageAndATapHandsTheQueryBack() throws Exception {
        List<String> world = queries("world", 13);
        world.set(11, "rock & roll");
        TrendingActivity activity = start(false, queries("local", 45), world, null);
        assertEquals(R.drawable.png_world2, header(activity));
        idleUntilRows(activity, 13);
        assertEquals(13, rows(activity).getChildCount());
        for (int i = 0; i < 13; i++) {
            assertEquals(world.get(i), title(activity, i));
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
        TrendingActivity activity = start(true, queries("local", 45), queries("world", 13), null);
        assertEquals(R.drawable.png_loc2, header(activity));
        idleUntilRows(activity, 40);
        assertEquals(40, rows(activity).getChildCount());
        rows(activity).getChildAt(39).findViewById(R.id.tv_trendings_item_title).performClick();
        assertEquals("local 39", shadowOf(activity).getResultIntent().getStringExtra("query"));
        rows(activity).getChildAt(3).findViewById(R.id.ib_trendings_item_hot).performClick();
        assertEquals("local 3", shadowOf(activity).getResultIntent().getStringExtra("query"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backByKeyAndByButtonCancels() throws Exception {
        TrendingActivity byKey = start(true, queries("local", 3), queries("world", 3), null);
        byKey.onBackPressed();
        assertTrue(byKey.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byKey).getResultCode());
        site.stop();
        TrendingActivity byButton = start(true, queries("local", 3), queries("world", 3), null);
        byButton.vBack(null);
        assertTrue(byButton.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byButton).getResultCode());
    }

    @Test
    public void aSiteThatWantsItsCookieFailsWithoutItAndLoadsWithIt() throws Exception {
        CommonConfig.cf_cookies = "";
        TrendingActivity refused = start(true, queries("local", 5), queries("world", 5), "pass=1");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(refused.getString(R.string.fail_1), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, rows(refused).getChildCount());
        site.stop();
        CommonConfig.cf_cookies = "pass=1";
        try {
            TrendingActivity allowed = start(true, queries("local", 5), queries("world", 5), "pass=1");
            idleUntilRows(allowed, 5);
            assertEquals(5, rows(allowed).getChildCount());
        } finally {
            CommonConfig.cf_cookies = "";
        }
    }
}
