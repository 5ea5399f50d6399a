/*
 * Batches one-line log strings into JSON items and posts them through a Volley request queue to
 * the log-report URL. Until setReadyInfo or ready(true) is called, put only caches strings;
 * setReadyInfo marks the reporter ready and replays the cache through put. Once ready, each put
 * builds an item with a timestamp and session ids on the single-thread scheduled executor, appends
 * it to the shared batch and restarts a one-second flush timer, so a burst of puts sends one
 * request. On success the response listener removes the sent items on that same executor. A metric
 * key set through updateMetricKey adds a signature over the body bytes.
 */
package com.tencent.tcgsdk.internal;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.tcgsdk.ServerProvider;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.internal.util.RedirectableRequest;
import com.tencent.tcgsdk.internal.util.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use {@link #ready(boolean)} to set state
 */
public class LogReporter {

    private static final String TAG = "LogReporter";
    /**
     * Single worker thread: item building, batch appends, flushes, metric key updates and trimming
     * after a response all run here, which keeps mLogContents touched by one thread only.
     */
    @NonNull
    private final ScheduledExecutorService mExecutor;
    /**
     * Strings put before the reporter is ready; guarded by this object's lock through the
     * synchronized put and setReadyInfo.
     */
    @NonNull
    private final List<String> mCachedLogs;
    private final RequestQueue mRequestQueue;
    private String mServerIP;
    private String mDeviceID;
    private String mUserID;
    private String mRequestID;
    /**
     * Pending batch; set to null when a successful response empties it, and recreated by post on
     * the next item.
     */
    private JSONArray mLogContents;
    /**
     * Pending flush; replaced on every post, so only the last timer in a burst fires.
     */
    private ScheduledFuture<?> mScheduledFlush;
    private boolean mIsReady;
    private String mMetricKey;

    public LogReporter(RequestQueue requestQueue) {
        mExecutor = Executors.newScheduledThreadPool(1);
        mCachedLogs = new ArrayList<>();
        mRequestQueue = requestQueue;
        mLogContents = new JSONArray();
        mIsReady = false;
    }

    /**
     * Called only from setReadyInfo after mIsReady is set, so each replayed string goes to the
     * executor instead of back into the cache; each item is stamped with the replay time, not the
     * time it was first put.
     */
    private void postPendingLogs() {
        if (!mCachedLogs.isEmpty()) {
            for (int i = 0; i < mCachedLogs.size(); i++) {
                put(mCachedLogs.get(i));
            }
            mCachedLogs.clear();
        }
    }

    /**
     * The ids stored here are read later on the executor thread when items are built.
     */
    public synchronized void setReadyInfo(String requestId, String serverIp, String userId) {
        mRequestID = requestId;
        mServerIP = serverIp;
        mUserID = userId;
        mIsReady = true;
        postPendingLogs();
    }

    /**
     * The key is stored on the executor, so doPost, which also runs there, sees it in task order;
     * a null or empty key is ignored and any earlier key stays.
     */
    public void updateMetricKey(final String key) {
        if (mExecutor.isShutdown()) {
            TLog.d(TAG, "executor has been shutdown, cannot updateMetricKey");
            return;
        }
        if (!TextUtils.isEmpty(key)) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mMetricKey = key;
                }
            });
        }
    }

    /**
     * Only flips the flag: unlike setReadyInfo it does not replay the cache, and passing false
     * makes later puts cache again.
     */
    public void ready(boolean ready) {
        mIsReady = ready;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    private void doPost(final JSONArray data) throws JSONException {

        JSONObject obj = new JSONObject();
        obj.put("metric", "cg_client_log");
        obj.put("bulk", data);
        final byte[] body = obj.toString().getBytes(Charset.forName("UTF-8"));
        // The last item is remembered by object identity so the response handler can tell how far
        // the batch was sent, even after more items were appended.
        final Object lastSent = data.opt(data.length() - 1);

        String url = ServerProvider.get().reportLogs();
        // Without a metric key the URL goes out unsigned; the signature is computed over the exact
        // body bytes that getBody returns.
        if (!TextUtils.isEmpty(mMetricKey)) {
            url += "?sig=" + StringUtil.metricSig(body, mMetricKey);
        }

        RedirectableRequest stringRequest = new RedirectableRequest(
                mRequestQueue,
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mExecutor.isShutdown()) {
                            TLog.d(TAG, "executor has been shutdown");
                            return;
                        }
                        // A successful response drops the items up to the last one sent, on the
                        // executor thread; items put while the request was in flight stay for the
                        // next flush, and an emptied batch is cleared so the next post starts a
                        // new array. A failed request leaves the batch in place, so it is sent
                        // again with the next flush.
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mLogContents == null) {
                                    return;
                                }
                                // Finds the position just past lastSent by reference. Example:
                                // batch [a, b, c, d] where c was last sent gives sent = 3, leaving
                                // [d]; if lastSent is no longer present, sent stays 0 and nothing
                                // is removed.
                                int sent = 0;
                                for (int i = 0; i < mLogContents.length(); i++) {
                                    if (mLogContents.opt(i) == lastSent) {
                                        sent = i + 1;
                                    }
                                }
                                while (sent-- > 0) {
                                    mLogContents.remove(0);
                                }
                                if (mLogContents.length() == 0) {
                                    mLogContents = null;
                                }
                            }
                        });
                        TLog.v(TAG, "report log resp:" + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        TLog.v(TAG, "report log failure:" + error);
                    }
                }) {
            // Returns the bytes encoded before the request was built, so the signed body and the
            // sent body match.
            @NonNull
            @Override
            public byte[] getBody() throws AuthFailureError {
                return body;
            }
        };

        mRequestQueue.add(stringRequest);
    }

    /**
     * Runs on the executor; appends the item and debounces the flush. Example: puts at 0.0 s, 0.4
     * s and 0.9 s cancel the first two timers, and one request with three items goes out at about
     * 1.9 s.
     */
    private void post(JSONObject item) throws JSONException {
        if (mLogContents == null) {
            mLogContents = new JSONArray();
        }
        mLogContents.put(item);

        // cancel(false) lets a flush that is already running finish.
        if (mScheduledFlush != null) {
            mScheduledFlush.cancel(false);
        }

        if (mExecutor.isShutdown()) {
            TLog.d(TAG, "executor has been shutdown, cannot post log");
            return;
        }

        int REPORT_INTERVAL_SECONDS = 1;
        // The flush sends the whole current batch, including items from an earlier request that
        // have not yet been acknowledged.
        mScheduledFlush = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (mLogContents == null) {
                    return;
                }
                try {
                    doPost(mLogContents);
                    mScheduledFlush = null;
                } catch (JSONException e) {
                    TLog.d(TAG, "do Post failed:" + e.getMessage());
                }
            }
        }, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * The timestamp is taken on the caller's thread before the hop to the executor, so it reflects
     * call time; a cached string keeps no timestamp.
     */
    public synchronized void put(final String oneLineLog) {
        final long timestamp = System.currentTimeMillis();
        if (mExecutor.isShutdown()) {
            TLog.d(TAG, "executor has been shutdown, put log.");
            return;
        }
        if (mIsReady) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("timestamp", timestamp);
                        item.put("request_id", mRequestID);
                        item.put("server_ip", mServerIP);
                        item.put("device_id", mDeviceID);
                        item.put("user_id", mUserID);
                        item.put("content", oneLineLog);

                        post(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TLog.d(TAG, "put " + oneLineLog + " failed:" + e.getMessage());
                    }
                }
            });
        } else {
            mCachedLogs.add(oneLineLog);
        }
    }
}
