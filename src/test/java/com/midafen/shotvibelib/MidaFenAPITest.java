/*
 * Calls MidaFenAPI directly against the test server. It covers SMS registration and its token
 * round trip, readable HTTP errors, adding members and rename rights, and how NetworkStatusManager
 * reports and logs each request's outcome. Each test builds its own API objects; only the static
 * base URL is shared, so it is restored after every test.
 */
package com.midafen.shotvibelib;

import com.midafen.midafen.AndroidHTTPLib;
import com.midafen.midafen.ServerTest;
import com.midafen.midafen.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MidaFenAPITest extends ServerTest {
    private final HTTPLib mHttpLib = new AndroidHTTPLib();

    @After
    public void restoreBaseUrl() {
        MidaFenAPI.setBaseUrl(sServer.getBaseUrl());
    }

    private MidaFenAPI api(AuthData authData) {
        return new MidaFenAPI(mHttpLib, new NetworkStatusManager(), authData);
    }

    /**
     * A base URL where nothing listens.
     */
    static String unreachableBaseUrl() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket straight away leaves that
        // port with no listener, so connections to it fail.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/";
    }

    @Test
    public void registersWithTheSmsCodeOnly() throws Exception {
        // "12" is too short to be a phone number, so no token comes back.
        assertNull(MidaFenAPI.authorizePhoneNumber(mHttpLib, "12", "US", "test", null));

        MidaFenAPI.SMSConfirmationToken sent = MidaFenAPI.authorizePhoneNumber(mHttpLib, "(202) 555-0120", "US", "test", null);
        String code = sServer.getLastSmsCode();
        // As PhoneRegisterActivity hands it to VerificationCodeActivity
        MidaFenAPI.SMSConfirmationToken token = MidaFenAPI.SMSConfirmationToken.Deserialize(sent.serialize());

        // A wrong code gives null rather than an exception, and the token stays usable for the
        // right code afterwards.
        assertNull(MidaFenAPI.confirmSMSCode(mHttpLib, token, "0000"));

        AuthData authData = MidaFenAPI.confirmSMSCode(mHttpLib, token, code);
        assertEquals("US", authData.getDefaultCountryCode());
        // The profile fetched with the new credentials has the same id, which shows the returned
        // AuthData is logged in.
        assertEquals(authData.getUserId(), api(authData).getUserProfile(authData.getUserId()).getMemberId());
    }

    @Test
    public void httpErrorGivesReadableMessage() throws Exception {
        AuthData authData = TestSupport.register(sServer, "2025550121");
        try {
            api(authData).getAlbumContents(9999);
            fail();
        } catch (APIException e) {
            // A 404 becomes the server's text plus the status code, while the technical message
            // keeps the method and full URL.
            assertEquals("Album not found (HTTP 404)", e.getMessage());
            assertEquals(e.getMessage(), e.getLocalizedMessage());
            assertTrue(e.getTechnicalMessage(), e.getTechnicalMessage().contains("GET " + sServer.getBaseUrl() + "albums/9999/"));
        }
    }

    @Test
    public void membersAreAddedAndOnlyTheCreatorRenames() throws Exception {
        AuthData owner = TestSupport.register(sServer, "2025550122");
        AuthData friend = TestSupport.register(sServer, "2025550123");
        long albumId = api(owner).createNewBlankAlbum("Ours").getId();

        // "555" is too short to be a number for country "US", so this is the one request expected
        // to fail.
        MidaFenAPI.MemberAddRequest invalid = new MidaFenAPI.MemberAddRequest("Bob", "555");
        List<MidaFenAPI.MemberAddRequest> requests = Arrays.asList(
                new MidaFenAPI.MemberAddRequest("Friend", "(202) 555-0123"),
                invalid,
                new MidaFenAPI.MemberAddRequest("Carol", "2025550124"));
        ArrayList<MidaFenAPI.MemberAddFailure> failures = api(owner).albumAddMembers(albumId, requests, "US");
        assertEquals(1, failures.size());
        // assertSame shows the failure carries the caller's own request object.
        assertSame(invalid, failures.get(0).getMemberAddRequest());

        AlbumContents contents = api(friend).getAlbumContents(albumId);
        assertEquals(3, contents.getMembers().size());
        // Index 1 is the registered friend, already JOINED. Index 2 is Carol, whose unregistered
        // number only gets an SMS invite.
        assertEquals(friend.getUserId(), contents.getMembers().get(1).getUser().getMemberId());
        assertEquals(AlbumMember.InviteStatus.JOINED, contents.getMembers().get(1).getInviteStatus());
        assertEquals("Carol", contents.getMembers().get(2).getUser().getMemberNickname());
        assertEquals(AlbumMember.InviteStatus.SMS_SENT, contents.getMembers().get(2).getInviteStatus());

        // The friend's rename returns false and changes nothing; the creator's rename succeeds.
        assertFalse(api(friend).albumChangeName(albumId, "Mine"));
        assertTrue(api(owner).albumChangeName(albumId, "Renamed"));
        assertEquals("Renamed", api(friend).getAlbumContents(albumId).getName());
    }

    @Test
    public void networkStatusFollowsTheLastRequest() throws Exception {
        NetworkStatusManager networkStatusManager = new NetworkStatusManager();
        final List<Boolean> changes = Collections.synchronizedList(new java.util.ArrayList<Boolean>());
        assertTrue(networkStatusManager.registerListener(new NetworkStatusManager.Listener() {
            @Override
            public void networkStatusChanged(boolean networkOnline) {
                changes.add(networkOnline);
            }
        }));
        MidaFenAPI api = new MidaFenAPI(mHttpLib, networkStatusManager, TestSupport.register(sServer, "2025550125"));

        MidaFenAPI.setBaseUrl(unreachableBaseUrl());
        try {
            api.getAlbums();
            fail();
        } catch (APIException e) {
            // The thrown exception is the very object stored in the first log entry.
            assertSame(e, networkStatusManager.getNetworkRequestsLog().get(0).getError());
        }
        MidaFenAPI.setBaseUrl(sServer.getBaseUrl());
        api.getAlbums();
        try {
            api.getAlbumContents(9999);
            fail();
        } catch (APIException e) {
            // An HTTP error: the server was reached
        }

        // The listener hears only changes: offline on the failed connection, online on the next
        // success, and nothing for the 404 because the server answered.
        assertEquals(Arrays.asList(false, true), changes);
        List<NetworkStatusManager.LogEntry> log = networkStatusManager.getNetworkRequestsLog();
        // All three requests are logged oldest first, and the 404 is recorded with its error.
        assertEquals(3, log.size());
        assertFalse(log.get(0).isSuccessfulRequest());
        assertTrue(log.get(1).isSuccessfulRequest());
        assertNotNull(log.get(2).getError());
    }
}
