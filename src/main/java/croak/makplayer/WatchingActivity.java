/*
 * Plays a video in BetterVideoPlayer, either from a local URI or from a link scraped from a web
 * page. If the "path" extra is "storage", the "storage" extra holds a URI that plays directly.
 * Otherwise path is a page URL: getFilelink() fetches it, takes the first link after a marker and
 * hands it to the player, retrying every 5 s until that works. The player reports through the
 * BetterVideoCallback methods, and a "NOT_READY" error starts a new fetch.
 */
package croak.makplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.concurrent.CancellationException;

public class WatchingActivity extends AppCompatActivity implements BetterVideoCallback {

    /**
     * filelink is the last scraped media link. path starts as the intent extra and then holds
     * either the storage URI or the page URL.
     */
    private String filelink, path;
    private BetterVideoPlayer bvp_v_player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarGradiant(this);
        setContentView(R.layout.activity_watching);

        bvp_v_player = (BetterVideoPlayer) findViewById(R.id.bvp_v_player);
        bvp_v_player.setCallback(this);
        // Autoplay starts playback as soon as a source is set, including a scraped one.
        bvp_v_player.setAutoPlay(true);
        bvp_v_player.setLoadingStyle(2);

        path = getIntent().getStringExtra("path");

        // The "path" extra is required here.
        if (path.equals("storage")) {
            path = getIntent().getStringExtra("storage");
            bvp_v_player.setSource(Uri.parse(path));
        } else {
            getFilelink();
        }
    }

    @Override
    public void onBackPressed() {
        // The player is stopped and released before leaving. Cancelling Ion makes a pending
        // fetch's callback see CancellationException, so it schedules no retry.
        bvp_v_player.stop();
        bvp_v_player.release();
        Ion.getDefault(this).cancelAll();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This class has no matching resume, so playback stays paused when the user comes back.
        bvp_v_player.pause();
    }

    /**
     * Retries after 5 s on a non-200 answer, a network error or a parse failure, with no limit on
     * attempts. A fetch cancelled by back is not retried.
     */
    void getFilelink() {
        Ion.with(this)
                .load("GET", path)
                .setHeader("user-agent", CommonConfig.ua)
                .setHeader("referer", CommonConfig.url_base)
                .setHeader("cookie", CommonConfig.cf)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null && result != null && result.getHeaders() != null && result.getHeaders().code() == 200) {
                            try {
                                String result_body = result.getResult();
                                // The link is the first href after the "list-group-item big"
                                // marker; a page without either is a parse failure. The +6 skips
                                // href and its opening quote, so for href="v.mp4" start lands on v.
                                int marker = result_body.indexOf("list-group-item big");
                                int start = result_body.indexOf("href=", marker) + 6;
                                if (marker < 0 || start < 6) {
                                    throw new IllegalStateException("No link on the page");
                                }
                                int end = result_body.indexOf("\"", start);
                                // end is the next quote after start, so the link is the whole
                                // attribute value. If there is no closing quote, end is -1 and
                                // substring throws, which leads to the retry.
                                filelink = result_body.substring(start, end);
                                // Reset clears the previous source, because this code can run
                                // again after a player error.
                                bvp_v_player.reset();
                                bvp_v_player.setSource(Uri.parse(filelink));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                // The retry is posted on the thread that runs this callback and
                                // repeats the whole fetch with the same path.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        getFilelink();
                                    }
                                }, 5000);
                            }
                        } else if (!(e instanceof CancellationException)) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    getFilelink();
                                }
                            }, 5000);
                        }
                    }
                });
    }

    @Override
    public void onStarted(BetterVideoPlayer player) {
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {
    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {
    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {
        // Only this message triggers a refetch, which happens at once rather than after 5 s; other
        // player errors are ignored.
        if ("NOT_READY".equals(e.getMessage())) {
            getFilelink();
        }
    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarGradiant(Activity activity) {
        // Same as TrendingActivity's helper: transparent system bars over the gradient window
        // background on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setBackgroundDrawable(background);
        }
    }
}
