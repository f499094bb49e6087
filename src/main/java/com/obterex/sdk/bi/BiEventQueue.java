/*
 * Buffers analytics event strings in two in-memory deques, one for Core and one for Custom events,
 * and sends them to a collection endpoint in signed batches. add() appends under the deque's lock
 * and drops the oldest entries past a cap. Once the deque reaches the threshold, add() moves its
 * contents into a buffer and flushes it; forceFlush drains both deques the same way. flush()
 * splits a buffer into requests of at most 99 messages, and a failed request puts its messages
 * back at the front of their deque. saveAll and restoreAll move pending events to and from local
 * storage as newline-joined text keyed by the tag's name.
 */
package com.obterex.sdk.bi;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class BiEventQueue {
    private final static String LOG_TAG = BiEventQueue.class.getSimpleName();

    /**
     * This is the cap for each deque: add() drops entries from the head, and putBack refuses, once
     * this size is reached.
     */
    private final static int QUEUE_LIMIT = 512;
    /**
     * Messages per request; a buffer of 250 messages goes out as batches of 99, 99 and 52.
     */
    private final static int REQUEST_BATCH_SIZE = 99;

    /**
     * These fields are static, so every instance shares them and the most recent constructor call
     * sets the values read here and by the static getters.
     */
    private static String appTag;
    private static String appKey;
    private static String dataVersion;
    private static String endpoint;
    /**
     * The deque size at which add() flushes; a value of 1 sends each event as soon as it is added.
     */
    private static int threshold;

    private final Deque<String> kpiEventDeque;
    private final Deque<String> customEventDeque;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BiEventQueue(final String appTag,
                        final String appKey,
                        final String dataVersion,
                        final String endpoint,
                        final int threshold) {
        this.appTag = appTag;
        this.appKey = appKey;
        this.dataVersion = dataVersion;
        this.endpoint = endpoint;
        this.threshold = threshold;

        kpiEventDeque = new LinkedBlockingDeque<>();
        customEventDeque = new LinkedBlockingDeque<>();
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    private void restore(final EventTag eventTag) {
        // Null means nothing was stored, and then only the wipe below runs.
        final String messages = LocalStorageUtils.retrieve(eventTag.name(), null);

        if (messages != null) {
            // Each line is one event, matching how save() joined them. Going through add() applies
            // the cap and threshold, so a restore can itself trigger a flush.
            final String[] jsonEvents = messages.split("\\n");
            for (final String event : jsonEvents) {
                add(eventTag, event);
            }
        }


        // Wiped after re-adding, so the same events are not restored a second time.
        LocalStorageUtils.wipe(eventTag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    private void save(final EventTag eventTag) {
        final Deque<String> deque = getDequeByTag(eventTag);

        synchronized (deque) {
            if (deque.size() != 0) {
                // Every event is prefixed with a newline and substring(1) drops the first one. For
                // two events a and b the string is newline, a, newline, b, and what is stored is
                // a, newline, b.
                String messages = "";
                for (String event : deque) {
                    messages += "\n" + event;
                }

                LocalStorageUtils.save(eventTag.name(), messages.substring(1));
                // Cleared after saving, so until restoreAll runs the events exist only in storage.
                deque.clear();
            }
        }
    }

    public void add(final BiBaseEvent event) {
        add(event.getEventTag(), event.toString());
    }

    public void add(final EventTag eventTag, final String message) {
        final Deque<String> deque = getDequeByTag(eventTag);

        synchronized (deque) {
            // Removes the oldest entry from the head until there is room. With 512 queued, one is
            // removed, leaving 511, and the new message makes 512 again.
            while (deque.size() >= QUEUE_LIMIT) {
                deque.remove();
            }

            deque.add(message);
            Log.i(LOG_TAG, eventTag.name() + " queue size: " + deque.size());

            // Copies and clears under the lock, so later adds start from an empty deque. flush is
            // called while the lock is still held.
            if (deque.size() >= threshold) {
                final Deque<String> buffer = new LinkedBlockingDeque<>(deque);
                deque.clear();
                flush(eventTag, buffer);
            }
        }
    }

    /**
     * Returns false when the deque is full so the caller stops re-adding. addFirst places the
     * message ahead of any events queued since.
     */
    private boolean putBack(final EventTag eventTag, final String message) {
        final Deque<String> deque = getDequeByTag(eventTag);

        synchronized (deque) {
            if (deque.size() >= QUEUE_LIMIT) {
                return false;
            }

            deque.addFirst(message);
            return true;
        }
    }

    /**
     * Sends whatever is queued regardless of the threshold; an empty deque yields an empty buffer,
     * and flush then sends nothing.
     */
    public void forceFlush() {
        flush(EventTag.Core, drain(kpiEventDeque));
        flush(EventTag.Custom, drain(customEventDeque));
    }

    /**
     * Sent events leave the queue, as in add(), so a later flush does not send them again.
     */
    private Deque<String> drain(final Deque<String> deque) {
        synchronized (deque) {
            final Deque<String> buffer = new LinkedBlockingDeque<>(deque);
            deque.clear();
            return buffer;
        }
    }

    private void flush(final EventTag eventTag, final Deque<String> deque) {
        // One tag, timestamp and signature are computed per flush and shared by every batch
        // request it sends.
        final String tag = appTag + eventTag.getTagSuffix();
        final String timestamp = "" + System.currentTimeMillis();
        final String signature = ContextUtils.makeSignature(tag, timestamp, appKey);

        ArrayList<String> container = new ArrayList<>();
        int count = 0;

        for (final String message : deque) {
            container.add(message);
            ++count;

            // At 99 messages the batch is sent, then the count restarts with a fresh list, so
            // later messages never enter a list already captured by a request.
            if (count == REQUEST_BATCH_SIZE) {
                // each request keeps its own batch so failed messages can be put back
                final ArrayList<String> batch = container;
                // The num parameter carries this request's message count; the messages themselves
                // go in the body, joined by newlines.
                final String url =
                        endpoint + "?tag=" + tag +
                                "&timestamp=" + timestamp +
                                "&num=" + count +
                                "&signature=" + signature;
                final String messages = TextUtils.join("\n", container);

                NetworkUtils.add(new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "BI events flushed, request: " + url + "  message:" + messages);
                        //recode the BI report json
                        if(ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                            JSONObject BIJson = new JSONObject();
                            try {
                                BIJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                                String eventName = new JSONObject(messages).getString("event");
                                BIJson.put("event_name",eventName);
                                BIJson.put("url", url);
                                BIJson.put("event_param", messages);
                                Log.e("suiyi", "BITestJson:" + BIJson.toString());
                                ObterexBi.getInstance().BiTestArray.put(BIJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());
                        if(ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                            //recode the BI report json
                            JSONObject BIJson = new JSONObject();
                            try {
                                BIJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                                String eventName = new JSONObject(messages).getString("event");
                                BIJson.put("event_name",eventName);
                                BIJson.put("url", url);
                                BIJson.put("event_param", messages);
                                Log.e("suiyi", "BITestJson:" + BIJson.toString());
                                ObterexBi.getInstance().BiTestArray.put(BIJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The batch is reversed and then re-added with addFirst, so it ends up at
                        // the front in its first order: a, b, c reverses to c, b, a, and pushing
                        // each to the front gives a, b, c. At the first refusal from a full deque
                        // the loop stops and the rest of the batch is dropped.
                        synchronized (batch) {
                            Collections.reverse(batch);
                            for (final String message : batch) {
                                if (!putBack(eventTag, message)) {
                                    break;
                                }
                            }
                        }
                    }
                }));

                count = 0;
                container = new ArrayList<>();
            }
        }

        // A remainder under 99 goes in one last request. When the buffer was empty or an exact
        // multiple of 99, count is 0 and nothing more is sent.
        if (count != 0) {
            final ArrayList<String> batch = container;

            final String url =
                    endpoint + "?tag=" + tag +
                            "&timestamp=" + timestamp +
                            "&num=" + count +
                            "&signature=" + signature;
            final String messages = TextUtils.join("\n", container);

            NetworkUtils.add(new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(LOG_TAG, "BI events flushed, request: " + url);
                    //recode the BI report json
                    if(ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                        JSONObject BIJson = new JSONObject();
                        try {
                            BIJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                            String eventName = new JSONObject(messages).getString("event");
                            BIJson.put("event_name", eventName);
                            BIJson.put("url", url);
                            BIJson.put("event_param", messages);
                            Log.e("suiyi", "BITestJson:" + BIJson.toString());
                            ObterexBi.getInstance().BiTestArray.put(BIJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());

                    // Puts the batch back at the front in its first order, as the full-batch error
                    // handler does, stopping once the deque is full.
                    synchronized (batch) {
                        Collections.reverse(batch);
                        for (final String message : batch) {
                            if (!putBack(eventTag, message)) {
                                break;
                            }
                        }
                    }
                }
            }));
        }
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    private Deque<String> getDequeByTag(final EventTag eventTag) {
        switch (eventTag) {
            case Core:
                return kpiEventDeque;
            case Custom:
                return customEventDeque;
            // Any tag other than Core maps to the Custom deque.
            default:
                return customEventDeque;
        }
    }

}
