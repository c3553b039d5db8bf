/*
 * Shows one message, fetched from the server by the id passed in the intent extras. onCreate reads
 * the id and the in/out type, labels the screen and starts the request. The success callback maps
 * the result onto a MsgClass kept in mMsg, and fillData copies it into the text views. mMsg stays
 * null until that succeeds, and gotoCompose does nothing while it is null, so a reply is only
 * possible once the details have loaded.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.models.MsgClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgDetailsActivity extends AppCompatActivity {

    TextView tvTitle, tvSubject, tvFrom, tvTo,tvTime, tvDetails;
    /**
     * Read from the MSG_ID and MSG_TYPE extras; getInt gives 0 for a missing key. Type 0 is
     * labelled incoming and any other value outgoing.
     */
    int mID, mType;
    MsgClass mMsg;
    /**
     * Display format for the message time; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_details);

        mID = getIntent().getExtras().getInt("MSG_ID");
        mType = getIntent().getExtras().getInt("MSG_TYPE");
        tvTitle = (TextView) findViewById(R.id.titleTextView);
        tvSubject = (TextView) findViewById(R.id.subjectTextView);
        tvFrom = (TextView) findViewById(R.id.fromTextView);
        tvTo = (TextView) findViewById(R.id.toTextView);
        tvTime = (TextView) findViewById(R.id.timeTextView);
        tvDetails = (TextView) findViewById(R.id.detailsTextView);
        if (mType == 0)
            tvTitle.setText("رسالة واردة");
        else
            tvTitle.setText("رسالة صادرة");
        createGetDataRequest(mID);
    }

    public void createGetDataRequest (int id) {

        // Locale.US keeps the %d id in ASCII digits. Under an Arabic locale, id 42 could otherwise
        // be formatted with Arabic-Indic digits inside the URL.
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/message/msgDetails?id=%d", id);
        Log.d(getClass().getSimpleName(), "URL : " + url);
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // Only status success fills the screen. Any other status just closes
                            // the dialog and leaves the views empty.
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                GsonBuilder builder = new GsonBuilder();
                                // Server timestamps carry a literal T between date and time and no
                                // zone part, so they are read in the device's default time zone.
                                builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Gson gson = builder.create();

                                mMsg = gson.fromJson(response.getJSONObject("result").toString(), MsgClass.class);
                                fillData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pd.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        pd.dismiss();
                        // With no HTTP reply, such as a timeout or no connection, the method stops
                        // here after closing the dialog, with no message to the user.
                        if (error.networkResponse == null || error.networkResponse.data == null)
                            return;

                            String json = null;
                            try {
                                json = new String(error.networkResponse.data,"utf-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            if (json != null) {
                                try {
                                    JSONObject obj = new JSONObject(json);
                                    // Only a JSON error body with a result field is shown as a
                                    // toast.
                                    if (JsonUtils.contains(obj, "result")) {
                                        Log.d("TAG", "Result: " + obj.getString("result"));
                                        Toast.makeText(MsgDetailsActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(MsgDetailsActivity.this));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());
                Log.d("LOGIN", "header : " + params.keySet());
                return params;
            }

        };
        MyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Subject and time are set only when present. The details text goes through Html.fromHtml, so
     * any HTML markup in the message body is rendered rather than shown as raw tags.
     */
    private void fillData() {
        if (mMsg != null) {
            if (mMsg.getTitle() != null)
                tvSubject.setText(mMsg.getTitle());
            tvFrom.setText("من : " + mMsg.getFromUserName());
            tvTo.setText("الى : " + mMsg.getToUserName());
            tvDetails.setText(Html.fromHtml(mMsg.getDetails()));
            if (mMsg.getMsgDate() != null)
                tvTime.setText(sdformat.format(mMsg.getMsgDate()));
        }
    }

    /**
     * Passes the loaded message's own id from the server to ComposeMsgActivity, not the mID extra.
     */
    public void gotoCompose(View view) {
        if (mMsg != null) {
            Intent intent = new Intent(this, ComposeMsgActivity.class);
            intent.putExtra("MSG_ID", mMsg.getMessageId());
            startActivity(intent);
        }
    }

    /**
     * Button handler that behaves like the system Back action.
     */
    public void back(View view) {
        onBackPressed();
    }
}
