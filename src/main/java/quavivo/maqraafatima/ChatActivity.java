/*
 * Shows one chat thread for an exam: it reads the exam id, peer id, peer name and HALAQA extra
 * from the intent. It loads past messages with a Volley request and receives new ones through a
 * SignalR hub. The history is reversed and put in front of msgs. Live messages from the hub's
 * "Recieve" event are parsed on the UI thread and appended. The hub connection is rebuilt on each
 * resume, and mHubConnected allows sending only after a start has succeeded. Sending invokes the
 * same hub method, adds the message locally, and every change scrolls the list to its last row.
 */
package quavivo.maqraafatima;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

import quavivo.maqraafatima.adapters.ChatMsgsAdapter;
import quavivo.maqraafatima.models.ChatMsgClass;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    TextView tvName, tvHalaqa;
    EditText txtMsg;
    RecyclerView rvChat;
    ImageButton ibtnSend;

    //signalR
    private HubConnection mHubConnection;
    private HubProxy mHubProxy;
    private Handler mHandler; // posts received hub messages to the UI thread
    private volatile boolean mHubConnected; // set once the hub connection has started

    /**
     * msgs is the adapter's backing list. The Volley callback, the posted hub messages and send()
     * all change it on the UI thread, so the adapter sees no concurrent changes.
     */
    ChatMsgsAdapter cma;
    ArrayList<ChatMsgClass> msgs;

    /**
     * mId is the exam id, used both for the history request and as exam_id in sent messages.
     */
    String mToUserId, mToUserName, mId, mHalaqaName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Bound to the main looper because hub callbacks and the connection wait run on other
        // threads, while views and msgs must be touched on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        // The activity must be started with these extras, because getExtras() is dereferenced
        // directly.
        mId = getIntent().getExtras().getString("EXAM_ID");
        mToUserId = getIntent().getExtras().getString("TO_USER_ID");
        mToUserName = getIntent().getExtras().getString("TO_USER_NAME");
        mHalaqaName = getIntent().getExtras().getString("HALAQA");

        tvName = (TextView)findViewById(R.id.nameTextView);
        tvHalaqa = (TextView)findViewById(R.id.halaqTextView);

        tvName.setText(mToUserName);
        tvHalaqa.setText(mHalaqaName);

        txtMsg = (EditText)findViewById(R.id.msgEditText);


        msgs = new ArrayList<>();
        rvChat = (RecyclerView)findViewById(R.id.chatRecyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvChat.setLayoutManager(lm);
        rvChat.setHasFixedSize(true);
        cma = new ChatMsgsAdapter(this, msgs, mToUserName);
        rvChat.setAdapter(cma);

        // History is fetched once per creation, while the hub is reconnected on every resume.
        getChatRequest(mId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hub is reconnected on every resume and disconnected in onStop. Each call closes the
        // previous connection and builds a new connection and proxy, replacing the old ones.
        startSignalR();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mHubConnection != null)
            mHubConnection.disconnect();
    }

    public void getChatRequest(String examId)
    {
        String url = AppZone.BASE_URL + "api/Student/GetThreadMessages?exam_id=" + examId;
        Log.d("URL", url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE", response.toString());
                Gson gson = new Gson();
                try {
                    // result holds a JSON array as a string. Reversing it and inserting at index 0
                    // flips the server's order and places it before any live messages that arrived
                    // first. For example, [c, b, a] becomes a, b, c, then the live ones.
                    ArrayList<ChatMsgClass> chatTemp = gson.fromJson(response.getString("result"), new TypeToken<ArrayList<ChatMsgClass>>(){}.getType());
                    if (chatTemp != null && chatTemp.size() > 0)
                    {
                        Collections.reverse(chatTemp);
                        msgs.addAll(0, chatTemp);
                        cma.notifyDataSetChanged();
                    }
                    // This runs even when the history is empty, so the list is scrolled to its end
                    // either way.
                    scrollMyListViewToBottom();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", error.toString());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(ChatActivity.this));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                return headers;
            }
        };
        MyRequestQueue.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    public void back(View v)
    {
        onBackPressed();
    }

    //SignalR Methods
    private void startSignalR() {
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        // A resume without a stop still holds the last connection.
        if (mHubConnection != null)
            mHubConnection.disconnect();
        mHubConnected = false;

        final String serverUrl = AppZone.BASE_URL + "signalr/hubs";
        Logger logger = new Logger() {
            @Override
            public void log(String s, LogLevel logLevel) {
                Log.d("SignalR ", s);
            }
        };
        // Requires AppZone.mCurrentUser to be set, because the hub is told the user id through the
        // query string.
        String queryString = "UserID=" + AppZone.mCurrentUser.getUser_id();
        mHubConnection = new HubConnection(serverUrl, queryString, true, logger);

        // Create the hub proxy
        mHubProxy = mHubConnection.createHubProxy("MaqraaHub");

        // The handler is registered before start(), so messages arriving right after the
        // connection opens are caught. It runs off the UI thread and only reposts to mHandler.
        mHubProxy.on("Recieve", new SubscriptionHandler1<HashMap>() {
            @Override
            public void run(final HashMap myMsg) {
                Log.d("SimpleSignalR", myMsg.toString());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SimpleSignalR", myMsg.toString());
                        Log.d("SimpleSignalR", myMsg.get("result").toString());
                        Log.d("SimpleSignalR", myMsg.get("result").getClass().toString());
                        // This cast holds only when Gson parsed result into a LinkedTreeMap.
                        LinkedTreeMap lt = (LinkedTreeMap) myMsg.get("result");

                        // The map goes through JSONObject and back to a string so Gson can map its
                        // keys, such as FromUserName, onto ChatMsgClass fields.
                        JSONObject myJson = new JSONObject(lt);
                        Log.d("SimpleSignalR", "from : " + lt.get("FromUserName"));
                        Log.d("SimpleSignalR", "json : " + myJson.toString());
                        Gson g = new Gson();
                        ChatMsgClass msgItem = g.fromJson(myJson.toString(), ChatMsgClass.class);
                        Log.d("SimpleSignalR", "msgItem from : " + msgItem.getFromUserName());

                        msgs.add(msgItem);
                        cma.notifyDataSetChanged();
                        scrollMyListViewToBottom();
                    }
                });
            }
        }, HashMap.class);

        ServerSentEventsTransport transport = new ServerSentEventsTransport(mHubConnection.getLogger());

        final SignalRFuture<Void> awaitConnection = mHubConnection.start(transport);
        // The wait runs on its own thread, so a slow or unreachable hub never blocks the UI thread.
        // On failure no connected or error callbacks are registered, and the user is told.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This blocks the helper thread until the start succeeds or fails.
                    awaitConnection.get();
                } catch (InterruptedException e) {
                    Log.e("SimpleSignalR", e.toString() );
                    return;
                } catch (ExecutionException e) {
                    Log.e("SimpleSignalR", e.toString() );
                    // The toast is posted to the main looper because this thread cannot show UI.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChatActivity.this, "تعذر الاتصال بالمحادثة", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // It is volatile so that sendMsg on the UI thread sees this write from the helper
                // thread.
                mHubConnected = true;

                // The connected and error handlers are registered only after a successful start,
                // and both only log.
                mHubConnection.connected(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("SimpleSignalR", "Connected");
                    }
                });


                mHubConnection.error(new ErrorCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                        Log.d("signalRError", throwable.toString());
                    }
                });
            }
        }).start();
    }


    /**
     * The map keys match the fields of a received message, so the same Gson mapping builds the
     * local copy. invoke() is not awaited, and the message is shown whether or not the server
     * accepts it.
     */
    public void send()
    {

        HashMap<String, String> jsonMap = new HashMap<String, String>();

        jsonMap.put("exam_id", mId);
        jsonMap.put("FromUserID", AppZone.mCurrentUser.getUser_id());
        jsonMap.put("FromUserName", AppZone.mCurrentUser.getFullname());
        jsonMap.put("ToUserID", mToUserId);
        jsonMap.put("ToUserName", mToUserName);
        jsonMap.put("Message", txtMsg.getText().toString());

        mHubProxy.invoke("Recieve", jsonMap);

        //add to msgs and update recycler
        JSONObject myJson = new JSONObject(jsonMap);
        Gson g = new Gson();
        ChatMsgClass msgItem = g.fromJson(myJson.toString(), ChatMsgClass.class);
        msgs.add(msgItem);
        cma.notifyDataSetChanged();
        scrollMyListViewToBottom();
    }

    private void scrollMyListViewToBottom() {
        // The scroll is posted so it runs after the adapter change has been laid out.
        rvChat.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                rvChat.scrollToPosition(msgs.size() - 1);
            }
        });
    }


    public void sendMsg(View v)
    {
        // Empty text is never sent. Whitespace-only text still is. Without the hub the message
        // would be shown here and never delivered, so it is not sent.
        if (!mHubConnected)
            Toast.makeText(this, "تعذر الاتصال بالمحادثة", Toast.LENGTH_SHORT).show();
        else if (!txtMsg.getText().toString().isEmpty())
        {
            send();
            txtMsg.setText("");
        }
    }
}
