/*
 * Exercises CameraActivity against the test server with a shadowed camera that produces real JPEG
 * bytes and offers three flash modes. Each test logs a user in, creates albums through the API and
 * waits until AlbumManager's cache holds them before building the activity. The tests cover taking
 * shots and handing them to GalleryImagesActivity for review, and paging between albums with the
 * indicator dots. They also cover turning the buttons from accelerometer readings, saving instance
 * state, and keeping the chosen flash across pause and resume. In the result tests, the returned
 * intent carries the shown album's id and the chosen file names.
 */
package com.midafen.midafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midafen.shotvibelib.AlbumManager;
import com.midafen.shotvibelib.AlbumSummary;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest extends ServerTest {
    @Test
    public void theShotsGoToReviewAndTheChosenOnesComeBackWithTheAlbumShown() throws Exception {
        final MidaFenApplication app = TestSupport.logIn(sServer, "2025550351");
        long albumId = app.getAlbumManager().getMidaFenAPI().createNewBlankAlbum("Zoo").getId();
        // refreshAlbumList completes asynchronously. The wait below makes sure the camera starts
        // with the single album already cached.
        app.getAlbumManager().refreshAlbumList(false);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getAlbumManager().getCachedAlbums().size() == 1;
            }
        });
        // SavePhotoTask saves each shot before the test goes on
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup().get();

        camera.findViewById(R.id.takePictureButton).performClick();
        // Drains callbacks posted after the first picture so the counter is updated before the
        // second shot.
        ShadowLooper.idleMainLooper();
        camera.findViewById(R.id.takePictureButton).performClick();
        ShadowLooper.idleMainLooper();
        // Two clicks with the inline executor give two saved shots, so the counter reads "2".
        assertEquals("2", ((TextView) camera.findViewById(R.id.numberOfPhotos)).getText().toString());

        // Tapping the pile opens the review screen and passes the paths of every shot taken.
        camera.findViewById(R.id.pileImageView).performClick();
        Intent review = shadowOf(camera).getNextStartedActivity();
        assertEquals(GalleryImagesActivity.class.getName(), review.getComponent().getClassName());
        String[] shots = review.getStringArrayExtra(GalleryImagesActivity.SNAPPED_PHOTO_FILENAMES);
        assertEquals(2, shots.length);
        for (String shot : shots) {
            // Each file must be non-empty, which relies on JpegCamera supplying real JPEG bytes.
            assertTrue(shot, new File(shot).length() > 0);
        }

        String[] chosen = { shots[1] };
        // Plays the review screen returning only the second shot under "selected_images".
        shadowOf(camera).receiveResult(review, Activity.RESULT_OK, new Intent().putExtra("selected_images", chosen));
        // On an OK review result, the camera finishes with the single album's id and the chosen
        // paths unchanged.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(albumId, shadowOf(camera).getResultIntent().getLongExtra("albumId", -1));
        assertArrayEquals(chosen, shadowOf(camera).getResultIntent().getStringArrayExtra("selected_images"));
    }

    @Test
    public void albumButtonsStopAtTheEndsTheDotsFollowAndTheShownAlbumGetsTheShots() throws Exception {
        // seedAlbums returns the albums oldest first, so index 0 is "Oldest" and index 2 is
        // "Newest".
        List<AlbumSummary> albums = seedAlbums("2025550601", "Oldest", "Middle", "Newest");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, new Intent()).setup().get();
        // As the assertions show, the right button steps to older albums and the left button to
        // newer ones.
        View older = activity.findViewById(R.id.albumViewRightButton);
        View newer = activity.findViewById(R.id.albumViewLeftButton);
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.albumViewIndicator);
        // The camera opens on the newest album, which is the last of the three dots.
        assertActiveDot(dots, 2);

        newer.performClick();
        // Already at the newest album, the newer button leaves the position unchanged.
        assertActiveDot(dots, 2);
        older.performClick();
        assertActiveDot(dots, 1);
        older.performClick();
        // From dot 1, the first press reaches dot 0 and the second stays there, so the index never
        // goes below zero.
        older.performClick();
        assertActiveDot(dots, 0);

        ShadowActivity shadowActivity = shadowOf(activity);
        activity.findViewById(R.id.pileImageView).performClick();
        // Review is started for a result, which is what lets receiveResult route the answer back
        // to onActivityResult.
        Intent review = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(GalleryImagesActivity.class.getName(), review.getComponent().getClassName());
        shadowActivity.receiveResult(review, Activity.RESULT_OK,
                new Intent().putExtra("selected_images", new String[] { "/shot.jpg" }));
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        // The result names the album shown when leaving, the oldest one, not the newest the screen
        // opened on.
        assertEquals(albums.get(0).getId(), shadowActivity.getResultIntent().getLongExtra("albumId", -1));
        assertEquals("/shot.jpg", shadowActivity.getResultIntent().getStringArrayExtra("selected_images")[0]);
    }

    @Test
    public void theButtonsTurnWhenTheDeviceIsWithin20DegreesOfARightAngle() throws Exception {
        seedAlbums("2025550602", "Album");
        // The accelerometer is added before setup so it already exists while the activity is
        // created and resumed.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent());
        ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        View switchButton = controller.setup().get().findViewById(R.id.switchButton);

        // 80 degrees is within 20 of 90, so the button turns to -90.
        tilt(sensors, 80);
        assertEquals(-90f, turnedTo(switchButton), 0f);
        // 10 degrees is within 20 of 0, so the button turns back to 0.
        tilt(sensors, 10);
        assertEquals(0f, turnedTo(switchButton), 0f);
        tilt(sensors, 100);
        assertEquals(-90f, turnedTo(switchButton), 0f);
        // 260 degrees is within 20 of 270, so the button goes to -270 rather than +90, and the
        // sign follows the clockwise tilt.
        tilt(sensors, 260);
        assertEquals(-270f, turnedTo(switchButton), 0f);

        // Keeps the current animation so the next steps can tell whether a new turn was started.
        Object lastTurn = switchButton.getAnimation();
        // 130 is 40 degrees from 90, and 210 is 30 from 180. Both are outside the 20-degree band,
        // so neither starts a turn.
        tilt(sensors, 130);
        tilt(sensors, 210);
        assertSame(lastTurn, switchButton.getAnimation());
        // 200 is exactly 20 from 180, so the band's edge counts as within it and a new turn to
        // -180 starts.
        tilt(sensors, 200);
        assertNotSame(lastTurn, switchButton.getAnimation());
        assertEquals(-180f, turnedTo(switchButton), 0f);
    }

    @Test
    public void savedStateKeepsTheViewHierarchyAndTheShotsTaken() throws Exception {
        seedAlbums("2025550603", "Album");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent()).setup();

        Bundle state = new Bundle();
        // Pausing before saving follows the order of the real lifecycle.
        controller.pause().saveInstanceState(state);

        // The view hierarchy key is written by the framework's Activity.onSaveInstanceState. The
        // second key holds the shots taken so far.
        assertTrue(state.containsKey("android:viewHierarchyState"));
        assertTrue(state.containsKey("snapped_photo_filenames"));
    }

    @Test
    public void theChosenFlashIsKeptWhenTheCameraIsOpenedAgain() throws Exception {
        seedAlbums("2025550604", "Album");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent()).setup();
        View flash = controller.get().findViewById(R.id.flashButton);
        // Two taps move through the modes JpegCamera offers until on is chosen, as the assertion
        // below expects.
        flash.performClick();
        flash.performClick();

        controller.pause().resume();
        // Reads the activity's mCamera field after resuming, so the check sees whatever camera the
        // activity holds at that point.
        Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
    }

    /**
     * Logs in a user with these albums (oldest first) and waits until the app has them cached.
     */
    private static List<AlbumSummary> seedAlbums(String phoneNumber, String... names) throws Exception {
        // Each call logs in its own user, so the albums seen are only the ones created here.
        final AlbumManager albumManager = TestSupport.logIn(sServer, phoneNumber).getAlbumManager();
        MidaFenAPI api = albumManager.getMidaFenAPI();
        for (String name : names) {
            api.createNewBlankAlbum(name);
        }
        // Refreshes the list, then polls until the cache holds one entry per name. count is final
        // so the anonymous Callable can read it.
        albumManager.refreshAlbumList(false);
        final int count = names.length;
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albumManager.getCachedAlbums().size() == count;
            }
        });
        List<AlbumSummary> albums = albumManager.getCachedAlbums();
        // Reversing turns the cached order into the oldest-first order that callers index by.
        Collections.reverse(albums);
        return albums;
    }

    private static void assertActiveDot(ViewGroup dots, int active) {
        // Drawables loaded from the same resource share one ConstantState, so the active dot is
        // found by reference equality.
        Drawable.ConstantState activeDot = dots.getResources().getDrawable(R.drawable.camera_albumview_indicator_active).getConstantState();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Every dot must be active exactly when its index matches, so exactly one dot is
            // highlighted.
            assertEquals("dot " + i, i == active, dots.getChildAt(i).getBackground().getConstantState() == activeDot);
        }
    }

    /**
     * Sends the accelerometer reading of a device turned the given degrees clockwise.
     */
    private static void tilt(ShadowSensorManager sensors, int degrees) {
        // Example: 0 degrees gives an angle of 90°, so gravity is (0, 9.8, 0), upright. 90 degrees
        // gives an angle of 0, so gravity is (-9.8, 0, 0).
        double angle = Math.toRadians(90 - degrees);
        // z is always zero, so the reading describes a device held upright and rotated only in the
        // screen plane.
        float[] gravity = { (float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0f };
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
    }

    private static float turnedTo(View view) {
        // Fails when no animation was started, meaning the button was never turned.
        assertNotNull("not turned", view.getAnimation());
        // Reads the end angle of the view's current animation from its mToDegrees field by
        // reflection.
        return ReflectionHelpers.getField(view.getAnimation(), "mToDegrees");
    }

    /**
     * A camera with a flash, whose pictures are real JPEGs (Robolectric's gives 0 bytes, which cannot
     * be saved).
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, handed back to the jpeg callback as a real camera would do.
         */
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes a blank 64 by 48 RGB image as JPEG, giving non-empty bytes to save.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            // Only the shutter and jpeg callbacks are called, in that order. shutter is called
            // without a null check, so it must not be null.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), mCamera);
        }

        /**
         * With a flash: off, auto and on.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            // Adds the three flash modes to the parameters the base shadow returns, on every call.
            Camera.Parameters parameters = super.getParameters();
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);
            return parameters;
        }
    }
}
