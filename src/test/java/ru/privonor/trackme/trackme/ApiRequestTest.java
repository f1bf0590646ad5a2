/*
 * Checks that ApiRequest.post and ApiRequest.get reach the server with their form and query
 * fields, and report the outcome through loopj's callbacks. Each test first posts a registration
 * point and then a track point, and reads back what the server stored. The post and get helpers
 * block until a callback has run, so every assertion sees a finished request. A user name made
 * from System.nanoTime() keeps each test instance's devices and points apart on the server.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import example.server.ServerState;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private static final String API = "https://api.example/track/api.php/api/";

    private ServerState server;
    private final String user = "walker" + System.nanoTime() + "@mail.example";

    /** Records which of loopj's callbacks ran, with the status and body. */
    private static class Outcome extends AsyncHttpResponseHandler {
        /**
         * Boxed so that null means no callback has run yet; the helpers poll until it becomes
         * non-null.
         */
        Boolean success;
        int status;
        String body;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            finish(true, statusCode, responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            finish(false, statusCode, responseBody);
        }

        /**
         * Status and body are set before success, which is the value the polling waits on. A null
         * response body becomes an empty string, so assertions can print and compare it.
         */
        private void finish(boolean success, int statusCode, byte[] responseBody) {
            this.status = statusCode;
            this.body = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
            this.success = success;
        }
    }

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    /**
     * Appends the path to API, sends the request, then blocks in TestSupport.waitFor until Outcome
     * has recorded one of its callbacks.
     */
    private static Outcome post(String path, RequestParams params) {
        Outcome outcome = new Outcome();
        ApiRequest.post(API + path, params, outcome);
        TestSupport.waitFor(() -> outcome.success != null);
        return outcome;
    }

    private static Outcome get(String path, RequestParams params) {
        Outcome outcome = new Outcome();
        ApiRequest.get(API + path, params, outcome);
        TestSupport.waitFor(() -> outcome.success != null);
        return outcome;
    }

    /**
     * Builds the fields one location point is posted with. Only the method, session and timestamp
     * vary; every point gets the same coordinates and the same other values.
     */
    private RequestParams point(String method, String session, String date) {
        RequestParams params = new RequestParams();
        params.put("username", user);
        params.put("phonenumber", "install-1");
        params.put("sessionid", session);
        params.put("locationmethod", method);
        // As the app does: the date is URL-encoded before the form encoding.
        params.put("date", URLEncoder.encode(date, StandardCharsets.UTF_8));
        params.put("latitude", "55.75");
        params.put("longitude", "37.61");
        params.put("speed", "1.5");
        params.put("distance", "0.2");
        params.put("accuracy", "8.0");
        params.put("extrainfo", "0.0");
        params.put("eventtype", "android");
        params.put("direction", "90.0");
        return params;
    }

    @Test
    public void postsAndGetsArriveWithTheirParams() {
        // A point with method "Registration" is expected to register the phone number as one of
        // the user's devices, which the devices check below confirms.
        Outcome registered = post("location/", point("Registration", "reg", "2024-05-01 10:00:00"));
        assertTrue(registered.body, registered.success);
        assertEquals("install-1", server.devices(user).get("install-1"));

        Outcome stored = post("location/", point("gps", "s1", "2024-05-01 10:05:00"));
        assertTrue(stored.body, stored.success);
        List<Map<String, String>> points = server.points(user, "s1");
        assertEquals(1, points.size());
        // The date comes back in plain text, although point() URL-encodes it once before the form
        // encoding adds a second layer.
        assertEquals("2024-05-01 10:05:00", points.get(0).get("date"));
        assertEquals("55.75", points.get(0).get("latitude"));

        RequestParams query = new RequestParams();
        query.put("id", "s1");
        query.put("username", user);
        query.put("phonenumber", "install-1");
        query.put("start", 0);
        query.put("limit", 1000);
        Outcome comments = get("comments/", query);
        assertTrue(comments.body, comments.success);
        // A track with no comments answers exactly this empty results array.
        assertEquals("{\"results\":[]}", comments.body);
        Map<String, String> request = server.lastRequest("comments/");
        assertEquals("GET", request.get("method"));
        assertEquals("s1", request.get("id"));
        assertEquals(user, request.get("username"));
        // The int limit put into RequestParams reaches the server as the string "1000".
        assertEquals("1000", request.get("limit"));
    }

    @Test
    public void aKnownTrackAnswersSuccessAndAnUnknownOneFailure() {
        post("location/", point("Registration", "reg", "2024-05-02 08:00:00"));
        post("location/", point("gps", "s2", "2024-05-02 08:01:00"));
        RequestParams params = new RequestParams();
        params.put("username", user);
        params.put("phonenumber", "install-1");

        // The track id travels in the path, while user name and phone number go as form fields.
        Outcome known = post("routesformap/s2", params);
        assertTrue(known.body, known.success);
        assertTrue(known.body, known.body.contains("\"gpsTime\":\"2024-05-02 08:01:00\""));

        Outcome unknown = post("routesformap/no-such-track", params);
        assertEquals(Boolean.FALSE, unknown.success);
        // The server answers 404 for an unknown track, and loopj delivers that to onFailure, so
        // success is FALSE rather than null.
        assertEquals(404, unknown.status);
    }
}
