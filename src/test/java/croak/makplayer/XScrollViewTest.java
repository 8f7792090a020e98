package croak.makplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XScrollViewTest {

    private int calls;

    /** A view 800 high over a child 2000 high, laid out: its bottom is at scrollY 1200. */
    private static XScrollView laidOut() {
        Context app = RuntimeEnvironment.getApplication();
        XScrollView view = new XScrollView(app);
        View child = new View(app);
        // A scroll view measures its child by the child's own minimum height.
        child.setMinimumHeight(2000);
        view.addView(child);
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    @Test
    public void reachingTheBottomTellsTheListenerEachTime() {
        XScrollView view = laidOut();
        view.setOnBottomReachedListener(() -> calls++);
        view.scrollTo(0, 600);
        assertEquals(0, calls);
        view.scrollTo(0, 1200);
        assertEquals(1, calls);
        view.scrollTo(0, 700);
        view.scrollTo(0, 1200);
        assertEquals(2, calls);
        // With no listener, reaching the bottom does not fail.
        laidOut().scrollTo(0, 1200);
    }
}
