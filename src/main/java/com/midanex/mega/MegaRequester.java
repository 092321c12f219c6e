/*
 * Sends JSON command batches by asynchronous HTTP POST, tagging each request with a sequence id in
 * the query string. A bare AGAIN code or a transport failure schedules a retry with a growing
 * delay. A SID code, or "nosession" in the URL, refreshes the session through MegaApi and resends
 * with the new sid. Any other body is parsed by MegaResponse and passed to the listener. The retry
 * and session counters are static and shared by all requests.
 */
package com.midanex.mega;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MegaRequester {
    public interface MegaResponseListener {
        public void onResponse(MegaResponse response);
    }

    /**
     * Starts at a random value so ids differ between runs; each buildUrl call increments it before
     * use.
     */
    private static int sequence_number = 0;

    static {
        sequence_number = new Random().nextInt(1000000);
    }

    /**
     * The endpoint can be overridden with the mega.api.url system property.
     */
    private static String secure_request_url = System.getProperty("mega.api.url", "https://eu.api.mega.co.nz/cs?");

    /**
     * Builds the base URL plus id=<next sequence> plus each parameter, with values URL-encoded and
     * keys appended as they are; null params give just the id.
     */
    private static String buildUrl(Map<String, String> params) {
        sequence_number++;

        String url = secure_request_url;
        try {
            url += "id=" + URLEncoder.encode(String.valueOf(sequence_number), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            MegaRequester.log("encod");
        }
        if (params == null) {
            return url;
        }

        for (String key : params.keySet()) {
            try {
                url += "&" + key + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                //encoding not supported exception...
                MegaRequester.log("encos");
            }
        }

        return url;
    }

    /**
     * Counts session refreshes in a row across all requests; once it reaches 5, SID errors and
     * "nosession" URLs no longer trigger a refresh.
     */
    static int failedSessions = 0;

    static void executeRequest(final String url,
                               final String post,
                               final MegaResponseListener listener,
                               final int tryCount) {

        // tryCount starts at 0, so up to six attempts are made before SERVER_CONNECTION_PROBLEM is
        // reported.
        if (tryCount > 5) {
            log("too many errors!");
            listener.onResponse(MegaResponse.fromError(MegaError.SERVER_CONNECTION_PROBLEM));
            return;
        }
        // A URL marked "nosession" gets a new session before it is first sent.
        if (url.indexOf("nosession") != -1 && failedSessions < 5) {
            updateSession(url, post, listener, tryCount);
            return;
        }

        AdvancedRequestParams requestParams = new AdvancedRequestParams();
        requestParams.setPlainPost(post);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String serverResponse) {
                // A null body on success is dropped, so the listener is never called for it.
                if (serverResponse != null) {
                    process(serverResponse, null);
                }
            }

            private void process(String serverResponse, Throwable error) {
                MegaError megaError = null;
                try {
                    // Only a body that is a bare integer parses here; JSON bodies leave megaError
                    // null.
                    megaError = MegaError.getErrorByCode(Integer.valueOf(serverResponse));
                } catch (NumberFormatException nfe) {
                    /* do nothing, megaError stays null */
                }
                log("megaerror " + megaError);
                if (megaError == MegaError.AGAIN) {

                    log("again");
                    Handler h = new Handler();
                    // The delay grows linearly: tryCount 0 retries at once, 1 after 1000 ms, 2
                    // after 2000 ms. new Handler() needs a Looper on the callback's thread.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeRequest(url, post, listener, tryCount + 1);
                        }
                    }, tryCount * 1000);

                    return;
                }
                if (megaError == MegaError.SID && failedSessions < 5) {
                    updateSession(url, post, listener, tryCount);
                    return;
                }
                if (megaError != null) {
                    log("unhandled error " + megaError);
                }
                // Any outcome that is not a refresh resets the shared session counter.
                failedSessions = 0;
                if (error != null) {
                    //retry after a delay
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeRequest(url, post, listener, tryCount + 1);
                        }
                    }, tryCount * 1000);

                } else {
                    // Numeric codes other than AGAIN and SID also reach here and are turned into
                    // errors by MegaResponse.fromJson.
                    MegaResponse response = MegaResponse.fromJson(serverResponse);
                    listener.onResponse(response);
                }
            }

            @Override
            public void onFailure(Throwable error, String serverResponse) {
                log("failure " + serverResponse);
                process(serverResponse, error);

            }
        });
    }

    static void updateSession(final String url,
                              final String post,
                              final MegaResponseListener listener,
                              final int tryCount) {

        // Clears the stored sid before fetching a new one, and each call counts toward the
        // failedSessions limit.
        MegaApi.session_id = null;
        failedSessions++;
        MegaApi.updateSessionId(new MegaApi.GenericListener() {
            @Override
            public void onResult(MegaError error) {
                if (error != null) {
                    listener.onResponse(MegaResponse.fromError(error));
                    return;
                }
                failedSessions = 0;

                // Replaces only the first sid value; a URL without a sid parameter is resent
                // unchanged.
                String fixedUrl = url.replaceFirst("sid=[^=&]+", "sid=" + MegaApi.session_id);
                log("old url " + hideSession(url));
                log("fixedUrl: " + hideSession(fixedUrl));
                executeRequest(fixedUrl, post, listener, tryCount + 1);

            }
        });

    }

    // keeps the session id out of the log
    private static String hideSession(String url) {
        return url.replaceAll("sid=[^=&]+", "sid=***");
    }

    /**
     * Wraps a single command object in a one-element batch array.
     */
    public static void makeRequest(Map<String, String> getParams, JSONObject post, MegaResponseListener listener) {
        JSONArray postArray = new JSONArray();
        postArray.put(post);
        makeRequest(getParams, postArray, listener);
    }

    /**
     * Copies the string parameters into one JSON command object sent as a one-element batch.
     */
    public static void makeRequest(Map<String, String> getParams, Map<String, String> postParams, MegaResponseListener listener) {
        JSONArray arr = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            for (String key : postParams.keySet()) {
                obj.put(key, postParams.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        arr.put(obj);

        makeRequest(getParams, arr, listener);
    }

    /**
     * Each call uses a new sequence id and starts at tryCount 0.
     */
    public static void makeRequest(Map<String, String> getParams, JSONArray postParams, MegaResponseListener listener) {

        final String url = buildUrl(getParams);
        final String post = postParams.toString();
        log(hideSession(url));
        log(post);
        executeRequest(url, post, listener, 0);
    }

    public static void log(String message) {
        Util.log("Request", message);
    }


}
