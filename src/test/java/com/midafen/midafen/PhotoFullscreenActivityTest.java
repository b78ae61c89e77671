/*
 * Drives the full-screen photo viewer under Robolectric against the server started by ServerTest.
 * Each test logs a fresh user in and fills an album through the real API. It then opens the viewer
 * with the intent that the album grid starts, which openFromAlbum captures. The tests move the
 * ViewPager by hand and move the main looper's clock with idleFor, so timed UI steps are checked
 * to the millisecond, and afterwards they read the server back to see what the viewer sent. The
 * shown entry is always taken as the pager position modulo the album's two photos.
 */
package com.midafen.midafen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AlbumPhotoGlance;
import com.midafen.shotvibelib.MidaFenAPI;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoFullscreenActivityTest extends ServerTest {
    @Test
    public void theGlanceEyeShowsASecondAfterEachPageAndAnEmoticonIsSentToTheServer() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550501");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        final long albumId = api.createNewBlankAlbum("Glances").getId();
        TestSupport.addPhotos(api, albumId, 2);

        final PhotoFullscreenActivity activity = Robolectric.buildActivity(PhotoFullscreenActivity.class,
                openFromAlbum(albumId)).setup().get();
        View eye = activity.findViewById(R.id.eyeImageView);
        assertEquals(View.GONE, eye.getVisibility());
        // The eye is hidden on opening and shows only after the looper clock has moved 1000 ms.
        idleFor(1000);
        assertEquals(View.VISIBLE, eye.getVisibility());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Paging hides the eye at once. Idling 999 ms and then 1 ms pins its delay at exactly 1000
        // ms from the page change, not from the activity's start.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(View.GONE, eye.getVisibility());
        idleFor(999);
        assertEquals(View.GONE, eye.getVisibility());
        idleFor(1);
        assertEquals(View.VISIBLE, eye.getVisibility());

        // Tapping the eye opens the emoticon grid. Item 1 is the one the server later records as
        // "tango_angel.png".
        eye.performClick();
        GridView emoticons = (GridView) activity.findViewById(R.id.iconsGridView);
        assertEquals(View.VISIBLE, emoticons.getVisibility());
        emoticons.performItemClick(null, 1, 1);
        // Captured before paging on, so the wait below follows the glanced photo and not the one
        // shown afterwards.
        final AlbumPhoto photo = activity.getEntries().get(pager.getCurrentItem() % 2);
        // The user pages on before the server has the glance: it stays with the glanced photo
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // The glance reaches the photo only while the looper runs, so waitFor keeps idling until
        // this photo's copy carries it.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !photo.getServerPhoto().getGlances().isEmpty();
            }
        });
        // The photo shown after the extra page must have no glance, which shows the glance was not
        // moved to the new page.
        assertTrue(activity.getEntries().get(pager.getCurrentItem() % 2).getServerPhoto().getGlances().isEmpty());

        String photoId = photo.getServerPhoto().getId();
        // Reads the album back from the server. Only the glanced photo holds a glance, exactly
        // one, with the chosen emoticon and the logged-in user as its author.
        for (AlbumPhoto serverPhoto : api.getAlbumContents(albumId).getPhotos()) {
            List<AlbumPhotoGlance> glances = serverPhoto.getServerPhoto().getGlances();
            if (serverPhoto.getServerPhoto().getId().equals(photoId)) {
                assertEquals(1, glances.size());
                assertEquals("tango_angel.png", glances.get(0).getEmoticonName());
                assertEquals(api.getAuthData().getUserId(), glances.get(0).getAuthor().getMemberId());
            } else {
                assertTrue(glances.isEmpty());
            }
        }
    }

    @Test
    public void shareOpensTheAppListAndSendsTheShownPhoto() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550502");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Share").getId();
        TestSupport.addPhotos(api, albumId, 2);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter sendImages = new IntentFilter(Intent.ACTION_SEND);
        sendImages.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, sendImages);

        PhotoFullscreenActivity activity = Robolectric.buildActivity(PhotoFullscreenActivity.class,
                openFromAlbum(albumId)).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Moving to the next page makes a different photo the one to be shared, so the test can
        // tell it from the first.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // The action bar's expand button opens the list of apps as a popup window, which
        // Robolectric records as the latest one.
        activity.getWindow().getDecorView().findViewById(R.id.abs__expand_activities_button).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView apps = (ListView) popup.getContentView();
        apps.performItemClick(null, 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mail, sent.getComponent());
        // The stream URI's last path segment must start with the shown photo's server id. Only its
        // prefix is checked.
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        String shownId = activity.getEntries().get(pager.getCurrentItem() % 2).getServerPhoto().getId();
        assertTrue(stream.getLastPathSegment().startsWith(shownId));
    }

    @Test
    public void theViewerOfAnAlbumWithNoPhotosLeftClosesAtOnce() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550503");
        long albumId = app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Emptied").getId();
        // Waiting for the album's title means its contents have loaded once before the viewer is
        // opened.
        TestSupport.openAlbum(albumId, "Emptied");

        // As AlbumActivity starts it, once the tapped photo has gone from the album
        Intent intent = new Intent(app, PhotoFullscreenActivity.class).putExtra(AlbumActivity.ALBUM_ID, albumId);
        // Only create() runs. The intent holds the album id and no photo, and with no photos to
        // show, the viewer must already be finishing here.
        PhotoFullscreenActivity activity = Robolectric.buildActivity(PhotoFullscreenActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }

    /**
     * Shows the album, then taps its first photo: returns the intent AlbumActivity starts.
     */
    private static Intent openFromAlbum(long albumId) throws Exception {
        // setup() takes the album through resume, but its grid fills later, hence the wait until
        // the wrapped adapter holds both photos.
        AlbumActivity album = TestSupport.openAlbum(albumId);
        final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) album.findViewById(R.id.gridview);
        final StickyGridHeadersBaseAdapterWrapper cells = (StickyGridHeadersBaseAdapterWrapper) grid.getAdapter();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cells.getWrappedAdapter().getCount() == 2;
            }
        });

        // The wrapper also has positions with no item, for which getItem returns null. The loop
        // skips them and has no bound of its own: it relies on the wait above for a photo to
        // exist.
        int firstPhoto = 0;
        while (cells.getItem(firstPhoto) == null) {
            firstPhoto++;
        }
        grid.performItemClick(null, firstPhoto, cells.getItemId(firstPhoto));
        // The click only records the viewer's start intent, and the tests hand that intent to
        // buildActivity.
        return shadowOf(album).getNextStartedActivity();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then, so timed
        // posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
