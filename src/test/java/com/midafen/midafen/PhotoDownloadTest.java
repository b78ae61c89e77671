/*
 * Checks that downloads that fail because the server lacks the photo do not block the queue. Ten
 * missing photos are queued ahead of one real photo, and the test waits until the real photo's
 * thumbnail file appears.
 */
package com.midafen.midafen;

import com.midafen.shotvibelib.AlbumServerPhoto;
import com.midafen.shotvibelib.MidaFenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotoDownloadTest extends ServerTest {
    @Test
    public void photosTheServerDoesNotHaveHoldUpNoOtherDownload() throws Exception {
        MidaFenApplication app = TestSupport.logIn(sServer, "2025550171");
        MidaFenAPI api = app.getAlbumManager().getMidaFenAPI();
        long albumId = api.createNewBlankAlbum("Kept").getId();
        TestSupport.addPhotos(api, albumId, 1);
        AlbumServerPhoto kept = api.getAlbumContents(albumId).getPhotos().get(0).getServerPhoto();

        // More photos deleted from the server than there are download threads, queued first
        PhotoFilesManager photoFiles = PhotoFilesManager.getInstance(app);
        for (int i = 0; i < 10; i++) {
            // These URLs point under the server's base URL at files it never had. If each failure
            // held a download thread, the real photo queued last would never start.
            photoFiles.queuePhotoForDownload("gone" + i, sServer.getBaseUrl() + "photos/gone" + i + ".jpg", true, true);
        }
        photoFiles.queuePhotoForDownload(kept.getId(), kept.getUrl(), true, false);

        // The id is appended straight to getPhotoFilesDir, so that path is expected to end with a
        // separator.
        final File thumbnail = new File(photoFiles.getPhotoFilesDir() + kept.getId() + PhotoFilesManager.PhotoSize.Thumb75.getFullExtension());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnail.exists();
            }
        });
    }
}
