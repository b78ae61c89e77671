/*
 * Checks how DeviceMomentsView in NewAlbumActivity groups camera-folder photos into moments. Six
 * photos spread over three days are added to the MediaStore images, and the view splits them
 * wherever the gap between photos is long. The adapter holds four rows: positions 1 to 3 are the
 * moments, each titled with formatDate of its own newest photo and showing one cell per photo. The
 * test also checks that reattaching the view loads nothing more, and that a recycled row hides its
 * extra cells.
 */
package com.midafen.midafen;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The moments of the camera folder, as NewAlbumActivity shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMomentsTest {

    @Test
    public void momentsSplitOnLongGapsAreTitledWithTheirOwnDateAndShowTheirPhotos() throws Exception {
        long day0 = time(2014, 5, 10, 9);
        long day1 = time(2014, 5, 9, 20);
        long day2 = time(2014, 5, 8, 10);
        TestSupport.MediaStoreImages.install();
        // Worked example: 09:00, 08:30 and 08:00 on the 10th form one moment. 20:00 on the 9th is
        // 12 hours earlier, so it forms a second moment. 10:00 and 09:00 on the 8th are 34 hours
        // before that and form the third.
        addPhotos(day0, day0 - 1800000L, day0 - 3600000L, day1, day2, day2 - 3600000L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAlbumActivity.class);
        NewAlbumActivity activity = Robolectric.buildActivity(NewAlbumActivity.class, intent).setup().get();
        ViewGroup momentsView = (ViewGroup) activity.findViewById(R.id.deviceMomentsView);
        ListView moments = momentsList(momentsView);
        // Four rows for three moments. Positions 1 to 3 hold the moments, as the checks below use
        // them.
        assertEquals(4, moments.getCount());

        // Attached to a window again, the view keeps its one list and loads nothing more
        ViewGroup parent = (ViewGroup) momentsView.getParent();
        parent.removeView(momentsView);
        parent.addView(momentsView);
        // A second load would add another child, so a single child shows nothing was added.
        assertEquals(1, momentsView.getChildCount());

        ListAdapter adapter = moments.getAdapter();
        View threePhotos = adapter.getView(1, null, moments);
        assertEquals(DeviceMomentsView.formatDate(day0), title(threePhotos));
        assertPhotoCellsShown(threePhotos, 3);

        // Passing the three-photo row as convertView checks that a recycled row hides its surplus
        // cells.
        View onePhoto = adapter.getView(2, threePhotos, moments);
        assertEquals(DeviceMomentsView.formatDate(day1), title(onePhoto));
        assertPhotoCellsShown(onePhoto, 1);

        assertEquals(DeviceMomentsView.formatDate(day2), title(adapter.getView(3, null, moments)));
    }

    private static long time(int year, int month, int day, int hour) {
        // Uses the local time zone, as formatDate is expected to.
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes minutes, seconds and milliseconds, so each time is exact.
        calendar.clear();
        // month is 1-based here, while Calendar's is 0-based.
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    private static void addPhotos(long... datesTaken) throws Exception {
        File camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        for (long dateTaken : datesTaken) {
            // Names come from the timestamp, so each file is unique, and bucket "Camera" puts them
            // all in the camera folder.
            TestSupport.MediaStoreImages.addImage(new File(camera, dateTaken + ".jpg"), 1, "Camera", dateTaken);
        }
    }

    private static ListView momentsList(final ViewGroup momentsView) throws Exception {
        // The list replaces the view's first child only after loading finishes, so this polls
        // until it appears.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return momentsView.getChildAt(0) instanceof ListView;
            }
        });
        return (ListView) momentsView.getChildAt(0);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * Lays the row out as the list would and checks that exactly the first numPhotos cells (image
     * and progress bar) have a size.
     */
    private static void assertPhotoCellsShown(View row, int numPhotos) {
        // Exactly 320 wide and unspecified height, so the row takes the height of its content.
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());

        ViewGroup momentLayout = (ViewGroup) row.findViewById(R.id.momentLayout);
        // Twelve children are six cells of an image and a progress bar each. Child i belongs to
        // cell i / 2, so with 3 photos children 0 to 5 have a size and 6 to 11 do not.
        assertEquals(12, momentLayout.getChildCount());
        for (int i = 0; i < momentLayout.getChildCount(); i++) {
            View child = momentLayout.getChildAt(i);
            boolean shown = child.getWidth() > 0 && child.getHeight() > 0;
            assertEquals("child " + i, i / 2 < numPhotos, shown);
        }
        // The photo area has height even when only one cell is filled.
        assertTrue(momentLayout.getHeight() > 0);
    }
}
