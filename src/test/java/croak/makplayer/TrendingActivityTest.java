package croak.makplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrendingActivityTest {

    @Test
    public void noNetworkShowsTheSadImageAndAsksNothing() {
        CommonConfig.fix();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TrendingActivity activity = Robolectric.buildActivity(TrendingActivity.class,
                new Intent(app, TrendingActivity.class).putExtra("local", true)).setup().get();
        ImageView header = activity.findViewById(R.id.iv_trendings);
        assertEquals(R.drawable.png_sad, shadowOf(header.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Ion.getDefault(activity).getPendingRequestCount(activity));
    }
}
