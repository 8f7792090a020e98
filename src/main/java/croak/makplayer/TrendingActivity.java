/*
 * Shows a list of trending search queries fetched from the site's top-search endpoint and returns
 * the one the user taps to the caller. onCreate picks a header image from the "local" extra and,
 * if a network is up, starts get(0, local). Each good page goes to read(), which appends rows to
 * ll_trendings, and get then chains the next page, up to page 3. Tapping a row returns RESULT_OK
 * with a "query" extra; back or vBack returns RESULT_CANCELED. Both paths cancel pending Ion
 * requests before finishing.
 */
package croak.makplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.concurrent.CancellationException;

public class TrendingActivity extends AppCompatActivity {

    /**
     * Alternates row backgrounds. It is reset at the start of each read(), so every page's first
     * row is grey.
     */
    private boolean color_turn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarGradiant(this);
        setContentView(R.layout.activity_trending);

        // A missing extra defaults to true, which selects the local list (lc=1).
        final boolean local = getIntent().getBooleanExtra("local", true);

        ImageView iv_trendings = (ImageView) findViewById(R.id.iv_trendings);
        // Without a network no request is made, and only the sad image and a toast appear.
        if (isNetworkAvailable()) {
            if (local) {
                iv_trendings.setImageResource(R.drawable.png_loc2);
            } else {
                iv_trendings.setImageResource(R.drawable.png_world2);
            }
            get(0, local);
        } else {
            iv_trendings.setImageResource(R.drawable.png_sad);
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling makes in-flight callbacks receive CancellationException, which they ignore,
        // so no error dialog appears after leaving.
        Ion.getDefault(this).cancelAll();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The URL comes from CommonConfig, so fix() must already have run. si is a row offset of ten
     * per page, so page 2 gives si=20. Pages load one after another, each started from the
     * previous page's callback.
     */
    private void get(final int page, final boolean local) {
        String url = CommonConfig.url_base + CommonConfig.call3 + "?lc=" + (local ? "1" : "0") + "&si=" + (page * 10);

        // The two branches differ only in that the second one adds the cookie header.
        if (CommonConfig.cf_cookies.equals("")) {
            Ion.with(this)
                    .load("GET", url)
                    .setHeader("user-agent", CommonConfig.ua)
                    .setHeader("referer", CommonConfig.url_base)
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Only HTTP 200 counts as success, and a failure stops the chain while
                            // keeping the rows already added.
                            if (e == null && result != null && result.getHeaders() != null && result.getHeaders().code() == 200) {
                                read(result.getResult());
                                // page runs from 0 to 3, so there are at most four requests, at
                                // offsets 0, 10, 20 and 30.
                                if (page < 3) {
                                    get(page + 1, local);
                                }
                            } else if (!(e instanceof CancellationException)) {
                                showError(getString(R.string.fail_1));
                            }
                        }
                    });
        } else {
            Ion.with(this)
                    .load("GET", url)
                    .setHeader("user-agent", CommonConfig.ua)
                    .setHeader("referer", CommonConfig.url_base)
                    .setHeader("cookie", CommonConfig.cf_cookies)
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (e == null && result != null && result.getHeaders() != null && result.getHeaders().code() == 200) {
                                read(result.getResult());
                                if (page < 3) {
                                    get(page + 1, local);
                                }
                            } else if (!(e instanceof CancellationException)) {
                                showError(getString(R.string.fail_1));
                            }
                        }
                    });
        }
    }

    /**
     * Parses the HTML by plain string search and adds one row per item. Blank or empty input adds
     * nothing.
     */
    private void read(final String result) {
        if (result == null || result.trim().length() == 0) {
            return;
        }

        final LinearLayout ll_trendings = (LinearLayout) findViewById(R.id.ll_trendings);
        int i = 0;
        this.color_turn = false;
        try {
            while (true) {
                // i moves to the end of each item, so this search starts past the previous one.
                final int startIndex = result.indexOf("<div class=\"col-xs-12\">", i);
                if (startIndex == -1) {
                    break;
                }
                // The query is the text between the first 0"> after the item start and the next
                // </a>. For example, ...0">Top song</a> gives "Top song", passed through
                // MainActivity.fromHtml. A missing </a> makes substring throw, which the catch
                // below handles.
                int textStart = result.indexOf("0\">", startIndex) + "0\">".length();
                i = result.indexOf("</a>", textStart);
                final String query = MainActivity.fromHtml(result.substring(textStart, i)).toString();
                final LinearLayout ll_item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_topqueries, null);
                ImageButton ib_trendings_item_hot = (ImageButton) ll_item.findViewById(R.id.ib_trendings_item_hot);
                TextView tv_trendings_item_title = (TextView) ll_item.findViewById(R.id.tv_trendings_item_title);
                tv_trendings_item_title.setText(query);
                // One listener is shared by the row, the icon and the title, so a tap anywhere
                // returns the same query. query is final per iteration, so each row keeps its own
                // text.
                View.OnClickListener ocl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("query", query);
                        setResult(RESULT_OK, intent);
                        // Stops the remaining page fetches so they neither add rows nor show an
                        // error after finishing.
                        Ion.getDefault(TrendingActivity.this).cancelAll();
                        finish();
                    }
                };
                ll_item.setOnClickListener(ocl);
                ib_trendings_item_hot.setOnClickListener(ocl);
                tv_trendings_item_title.setOnClickListener(ocl);
                // The first row is #F2F2F2, then white, then alternating.
                if (this.color_turn) {
                    ll_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    ll_item.setBackgroundColor(Color.parseColor("#F2F2F2"));
                }
                this.color_turn = !this.color_turn;
                ll_trendings.addView(ll_item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(getString(R.string.fail_1));
        }
    }

    /**
     * A cancelable dialog whose single OK button only dismisses it.
     */
    private void showError(final String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Same effect as back: cancels the requests and returns RESULT_CANCELED.
     */
    public void vBack(View v) {
        Ion.getDefault(this).cancelAll();
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarGradiant(Activity activity) {
        // On Lollipop and later, the status and navigation bars become transparent and the
        // gradient drawable becomes the window background, showing behind them. Older versions
        // keep their defaults.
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
