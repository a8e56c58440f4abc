/*
 * Drives two screens under Robolectric. On the artist list, simulated long-press drags are checked
 * against the adapter order after each drop: vertical drags move a row, and a mostly sideways drag
 * removes it. The test screen is only opened to check its send button. Two helpers turn the
 * adapter contents and an expected index order into pipe-separated strings, so each assertion
 * compares exactly the names and their sequence.
 */
package tv.calleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import tv.belteren.R;

/** The drag-sort list screen (on the DragSortListView stand-in) and the test screen. */
@RunWith(RobolectricTestRunner.class)
public class ArbItemSizeDSLVTest {

    /**
     * Reads the adapter rather than the visible children, so rows outside the screen still count;
     * each item is followed by a pipe, giving "A|B|" for two items.
     */
    private static String order(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(list.getAdapter().getItem(i)).append('|');
        }
        return out.toString();
    }

    /**
     * Builds the expected string in the same format as order: names [A, B, C] with order 1, 0 give
     * "B|A|"; an index past the array throws.
     */
    private static String join(String[] names, int... order) {
        StringBuilder out = new StringBuilder();
        for (int i : order) {
            out.append(names[i]).append('|');
        }
        return out.toString();
    }

    /** Long-presses the row, drags it by (dx, dy) and lets go. */
    private static void drag(ListView list, int row, int dx, int dy) {
        Rect r = new Rect();
        // The row is a child index among the rows currently laid out, not an adapter position; the
        // global rect puts the touch in the coordinates the activity dispatches in.
        list.getChildAt(row).getGlobalVisibleRect(r);
        Activity screen = (Activity) list.getContext();
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // Advancing the main looper past the long-press timeout lets the pending long press fire,
        // so a drag is under way before the move arrives; without it the move would be an ordinary
        // scroll.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        t = SystemClock.uptimeMillis();
        // A single move jumps straight to the target, and the up event reuses its coordinates so
        // the drop lands where the move left the row.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r.centerX() + dx, r.centerY() + dy, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, r.centerX() + dx, r.centerY() + dy, 0));
    }

    @Test
    public void dragMovesAndSideDragRemovesArtists() {
        Activity screen = Robolectric.buildActivity(ArbItemSizeDSLV.class,
                new Intent(RuntimeEnvironment.getApplication(), ArbItemSizeDSLV.class)).setup().get();
        ListView list = screen.findViewById(R.id.lst_my_area);
        String[] artists = screen.getResources().getStringArray(R.array.jazz_artist_names);
        assertEquals(artists.length, list.getAdapter().getCount());
        // The first row's height sets every drag distance, so rows of other heights would shift
        // where a drop lands.
        int rowHeight = list.getChildAt(0).getHeight();
        // Dropping row 0 two rows lower turns 0, 1, 2, 3, 4, 5 into 1, 2, 0, 3, 4, 5.
        drag(list, 0, 0, 2 * rowHeight);
        assertEquals(join(artists, 1, 2, 0, 3, 4, 5), order(list));
        // Child 1 now holds artist 2; dragging it three quarters of the list width sideways
        // removes it and leaves five names.
        drag(list, 1, list.getWidth() * 3 / 4, 0);
        assertEquals(join(artists, 1, 0, 3, 4, 5), order(list));
        // Child 3 now shows artist 4; two rows up puts it ahead of artist 0, giving 1, 4, 0, 3, 5.
        drag(list, 3, 0, -2 * rowHeight);
        assertEquals(join(artists, 1, 4, 0, 3, 5), order(list));
    }

    @Test
    public void testScreenOpensWithItsSendButton() {
        Activity screen = Robolectric.buildActivity(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)).setup().get();
        View send = screen.findViewById(R.id.btn_send);
        assertNotNull(send);
        // Only the button's presence and its over-scroll mode are checked.
        assertEquals(View.OVER_SCROLL_NEVER, send.getOverScrollMode());
    }
}
