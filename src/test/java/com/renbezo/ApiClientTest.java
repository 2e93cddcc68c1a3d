/*
 * Calls Renbezo's static API methods directly against the in-process test server, each with a
 * Reply that records the JSON and whether the failure callback ran. await polls the main looper
 * through waitFor until a callback has set done, then the test reads the recorded fields. The
 * tests cover a paged stream read while signed out, a call refused without a session and accepted
 * with one, and an error reply whose messages getErrors returns.
 */
package com.renbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.renbezo.net.Renbezo;
import com.renbezo.net.http.AsyncHttpResponse;
import com.renbezo.net.http.JsonHttpResponseHandler;
import com.renbezo.net.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;

/** The API client against the stand-in server: paging, the session cookie, error replies. */
public class ApiClientTest extends AppTest {

    /**
     * Each callback sets done last, after json and failed, and done is volatile. So once await
     * sees done, the other two fields are already written.
     */
    static class Reply extends JsonHttpResponseHandler {
        JSONObject json;
        boolean failed;
        volatile boolean done;

        @Override
        public void onFinish(JSONObject response) {
            json = response;
            done = true;
        }

        @Override
        public void onFailure(JSONObject response, AsyncHttpResponse httpResponse) {
            json = response;
            failed = true;
            done = true;
        }
    }

    static Reply await(Reply r) {
        waitFor(() -> r.done);
        return r;
    }

    @Test
    public void streamPagesReadSignedOut() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(37.7525);
        here.setLongitude(-122.4184);
        RequestParams params = Renbezo.getParamsDeals(here, null, null, 2);
        params.put("per_page", "10");
        params.put("sort", "nearest");
        Reply r = new Reply();
        Renbezo.sightings(params, r);
        await(r);

        assertFalse(r.failed);
        assertEquals(200, Renbezo.getStatusCode(r.json));
        // The seed data's twelve sightings make two pages; the second is the last.
        assertEquals(2, Renbezo.getTotalPages(r.json));
        assertNull(Renbezo.nextPageLink(r.json));
        assertEquals(2, r.json.getJSONObject("data").getJSONArray("sightings").length());
    }

    @Test
    public void theSessionCookieCarriesCallsThatNeedIt() {
        Reply before = new Reply();
        // Without a sign-in the client holds no session cookie, so the server answers 401 and the
        // failure callback runs.
        Renbezo.followPerson(4, before);
        await(before);
        assertTrue(before.failed);
        assertEquals(401, Renbezo.getStatusCode(before.json));

        // Signing in through the app's own handler stores the session cookie on the shared client,
        // which the next call then sends.
        signIn("ann@example.com", "annpass1");
        Reply after = new Reply();
        Renbezo.followPerson(4, after);
        await(after);
        assertFalse(after.failed);
        synchronized (server.store()) {
            assertTrue(server.store().follows(1, "people", 4));
        }
    }

    @Test
    public void errorMessagesReachGetErrors() throws Exception {
        Reply r = new Reply();
        // A wrong password gets 401, with at least one non-empty message in the errors array.
        Renbezo.session("ann@example.com", "wrong-password", r);
        await(r);
        assertTrue(r.failed);
        assertEquals(401, Renbezo.getStatusCode(r.json));
        assertTrue(Renbezo.getErrors(r.json).getString(0).length() > 0);
    }
}
