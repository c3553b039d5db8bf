/*
 * Fetches one user's account record when the activity is created and fills four text views from
 * it. The user id from the intent goes into the query string as it is. The reply's "result" object
 * is mapped to UserClass with Gson, and the status code is shown as one of two fixed labels or,
 * for any other code, as the raw code. Errors close the progress dialog and show the server's
 * "result" text when the error body carries one.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.os.Bundle;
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.models.UserClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student's profile as the teacher sees it, for the user id in the extra "USER_ID".
 */
public class StuDetailsActivity extends AppCompatActivity {
    /**
     * If the extra is missing this is null, and string concatenation then puts the text "null"
     * into the URL.
     */
    String userId;
    TextView tvName, tvEmail, tvPhone, tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu_details);
        userId = getIntent().getStringExtra("USER_ID");
        tvName = findViewById(R.id.nameTextView);
        tvEmail = findViewById(R.id.emailTextView);
        tvPhone = findViewById(R.id.phoneTextView);
        tvStatus = findViewById(R.id.statusTextView);
        // The only call is here, so the data is loaded once per creation and not on resume.
        createGetDataRequest();
    }

    public void back(View view) {
        onBackPressed();
    }

    public void createGetDataRequest() {
        String url = AppZone.BASE_URL + "api/Account/UserInfo?user_id=" + userId;
        Log.d(getClass().getSimpleName(), "URL : " + url);

        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    // A non-success status leaves the views as laid out and shows no message.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        // Gson maps the result object's JSON text onto UserClass by field name.
                        UserClass user = new Gson().fromJson(response.getJSONObject("result").toString(), UserClass.class);
                        tvName.setText(user.getFullname());
                        tvEmail.setText(user.getEmail());
                        tvPhone.setText(user.getPhone());
                        // The literal comes first in each comparison, so a null status does not
                        // throw. It falls through to the last branch instead.
                        if ("4".equals(user.getUser_status()))
                            tvStatus.setText("مقبول");
                        else if ("8".equals(user.getUser_status()))
                            tvStatus.setText("قيد المراجعة");
                        else
                            tvStatus.setText(user.getUser_status());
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
                // A non-null but empty body still goes on to parsing, where it throws
                // JSONException and is only logged.
                if (error.networkResponse == null || error.networkResponse.data == null)
                    return;
                try {
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                    if (JsonUtils.contains(obj, "result"))
                        Toast.makeText(StuDetailsActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // These are the same four headers the other screens send with an auth token, built
                // when Volley asks for them.
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(StuDetailsActivity.this));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                return headers;
            }
        };
        MyRequestQueue.getInstance(this).addToRequestQueue(req);
    }
}
