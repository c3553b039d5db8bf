/*
 * Lets the user write a message, either a reply to the id passed in the extra "MSG_ID" or a new
 * message to a recipient picked from a list fetched from the server. onCreate wires the views and,
 * for a new message only, loads that list. send checks the fields and posts them. Both go through
 * createRequest, which shows a progress dialog, adds the headers and uses the HTTP method to tell
 * the user-list reply from the send reply. mUsers, mToUser and mReplyTo are shared between the
 * click handlers and the response callbacks.
 */
package quavivo.maqraafatima;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.models.UserClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ComposeMsgActivity extends AppCompatActivity {

    TextView tvTitle, tvTo;
    EditText txtSubject, txtMsg;
    Button btnSend;
    /**
     * Zero means a new message. Any other value is the id being replied to, and it is sent as
     * ReplyTo.
     */
    int mReplyTo;
    /**
     * Starts empty and is replaced as a whole when the users request succeeds, so the picker shows
     * no items until then.
     */
    ArrayList<UserClass> mUsers = new ArrayList<>();
    /**
     * Stays null until a name is picked, and send refuses a new message while it is null.
     */
    UserClass mToUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_msg);

        mReplyTo = getIntent().getIntExtra("MSG_ID", 0);
        tvTitle = (TextView) findViewById(R.id.titleTextView);
        tvTo = (TextView) findViewById(R.id.toTextView);
        txtSubject = (EditText) findViewById(R.id.subjectEditText);
        txtMsg = (EditText) findViewById(R.id.msgEditText);
        btnSend = (Button) findViewById(R.id.sendButton);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // A reply has no recipient to choose, so the recipient view is hidden and the user list is
        // never fetched.
        if (mReplyTo != 0) {
            tvTitle.setText("رد على رسالة");
            tvTo.setVisibility(View.GONE);
        } else {
            tvTitle.setText("رسالة جديدة");
            tvTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Names are copied at click time, so the dialog lists whatever mUsers holds
                    // then. Index i in the dialog maps to mUsers.get(i) because both keep the same
                    // order.
                    final String[] items = new String[mUsers.size()];
                    for (int i = 0; i < items.length; i++)
                        items[i] = mUsers.get(i).getFullname();
                    new AlertDialog.Builder(ComposeMsgActivity.this)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mToUser = mUsers.get(i);
                                    tvTo.setText(items[i]);
                                }
                            })
                            .show();
                }
            });
            createGetUsersRequest();
        }
    }

    private void send() {
        String subject = txtSubject.getText().toString().trim();
        String details = txtMsg.getText().toString().trim();
        // Checks run in order and only the first failure is shown: empty subject, then empty text,
        // then a missing recipient for a new message.
        if (subject.isEmpty())
            Toast.makeText(this, "أدخل عنوان الرسالة", Toast.LENGTH_SHORT).show();
        else if (details.isEmpty())
            Toast.makeText(this, "أدخل نص الرسالة", Toast.LENGTH_SHORT).show();
        else if (mReplyTo == 0 && mToUser == null)
            Toast.makeText(this, "اختر المرسل إليه", Toast.LENGTH_SHORT).show();
        else {
            JSONObject obj = new JSONObject();
            try {
                // For a reply the recipient is sent as an empty string. mToUser is read only when
                // mReplyTo is 0, and the check above ensures it is set in that case.
                obj.put("ToUserID", mReplyTo == 0 ? mToUser.getUser_id() : "");
                obj.put("Title", subject);
                obj.put("Details", details);
                obj.put("ReplyTo", mReplyTo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            createRequest(Request.Method.POST, "api/message/send", obj, "جاري الإرسال");
        }
    }

    private void createGetUsersRequest() {
        createRequest(Request.Method.GET, "api/message/users", null, getString(R.string.loading_data));
    }

    /**
     * The method also stands for the reply type: a GET reply is read as the user list and a POST
     * reply as the send result. Any new call through here must fit that split.
     */
    private void createRequest(final int method, String path, JSONObject body, String loading) {
        String url = AppZone.BASE_URL + path;
        Log.d(getClass().getSimpleName(), "URL : " + url);
        // The dialog is dismissed in both the response and the error callback, so it closes
        // whichever way the request ends.
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), loading);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (method, url, body, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // getString throws JSONException if "status" is missing, which skips
                            // the rest of the handling.
                            boolean success = response.getString("status").equalsIgnoreCase("success");
                            if (method == Request.Method.GET) {
                                if (success)
                                    mUsers = JsonUtils.jsonToUsersArray(response.getJSONArray("result"));
                            } else {
                                // The server's result text is shown whether the send succeeded or
                                // failed, and the activity closes only on success.
                                Toast.makeText(ComposeMsgActivity.this, response.getString("result"), Toast.LENGTH_SHORT).show();
                                if (success)
                                    finish();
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
                        // Only a non-empty error body is parsed. A timeout or no-connection error
                        // has no networkResponse and ends with no toast.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            try {
                                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                                if (JsonUtils.contains(obj, "result"))
                                    Toast.makeText(ComposeMsgActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The token is read from preferences when Volley asks for the headers, not when
                // the request object is built.
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(ComposeMsgActivity.this));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                // The device's time zone id, such as "Asia/Riyadh", goes with every request.
                params.put("timezone", TimeZone.getDefault().getID());
                return params;
            }
        };
        MyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    public void back(View view) {
        onBackPressed();
    }
}
