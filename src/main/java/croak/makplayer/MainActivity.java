package croak.makplayer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher: fixes the settings, opens the trending lists and starts watching a link or a file.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen reads the settings, so they are turned round before anything else.
        CommonConfig.fix();
        TrendingActivity.setStatusBarGradiant(this);
        setContentView(R.layout.activity_main);
    }

    public void vLocal(View v) {
        startActivityForResult(new Intent(this, TrendingActivity.class).putExtra("local", true), 1);
    }

    public void vWorld(View v) {
        startActivityForResult(new Intent(this, TrendingActivity.class).putExtra("local", false), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            ((TextView) findViewById(R.id.tv_main_query)).setText(data.getStringExtra("query"));
        }
    }

    /**
     * A link that begins with http is a page to scrape; anything else is a local source.
     */
    public void vWatch(View v) {
        String text = ((EditText) findViewById(R.id.et_main_path)).getText().toString();
        if (text.length() == 0) {
            Toast.makeText(this, getString(R.string.no_path), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, WatchingActivity.class);
        if (text.startsWith("http")) {
            intent.putExtra("path", text);
        } else {
            intent.putExtra("path", "storage");
            intent.putExtra("storage", text);
        }
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
