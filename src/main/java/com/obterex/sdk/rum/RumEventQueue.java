/*
 * Buffers serialized RUM events as strings and posts them in batches to the configured endpoint.
 * add() appends an event, and once the size reaches the threshold it moves the whole deque into a
 * buffer and flushes it; forceFlush does the same at any size. flush splits the lines into signed
 * requests of at most 99 lines, and a failed request puts its lines back at the front of the
 * deque. save and restore keep pending lines in local storage as one newline-joined string. The
 * configuration sits in static fields set by the constructor, so the latest queue's settings apply
 * to every instance.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {
    /**
     * For example, 250 events go out as requests of 99, 99 and 52 lines.
     */
    private static final int REQUEST_BATCH_SIZE = 99;
    /**
     * Once the deque holds this many lines, add() drops new messages and putBack stops returning
     * lines.
     */
    private static final int QUEUE_LIMIT = 512;
    private static final String LOG_TAG = RumEventQueue.class.getSimpleName();
    private static final String KEY_RUM_EVENTS = "Rum";
    private static String appId;
    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }

    private static String appTag;
    private static String appKey;
    private static String endpoint;
    private static String rumVersion;
    private static int threshold;
    /**
     * The deque is shared by caller threads and Volley error callbacks; the steps that read and
     * then change it run under synchronized on the deque.
     */
    private final Deque<String> rumEventDeque;

    public RumEventQueue(String appId, String appTag, String appKey, String rumVersion,
                         String endpoint, int threshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;
        this.rumEventDeque = new LinkedBlockingDeque<String>();
    }

    /**
     * Each stored line goes back through add(), so a restore can itself trigger flushes at the
     * threshold, and lines over the limit are dropped. Because lines are split on newline, an
     * event string must not contain one.
     */
    public void restore() {
        String messages = LocalStorageUtils.retrieve(KEY_RUM_EVENTS, null);
        if (messages != null) {
            for (String message : messages.split("\\n")) {
                add(message);
            }
            LocalStorageUtils.wipe(KEY_RUM_EVENTS);
        }
    }

    /**
     * Joining with a leading "\n" and then taking substring(1) drops the first separator:
     * ["a","b"] becomes "\na\nb" and then "a\nb". An empty deque stores nothing.
     */
    public void save() {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() != 0) {
                String messages = "";
                for (String message : rumEventDeque) {
                    messages += "\n" + message;
                }
                LocalStorageUtils.save(KEY_RUM_EVENTS, messages.substring(1));
                rumEventDeque.clear();
            }
        }
    }

    public void add(RumBaseEvent event) {
        add(event.toString());
    }

    private void add(String message) {
        if (rumEventDeque.size() < QUEUE_LIMIT) {
            synchronized (rumEventDeque) {
                rumEventDeque.add(message);
                Log.i(LOG_TAG, "RUM queue size: " + rumEventDeque.size());
                // Copying and clearing inside the lock means events added during the send land in
                // a fresh deque and are not sent twice; with threshold 1, each add sends a
                // one-line request.
                if (rumEventDeque.size() >= threshold) {
                    Deque<String> buffer = new LinkedBlockingDeque<String>(rumEventDeque);
                    rumEventDeque.clear();
                    flush(buffer);
                }
            }
        }
    }

    /**
     * Each line is added at the head, so retrying [a,b,c] leaves c,b,a at the front. A false
     * return tells the caller the deque is full, so it stops.
     */
    private boolean putBack(String message) {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }
            rumEventDeque.addFirst(message);
        }
        return true;
    }

    public void forceFlush() {
        // Sent events leave the queue, as in add(), so a later flush does not send them again.
        Deque<String> buffer;
        synchronized (rumEventDeque) {
            buffer = new LinkedBlockingDeque<String>(rumEventDeque);
            rumEventDeque.clear();
        }
        flush(buffer);
    }

    /**
     * All batches in one call share a single timestamp and a signature made from the tag, that
     * timestamp and the key.
     */
    public void flush(Deque<String> deque) {
        String ts = "" + System.currentTimeMillis();
        String signature = ContextUtils.makeSignature(appTag, ts, appKey);
        int count = 0;
        ArrayList<String> container = new ArrayList<>();
        for (String message : deque) {
            container.add(message);
            count++;
            if (count == REQUEST_BATCH_SIZE) {
                // each request carries only its own batch
                final ArrayList<String> batch = new ArrayList<>(container);
                container.clear();
                // num is the number of lines in this batch, which is always 99 in this branch.
                final String url = endpoint + "?tag=" + appTag + "&timestamp=" + ts
                        + "&num=" + count + "&signature=" + signature;
                String messages = TextUtils.join("\n", batch);
                ObterexStringRequest request = new ObterexStringRequest(url,
                        messages, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "RUM events flushed, request: " + url);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Returned lines are sent again with the next threshold flush or
                        // forceFlush.
                        for (String message : batch) {
                            if (!putBack(message)) {
                                break;
                            }
                        }
                    }
                });
                NetworkUtils.add(request);
                // The count resets so the next batch counts from zero.
                count = 0;
            }
        }
        // Sends the lines left after the last full batch, for example 52 of 250; an empty deque
        // sends no request.
        if (count != 0) {
            final String url = endpoint + "?tag=" + appTag + "&timestamp=" + ts + "&num=" + count + "&signature=" + signature;
            String messages = TextUtils.join("\n", container);
            ObterexStringRequest request = new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(LOG_TAG, "RUM events flushed, request: " + url);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // container is not cleared after this request, so on failure it still holds
                    // exactly the lines of the last partial batch.
                    for (String message : container) {
                        if (!putBack(message)) {
                            break;
                        }
                    }
                }
            });
            NetworkUtils.add(request);
        }
    }
}
