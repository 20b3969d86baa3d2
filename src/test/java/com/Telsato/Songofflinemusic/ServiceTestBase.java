/*
 * Gives each test a fresh SongServer and ServiceHost before it runs, and closes the server after.
 * fetch, download and named build the intents the tests send through host.
 */
package com.Telsato.Songofflinemusic;

import static com.Telsato.Songofflinemusic.ServiceHost.EXTRA;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;

/**
 * A song server and a started AudioCacheService for each test, and the intents the tests send.
 */
abstract class ServiceTestBase {

    SongServer server;
    ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // Closing also opens the server's gate, so a held slow download does not keep its response
        // open.
        server.close();
    }

    /**
     * Downloads uri and waits until it is in the cache.
     */
    void fetch(final String uri) throws Exception {
        host.send(download(uri));
        // Waits on cache state rather than a broadcast, so it ends as soon as isInCache answers
        // true.
        host.runUntil(() -> host.service.isInCache(uri));
    }

    static Intent download(final String uri) {
        return ServiceHost.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    static Intent named(final String action, final String fileName) {
        return ServiceHost.action(action).putExtra(EXTRA + "FILENAME", fileName);
    }
}
