/*
 * Runs three album-screen flows against a test server through Robolectric, driving menus through
 * the window's options panel. The gallery flow returns two written JPEGs and waits for both to
 * upload. The rename flows check the dialog's prefill and its empty-name guard, the creator's
 * successful rename, and a member's refused one. The delete flow opens the first photo
 * full-screen, confirms deletion and checks that the server and the viewer both keep the other
 * photo.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.midafen.shotvibelib.AlbumPhoto;
import com.midafen.shotvibelib.AuthData;
import com.midafen.shotvibelib.MidaFenAPI;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album screen's jobs: adding gallery photos, renaming, and deleting a photo in the
 * full-screen viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJourneysTest extends ServerTest {
    // AlbumActivity's and PhotoFullscreenActivity's private menu ids
    private static final int CHANGE_NAME_ITEM = 5;
    private static final int DELETE_ITEM = 1;

    @Test
    public void photosChosenInTheGalleryAreUploadedAndShown() throws Exception {
        final MidaFenAPI api = TestSupport.logIn(sServer, "2025550301").getAlbumManager().getMidaFenAPI();
        final long albumId = api.createNewBlankAlbum("Beach").getId();
        AlbumActivity activity = TestSupport.openAlbum(albumId, "Beach");

        TestSupport.clickButton(activity, R.string.add_from_gallery);
        // The gallery is started as a plain activity, but the test still delivers a result for its
        // intent.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryAlbumActivity.class.getName(), gallery.getComponent().getClassName());
        // Both files are written under the app's external files directory in DCIM/Camera.
        String[] chosen = { jpeg("a.jpg").getPath(), jpeg("b.jpg").getPath() };
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("selected_images", chosen));

        final PhotoThumbnailAdapter grid = gridAdapter(activity);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both items must carry a server photo, meaning both uploads finished, before the
                // server count is checked.
                return grid.getCount() == 2 && grid.getItem(0).getServerPhoto() != null && grid.getItem(1).getServerPhoto() != null;
            }
        });
        assertEquals(2, api.getAlbumContents(albumId).getPhotos().size());
    }

    @Test
    public void theCreatorRenamesTheAlbum() throws Exception {
        final MidaFenAPI api = TestSupport.logIn(sServer, "2025550302").getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Trip").getId();
        final AlbumActivity activity = TestSupport.openAlbum(albumId, "Trip");

        AlertDialog dialog = openRenameDialog(activity);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText name = TestSupport.findView(dialog.getWindow().getDecorView(), EditText.class, null);
        // The dialog's only EditText is found by type and starts with the current album name.
        assertEquals("Trip", name.getText().toString());
        name.setText("");
        // An empty name leaves the positive button disabled.
        assertFalse(ok.isEnabled());
        name.setText("Road trip");
        ok.performClick();

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The action bar title changes asynchronously after the rename call, so the test
                // polls for it.
                return "Road trip".equals(activity.getSupportActionBar().getTitle());
            }
        });
        assertEquals("Road trip", api.getAlbumContents(albumId).getName());
    }

    @Test
    public void aMemberCannotRenameSomeoneElsesAlbum() throws Exception {
        // The logged-in user is only a member; another registered user creates the album and adds
        // this number.
        TestSupport.logIn(sServer, "2025550303");
        AuthData creator = TestSupport.register(sServer, "2025550304");
        MidaFenAPI creatorApi = new MidaFenAPI(new AndroidHTTPLib(), null, creator);
        long albumId = creatorApi.createNewBlankAlbum("Theirs").getId();
        creatorApi.albumAddMembers(albumId,
                Collections.singletonList(new MidaFenAPI.MemberAddRequest("Me", "2025550303")), "US");
        AlbumActivity activity = TestSupport.openAlbum(albumId, "Theirs");

        AlertDialog dialog = openRenameDialog(activity);
        TestSupport.findView(dialog.getWindow().getDecorView(), EditText.class, null).setText("Mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The refusal shows as a new alert dialog with this title, which the test polls
                // for.
                return "Can't Change Album Name".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            }
        });
        // Neither the server's name nor the screen's title may change after the refused rename.
        assertEquals("Theirs", creatorApi.getAlbumContents(albumId).getName());
        assertEquals("Theirs", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void theViewerDeletesTheOwnPhotoShown() throws Exception {
        final MidaFenAPI api = TestSupport.logIn(sServer, "2025550305").getAlbumManager().getMidaFenAPI();
        final long albumId = api.createNewBlankAlbum("Party").getId();
        TestSupport.addPhotos(api, albumId, 2);
        AlbumActivity album = TestSupport.openAlbum(albumId, "Party");
        final PhotoThumbnailAdapter grid = gridAdapter(album);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == 2;
            }
        });
        // The grid's second photo is the one expected to survive, since the first one shown is
        // deleted.
        String kept = grid.getItem(1).getServerPhoto().getId();

        clickFirstPhoto(album);
        Intent viewerIntent = shadowOf(album).getNextStartedActivity();
        final PhotoFullscreenActivity viewer = Robolectric.buildActivity(PhotoFullscreenActivity.class, viewerIntent).setup().get();
        // The handler returns super's result (false) for its own items too
        viewer.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, DELETE_ITEM, 0);
        // Idling the main looper lets the confirmation dialog appear before the test fetches it.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both the server and the viewer's entry list must drop to one photo.
                return api.getAlbumContents(albumId).getPhotos().size() == 1 && viewer.getEntries().size() == 1;
            }
        });
        assertEquals(kept, api.getAlbumContents(albumId).getPhotos().get(0).getServerPhoto().getId());
        assertEquals(kept, viewer.getEntries().get(0).getServerPhoto().getId());
    }

    private static AlertDialog openRenameDialog(AlbumActivity activity) {
        // The returned true shows the menu handled the rename item; the looper is then idled so
        // the dialog exists.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, CHANGE_NAME_ITEM, 0));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static PhotoThumbnailAdapter gridAdapter(AlbumActivity activity) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridview);
        // The cast assumes the wrapped adapter is a PhotoThumbnailAdapter, which
        // getItem(...).getServerPhoto() relies on.
        return (PhotoThumbnailAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
    }

    /**
     * Clicks the grid cell of the adapter's first photo; header rows come before it.
     */
    private static void clickFirstPhoto(AlbumActivity activity) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gridview);
        // Positions here belong to the header-wrapped adapter, so the loop skips header rows until
        // it reaches an AlbumPhoto item. A null view is passed to the click.
        for (int position = 0; position < grid.getAdapter().getCount(); position++) {
            if (grid.getAdapter().getItem(position) instanceof AlbumPhoto) {
                grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("No photo in the grid");
    }

    private static File jpeg(String name) throws Exception {
        // Uses the writeJpeg overload without sizes, under DCIM/Camera in external files.
        return TestSupport.writeJpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera/" + name));
    }
}
