/*
 * Lists the students of the current user's halqa from the server and lets the user refresh the
 * list or open a chat. The list is fetched on each onResume and each refresh tap, and every
 * successful reply replaces both stus and the adapter. openChat finds the current user's own row
 * in stus to get the exam id and pairs it with the teacher of AppZone.mCurrentExam.
 * AppZone.mCurrentUser and mCurrentExam are read without null checks, so both must be set before
 * this screen opens.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.adapters.StusConfAdapter;
import quavivo.maqraafatima.models.QueueStuClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The students of the user's group session, each with its mic state.
 */
public class StusConferenceActivity extends AppCompatActivity {
    /**
     * Empty until the first successful reply, so a chat tap before then opens nothing.
     */
    ArrayList<QueueStuClass> stus = new ArrayList<>();
    StusConfAdapter mAdapter;
    ListView lvStu;
    ImageButton ibtnRefresh, ibtnChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stus_conference);
        lvStu = findViewById(R.id.stuListView);
        ibtnRefresh = findViewById(R.id.refreshImageButton);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGetDataRequest();
            }
        });
        ibtnChat = findViewById(R.id.chatImageButton);
        ibtnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });
    }

    /**
     * Opens the chat with the session's teacher under the exam of the user's own row, the id the
     * teacher's side uses.
     */
    private void openChat() {
        // Each row whose user id equals the current user's starts ChatActivity. When no row
        // matches, nothing opens.
        for (QueueStuClass stu : stus) {
            if (stu.getUser_id().equals(AppZone.mCurrentUser.getUser_id()))
                startActivity(new Intent(this, ChatActivity.class)
                        .putExtra("EXAM_ID", stu.getExam_id())
                        .putExtra("TO_USER_ID", AppZone.mCurrentExam.getHteacher_id())
                        .putExtra("TO_USER_NAME", AppZone.mCurrentExam.getHteacher())
                        .putExtra("HALAQA", AppZone.mCurrentExam.getHname()));
        }
    }

    /**
     * The first load comes from here, since onResume follows onCreate, and returning from the chat
     * reloads the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        createGetDataRequest();
    }

    public void back(View view) {
        onBackPressed();
    }

    public void createGetDataRequest() {
        // Locale.US keeps the id in ASCII digits whatever the device locale: with id 12 the URL
        // ends in "allExamStudents?id=12". %d needs getStudent_halqa to return an integer type, or
        // format throws.
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/Student/allExamStudents?id=%d", AppZone.mCurrentUser.getStudent_halqa());
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // Both callbacks dismiss this dialog. A refresh tap while a load is running opens a second
        // dialog with its own request.
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        // The result is read as a string and parsed into a list through a
                        // TypeToken, because a plain class literal cannot carry the element type.
                        stus = new Gson().fromJson(response.getString("result"), new TypeToken<ArrayList<QueueStuClass>>() {
                        }.getType());
                        // A new adapter is built over the new list each time instead of updating
                        // the old one.
                        mAdapter = new StusConfAdapter(StusConferenceActivity.this, stus);
                        lvStu.setAdapter(mAdapter);
                    } else {
                        // On a non-success status the old list stays on screen and the server's
                        // result text is shown.
                        Toast.makeText(StusConferenceActivity.this, response.getString("result"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                pd.dismiss();
                // With no response or no body there is nothing to show, so the handler returns
                // after logging.
                if (error.networkResponse == null || error.networkResponse.data == null)
                    return;
                try {
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                    if (JsonUtils.contains(obj, "result"))
                        Toast.makeText(StusConferenceActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(StusConferenceActivity.this));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                return headers;
            }
        };
        MyRequestQueue.getInstance(this).addToRequestQueue(req);
    }
}
