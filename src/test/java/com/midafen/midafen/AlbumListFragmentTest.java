/*
 * Checks that pulling down from the chooser list's top row refreshes it. One album exists when
 * AlbumChooserActivity starts and a second is made afterwards; a pull then shows both with the
 * newer first. The list always has a header row above the albums, so counts and positions include
 * it.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.midafen.shotvibelib.AlbumSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The album list of the album chooser (AlbumChooserActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentTest extends ServerTest {
    @Test
    public void aPullFromTheHeaderRowShowsAlbumsCreatedAfterTheChooserStarted() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550201");
        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Before");

        Intent intent = new Intent(app, AlbumChooserActivity.class);
        AlbumChooserActivity activity = Robolectric.buildActivity(AlbumChooserActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        waitForRows(list, 1);

        app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("After");
        // The pull starts on the first visible child, the header row, and runs the list's full
        // height.
        pullDown(activity, list.getChildAt(0), list.getHeight());
        waitForRows(list, 2);

        // Position 0 is the header, so albums start at position 1, with the newer one first.
        assertEquals("After", ((AlbumSummary) list.getItemAtPosition(1)).getName());
        assertEquals("Before", ((AlbumSummary) list.getItemAtPosition(2)).getName());
    }

    /**
     * Drags a finger down through the activity's window, starting in the middle of the view.
     */
    private static void pullDown(Activity activity, View from, int distance) {
        int[] at = new int[2];
        from.getLocationInWindow(at);
        // The gesture starts at the view's centre, in window coordinates.
        float x = at[0] + from.getWidth() / 2f;
        float y = at[1] + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves come 10 ms apart, each a tenth further down. For a distance of 500 they reach
        // y+50, y+100 and so on up to y+500, and the finger lifts at 110 ms.
        for (int step = 1; step <= 10; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + distance * step / 10f, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    /**
     * Waits until the list shows the number of albums below its "new album" header.
     */
    private static void waitForRows(final ListView list, final int albums) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count includes the header row, so n albums means n + 1 rows.
                return list.getCount() == albums + 1;
            }
        });
    }
}
