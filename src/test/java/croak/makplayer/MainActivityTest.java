/*
 * Drives MainActivity through a Robolectric run as its launcher would start it, with a Site server
 * on loopback holding one local and one world query. Robolectric never starts the trending screen
 * that MainActivity asks for, so the test pops each started intent, builds the screen from it and
 * feeds its result back into MainActivity. The watch button is then checked on each of its three
 * paths: an empty field, an http link and a local file.
 */
package croak.makplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import site.Site;

/** The README's Start command: the app as its launcher starts it, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheListsShowsThePickedQueryAndWatches() throws Exception {
        Site site = new Site(Arrays.asList("local pick"), Arrays.asList("world pick"), null);
        try {
            // setupActivity runs onCreate, which calls CommonConfig.fix, so url_base is only set
            // afterwards; the Site address is then the value the screens read.
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            CommonConfig.url_base = site.base();
            ShadowActivity shadow = shadowOf(main);

            // getNextStartedActivity pops the oldest started intent, so each click is checked
            // before the next one.
            main.findViewById(R.id.b_main_world).performClick();
            assertFalse(shadow.getNextStartedActivity().getBooleanExtra("local", true));
            main.findViewById(R.id.b_main_local).performClick();
            Intent local = shadow.getNextStartedActivity();
            assertEquals(TrendingActivity.class.getName(), local.getComponent().getClassName());
            assertTrue(local.getBooleanExtra("local", false));
            TrendingActivity trending = Robolectric.buildActivity(TrendingActivity.class, local).setup().get();
            LinearLayout rows = trending.findViewById(R.id.ll_trendings);
            TrendingActivityTest.idleUntil(() -> rows.getChildCount() > 0);
            rows.getChildAt(0).performClick();
            // receiveResult matches the intent against the pending request and calls
            // onActivityResult with the code and data that the row tap set.
            shadow.receiveResult(local, shadowOf(trending).getResultCode(), shadowOf(trending).getResultIntent());
            assertEquals("local pick", ((TextView) main.findViewById(R.id.tv_main_query)).getText().toString());

            EditText field = main.findViewById(R.id.et_main_path);
            main.findViewById(R.id.b_main_watch).performClick();
            // An empty field starts nothing and shows the no_path toast instead.
            assertNull(shadow.getNextStartedActivity());
            assertEquals(main.getString(R.string.no_path), ShadowToast.getTextOfLatestToast());
            field.setText(site.base() + "/watch");
            main.findViewById(R.id.b_main_watch).performClick();
            Intent link = shadow.getNextStartedActivity();
            assertEquals(WatchingActivity.class.getName(), link.getComponent().getClassName());
            assertEquals(site.base() + "/watch", link.getStringExtra("path"));
            field.setText("/sdcard/v.mp4");
            main.findViewById(R.id.b_main_watch).performClick();
            Intent file = shadow.getNextStartedActivity();
            assertEquals("storage", file.getStringExtra("path"));
            assertEquals("/sdcard/v.mp4", file.getStringExtra("storage"));
        } finally {
            site.stop();
        }
    }
}
