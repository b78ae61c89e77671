/*
 * Gives each test class one server, started before its first test and stopped after its last.
 * TestSupport.startServer sets the server's base URL as the app's API address.
 */
package com.midafen.midafen;

import com.midafen.stubserver.MidaFenStubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The base of the tests that talk to the API server stand-in: one server for each test class.
 */
public abstract class ServerTest {
    protected static MidaFenStubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }
}
