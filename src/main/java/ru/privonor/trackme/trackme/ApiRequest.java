/*
 * Wraps one shared asynchronous HTTP client in static calls. get sends a GET, while post and its
 * three aliases (send, sendRequest and request) all end in the same POST. logResponse turns an
 * outcome into one log line, at debug level on success and at error level with the stack trace on
 * failure, and logResult only forwards to it.
 */
package ru.privonor.trackme.trackme;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * The app's HTTP helper: one loopj client for the whole app. GET sends the params as the query,
 * the other names POST them form-encoded. The handler's callbacks arrive on the looper of the
 * thread that created the handler.
 */
public class ApiRequest {

    /**
     * Static and shared by every caller, so any setting applied to it affects all requests in the
     * process.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(url, params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }

    public static void send(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        post(url, params, handler);
    }

    public static void sendRequest(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        post(url, params, handler);
    }

    public static void request(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        post(url, params, handler);
    }

    /**
     * Logs the outcome of a request: status, url, params and body as text, and the error when
     * there is one.
     */
    public static void logResponse(String tag, String message, String url, RequestParams params, byte[] body,
                                   Header[] headers, int status, Throwable error) {
        // A null body becomes empty text; a non-null body is decoded with the platform default
        // charset. Headers are not included.
        String text = message + ": status " + status + ", url " + url + ", params " + params
                + ", body " + (body == null ? "" : new String(body));
        // The error argument alone picks the level, not the status code.
        if (error == null) {
            Log.d(tag, text);
        } else {
            Log.e(tag, text, error);
        }
    }

    public static void logResult(String tag, String message, String url, RequestParams params, byte[] body,
                                 Header[] headers, int status, Throwable error) {
        logResponse(tag, message, url, params, body, headers, status, error);
    }
}
