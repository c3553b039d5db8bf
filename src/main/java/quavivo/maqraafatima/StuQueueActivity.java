/*
 * Shows the exam queue for the current user's halaqa and keeps it live from a SignalR hub.
 * onResume does two things: it loads the queue with an authenticated GET that replaces the list
 * and adapter, and it starts the hub connection, which onStop disconnects. Hub messages are posted
 * to the main thread through mHandler and change the shared stus list in place. A message either
 * puts a new entry at the top or copies a status onto matching entries, then notifies mAdapter.
 * When the current user's entry has a status holding a fixed marker text, StuWaitingActivity is
 * opened, whether it comes from the GET or from the hub.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import quavivo.maqraafatima.adapters.QueueStusAdapter;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.QueueStuClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StuQueueActivity extends AppCompatActivity {

    /**
     * Backing list for the ListView. Each successful GET replaces it, and hub handlers edit it in
     * place. The handlers read this field when they run, so they always work on the latest list.
     */
    ArrayList<QueueStuClass> stus;
    /**
     * Rebuilt on every successful load, because the old adapter still holds the old list. Hub
     * handlers notify whichever adapter is current.
     */
    QueueStusAdapter mAdapter;
    ListView lvStu;
    ImageButton ibtnRefresh;
    HalaqaClass mHalaqa;
    //************** SignalR ************//
    private HubConnection mHubConnection;
    private HubProxy mHubProxy;
    private Handler mHandler; // posts hub updates to the main thread

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu_queue);
        // Bound to the main looper, so hub callbacks are posted through it before they touch the
        // list or the views.
        mHandler = new Handler(Looper.getMainLooper());
        stus = new ArrayList<>();
        lvStu = findViewById(R.id.stuListView);
        // Starts over the empty list so the ListView has an adapter before the first load returns.
        mAdapter = new QueueStusAdapter(this, stus);
        lvStu.setAdapter(mAdapter);
        ibtnRefresh = findViewById(R.id.refreshImageButton);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the visible list while the reload runs. On success the new list and
                // adapter replace these anyway.
                if (stus != null) {
                    stus.clear();
                }
                if (mAdapter != null) {
                    mAdapter.clear();
                }
                createGetDataRequest();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen reloads the queue and reconnects
        // the hub, closing the previous connection. onStop disconnects it again.
        createGetDataRequest();
        startSignalR();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mHubConnection != null) {
            mHubConnection.disconnect();
        }
    }

    public void back(View view) {
        onBackPressed();
    }

    public void createGetDataRequest() {
        // With halqa 7 the URL ends in "api/Student/allExamStudents?id=7". Locale.US keeps the
        // digits ASCII whatever the device language.
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/Student/allExamStudents?id=%d", AppZone.mCurrentUser.getStudent_halqa());
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // Modal dialog that every path dismisses: success, JSON failure and network error.
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d("Volley", "Response : " + response.toString());
                try {
                    // Compared case-insensitively. Any other status puts the "result" text in a
                    // toast and leaves the list as it is.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        Gson gson = new Gson();
                        // "result" holds the list as JSON text, which Gson parses into a new list
                        // that replaces stus.
                        stus = gson.fromJson(response.getString("result"), new TypeToken<ArrayList<QueueStuClass>>() {
                        }.getType());
                        mAdapter = new QueueStusAdapter(StuQueueActivity.this, stus);
                        lvStu.setAdapter(mAdapter);
                        // Each entry for the current user whose status contains the marker text
                        // starts the waiting screen.
                        for (QueueStuClass qsc : stus) {
                            if (qsc.getUser_id().equals(AppZone.mCurrentUser.getUser_id()) && qsc.getExam_status().contains("يسمع")) {
                                Intent goToWaiting = new Intent(StuQueueActivity.this, StuWaitingActivity.class);
                                startActivity(goToWaiting);
                            }
                        }
                    } else {
                        Toast.makeText(StuQueueActivity.this, response.getString("result"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached when "status" or "result" is missing or has the wrong type. The list
                    // stays unchanged.
                    e.printStackTrace();
                    pd.dismiss();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                pd.dismiss();
                // Only error responses with a body are parsed. A timeout or a missing connection
                // has no networkResponse, so it is only logged.
                if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                    String jsonErrorString = null;
                    try {
                        // If UTF-8 decoding fails, the string stays null and the JSON parse is
                        // skipped.
                        jsonErrorString = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (jsonErrorString != null) {
                        try {
                            JSONObject errors = new JSONObject(jsonErrorString);
                            // The server's message is shown only when the error body has a
                            // "result" key. Other bodies are ignored.
                            if (JsonUtils.contains(errors, "result")) {
                                Log.d("TAG", "Result: " + errors.getString("result"));
                                Toast.makeText(StuQueueActivity.this, errors.getString("result"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(StuQueueActivity.this));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                Log.d("LOGIN", "header : " + headers.keySet());
                return headers;
            }
        };

        // Added to the app-wide queue. Volley delivers both listeners on the main thread, so they
        // can touch views directly.
        MyRequestQueue.getInstance(StuQueueActivity.this).addToRequestQueue(req);
    }

    //************** SignalR ************//
    private void startSignalR() {
        // Registers the Android HTTP component, which must be in place before the connection below
        // is created.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        // A resume without a stop still holds the last connection.
        if (mHubConnection != null) {
            mHubConnection.disconnect();
        }

        final Logger logger = new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                Log.d("SignalR ", message);
            }
        };

        String serverUrl = AppZone.BASE_URL + "signalr/hubs";
        // With user id 42 this is "UserID=42", which is sent with the connection so the hub knows
        // which user it is.
        String queryString = "UserID=" + AppZone.mCurrentUser.getUser_id();

        mHubConnection = new HubConnection(serverUrl, queryString, true, logger);
        mHubProxy = mHubConnection.createHubProxy("MaqraaHub");

        // The payload arrives as JSON text and is parsed into one entry. The entry goes to index
        // 0, so the newest arrivals show first.
        mHubProxy.on("CheckExamdata",
                new SubscriptionHandler1<String>() {
                    @Override
                    public void run(final String message) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("SimpleSignalR", message);
                                QueueStuClass st = new Gson().fromJson(message, QueueStuClass.class);
                                stus.add(0, st);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, String.class);


        // Each status change is copied onto every entry with the same user id. The check for the
        // current user comes before the loop, so the waiting screen opens once per call, whatever
        // the list holds.
        mHubProxy.on("CheckCallStatus",
                new SubscriptionHandler1<QueueStuClass>() {
                    @Override
                    public void run(final QueueStuClass st) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (st.getUser_id().equals(AppZone.mCurrentUser.getUser_id()) && st.getExam_status().contains("يسمع")) {
                                    Intent goToWaiting = new Intent(StuQueueActivity.this, StuWaitingActivity.class);
                                    startActivity(goToWaiting);
                                }
                                // Only the status is copied. Entries with other user ids are
                                // untouched, and the adapter is notified once per matching entry.
                                for (QueueStuClass qsc : stus) {
                                    if (qsc.getUser_id().equals(st.getUser_id())) {
                                        qsc.setExam_status(st.getExam_status());
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }, QueueStuClass.class);


        // Server-sent events transport that shares the connection's logger.
        ServerSentEventsTransport transport = new ServerSentEventsTransport(mHubConnection.getLogger());
        // start returns at once. The future completes when the connection is up or has failed.
        final SignalRFuture<Void> signalRFuture = mHubConnection.start(transport);

        // The wait runs on its own thread, so a slow or unreachable hub never blocks the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Handlers added after this line (connected, error and received) are only
                    // attached when the start succeeds. On failure the thread ends without them.
                    signalRFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e("SimpleSignalR", e.toString());
                    return;
                }

                // The connected callback is attached after the wait has already finished, so it
                // only logs a later reconnect.
                mHubConnection.connected(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("SimpleSignalR", "Connected");
                    }
                });


                mHubConnection.error(new ErrorCallback() {
                    @Override
                    public void onError(Throwable error) {
                        Log.e("signalRError", error.toString());
                    }
                });

                // Raw hub messages are only logged. The named events above do the real work.
                mHubConnection.received(new MessageReceivedHandler() {
                    @Override
                    public void onMessageReceived(final JsonElement json) {
                        // Switches to the UI thread only to log the message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("<Debug>", "response = " + json.getAsJsonObject().toString());
                            }
                        });
                    }
                });
            }
        }).start();
    }

}
