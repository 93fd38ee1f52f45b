/*
 * Checks that an install-referrer broadcast leads to a ping recorded by the BackendServer test
 * double. One path sends the broadcast to the app; the other calls HasOffer.onReceive directly on
 * an instance built with an offer URL. pings() counts the recorded queries that contain the
 * referrer. Each test uses a random referrer, so pings left by other tests never match.
 */
package com.lantadex.hasoffer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import stub.backend.BackendServer;

import static com.lantadex.drawing.GmsTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** The install referrer broadcast reaches the tracking server. */
@RunWith(RobolectricTestRunner.class)
public class HasOfferTest {

    /**
     * Matches by substring, and the random referrer keeps the match unique. The first test asserts
     * a count of exactly 1, so a doubled ping fails.
     */
    private static long pings(String referrer) {
        return BackendServer.referrerPings().stream().filter(q -> q.contains(referrer)).count();
    }

    @Test
    public void installReferrerIsPinged() throws Exception {
        BackendServer.start();
        Context app = RuntimeEnvironment.getApplication();
        String referrer = "test-" + UUID.randomUUID();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);

        // The broadcast reaches receivers declared for this action; idling runs their onReceive on
        // the main looper.
        app.sendBroadcast(install);
        shadowOf(Looper.getMainLooper()).idle();
        // The ping is recorded for the next start's initialize()
        waitUntil(() -> pings(referrer) == 1 && app.getSharedPreferences("_HasOfferPrefs_", Context.MODE_PRIVATE).contains("_HOCalled_"));
    }

    @Test
    public void theOfferUrlGivenAtInitializeIsPinged() throws Exception {
        BackendServer.start();
        Context app = RuntimeEnvironment.getApplication();
        String referrer = "test-" + UUID.randomUUID();
        // The URL given here should be the base of the ping.
        HasOffer hasOffer = new HasOffer(app, "http://tracking.example/aff_lsr?offer_id=9");

        hasOffer.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // The query must begin with the offer URL's own query, "offer_id=9&". That means the
        // referrer is added after the given parameters, not in their place.
        waitUntil(() -> BackendServer.referrerPings().stream().anyMatch(q -> q.startsWith("offer_id=9&") && q.contains(referrer)));
    }
}
