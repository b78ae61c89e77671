/*
 * Runs the image picker in two modes. In camera mode it is fed file paths under the
 * SNAPPED_PHOTO_FILENAMES extra; in folder mode it is fed a bucketId. The first test checks that
 * the long-press preview dialog is rebuilt after recreation and that the done item returns the
 * selection. The second checks that cells whose image cannot be had still finish loading empty,
 * and that the preview still opens. grid and checkBox look views up from the controller on every
 * call, because recreation replaces the activity and all its views.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GalleryImagesActivity in camera mode: the review of CameraActivity's shots.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryImagesActivityTest {
    // GalleryImagesActivity's "done" menu item
    private static final int DONE = 1;

    @Test
    public void shotsWithoutAnOrientationTagAreShownAndTheChosenOnesReturn() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The extra carries a String array, so the paths are kept as strings for both the intent
        // and the later comparison.
        String[] shots = {
                TestSupport.writeJpeg(new File(dir, "camera1.jpg")).getPath(),
                TestSupport.writeJpeg(new File(dir, "camera2.jpg")).getPath() };
        // As CameraActivity.toChecking starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryImagesActivity.class);
        intent.putExtra("com.midafen.midafen.SNAPPED_PHOTO_FILENAMES", shots);
        ActivityController<GalleryImagesActivity> controller = Robolectric.buildActivity(GalleryImagesActivity.class, intent).setup();
        // getChildCount counts laid-out cells, so both shots must be in view once setup has run.
        assertEquals(2, grid(controller).getChildCount());

        // The preview of a shot survives recreation
        checkBox(controller, 0).performLongClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // Recreation destroys the dialog along with the old activity. Idling the main looper lets
        // the new activity show its own dialog, so the latest dialog must be a different instance
        // and must be showing.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNotSame(preview, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the remaining steps run with no preview open.
        ShadowDialog.getLatestDialog().dismiss();

        // Only the second shot is expected in the result, so both shots start out checked and this
        // click clears the first.
        checkBox(controller, 0).performClick();
        // Taken after recreation, so this is the new activity that receives the menu click.
        GalleryImagesActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(DONE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[] { shots[1] }, shadowOf(activity).getResultIntent().getStringArrayExtra("selected_images"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imagesThatCannotBeHadLeaveTheirCellsEmpty() throws Exception {
        // With invalid image data disallowed, Robolectric's BitmapFactory returns null for bytes
        // it cannot decode, so the broken file really fails to load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

        // A gallery image the media store has no thumbnail of
        TestSupport.MediaStoreImages.install();
        // Only a media store row is added; no file or thumbnail is written for it.
        TestSupport.MediaStoreImages.addImage(new File(dir, "Trip/a.jpg"), 42, "Trip", 1400000000000L);
        Intent folder = new Intent(RuntimeEnvironment.getApplication(), GalleryImagesActivity.class).putExtra("bucketId", 42L);
        waitForTheCellLoaded(Robolectric.buildActivity(GalleryImagesActivity.class, folder).setup());

        // A shot that does not decode, in camera mode, and its preview
        File shot = new File(dir, "broken.jpg");
        // Plain text bytes, so decoding this shot must fail.
        Files.write(shot.toPath(), "not a JPEG".getBytes(StandardCharsets.US_ASCII));
        Intent review = new Intent(RuntimeEnvironment.getApplication(), GalleryImagesActivity.class)
                .putExtra("com.midafen.midafen.SNAPPED_PHOTO_FILENAMES", new String[] { shot.getPath() });
        ActivityController<GalleryImagesActivity> controller = Robolectric.buildActivity(GalleryImagesActivity.class, review).setup();
        waitForTheCellLoaded(controller);
        // The preview must open even though the image did not decode.
        checkBox(controller, 0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Waits until the first cell's loader has handed its result, here no bitmap, to the cell.
     */
    private static void waitForTheCellLoaded(ActivityController<GalleryImagesActivity> controller) throws Exception {
        // findViewById on the grid returns the first matching descendant, which is the first
        // cell's image.
        final ImageView image = (ImageView) grid(controller).findViewById(R.id.imageThumbnail);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Per the helper's contract the cell gets no bitmap, yet a drawable is still set.
                // A non-null drawable therefore marks the loader as done, not as successful.
                return image.getDrawable() != null;
            }
        });
    }

    private static GridView grid(ActivityController<GalleryImagesActivity> controller) {
        return (GridView) controller.get().findViewById(R.id.galleryImagesSGHGridView);
    }

    private static View checkBox(ActivityController<GalleryImagesActivity> controller, int position) {
        // getChildAt indexes laid-out children, so position must be a cell that is currently on
        // screen.
        return grid(controller).getChildAt(position).findViewById(R.id.checkBoxImage);
    }
}
