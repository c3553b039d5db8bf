/*
 * Shows the mark sheet for a halaqa whose id arrives in the launching intent under
 * "USER_HALAQA_ID". onCreate reads that id and makes one authenticated GET. The response's
 * result.MarkData array is converted by JsonUtils into ScheduleMarkClass items and shown through a
 * new adapter. The dialog and the request are kept in fields so onDestroy can dismiss and cancel
 * them.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.adapters.ScheduleMarksAdapter;
import quavivo.maqraafatima.models.ScheduleMarkClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StuScheduleActivity extends AppCompatActivity {
    /**
     * Halaqa id taken from the intent and passed straight to the request.
     */
    int stuHID;
    ArrayList<ScheduleMarkClass> schs;
    ListView lvSch;
    ScheduleMarksAdapter sma;
    ProgressDialog pd;
    /**
     * Kept so onDestroy can cancel it when the screen closes before the answer comes.
     */
    JsonObjectRequest req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stu_schedule);
        // The intent must carry extras. Bundle.getInt returns 0 when the key is missing, and then
        // the request asks for id 0.
        stuHID = getIntent().getExtras().getInt("USER_HALAQA_ID");
        // Placeholder until a successful response. No adapter is set before then, so the list
        // starts blank.
        schs = new ArrayList<>();
        lvSch = findViewById(R.id.schListView);
        createGetDataRequest(stuHID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the answer came: the dialog goes with the screen and the request is dropped.
        pd.dismiss();
        req.cancel();
    }

    public void createGetDataRequest(final int halaqaId) {
        // With halaqaId 12 the URL ends in "api/Teacher/mark_sheet?stdHalqa=12".
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/Teacher/mark_sheet?stdHalqa=%d", halaqaId);
        Log.d(getClass().getSimpleName(), "URL : " + url);

        pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_data));
        req = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    // The list is filled only on success with a "result" object. That object must
                    // hold a "MarkData" array, or a JSONException is thrown and the user told.
                    if (response.getString("status").equalsIgnoreCase("success") && JsonUtils.contains(response, "result")) {
                        JSONArray array = response.getJSONObject("result").getJSONArray("MarkData");
                        schs = JsonUtils.jsonToScheduleMarksArray(array);
                        sma = new ScheduleMarksAdapter(StuScheduleActivity.this, schs);
                        // A status other than success, or a missing "result", leaves the list
                        // blank with no message.
                        lvSch.setAdapter(sma);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pd.dismiss();
                    // Fixed user message shown when the body has an unexpected shape.
                    Toast.makeText(StuScheduleActivity.this, "تعذر تحميل البيانات", Toast.LENGTH_SHORT).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                // A network or HTTP error only logs and closes the dialog. The user gets no
                // message.
                pd.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header set as the queue screen: stored bearer token, maqraa id, lang "0"
                // and the device time-zone ID.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(StuScheduleActivity.this));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                Log.d("LOGIN", "header : " + headers.keySet());
                return headers;
            }
        };
        MyRequestQueue.getInstance(StuScheduleActivity.this).addToRequestQueue(req);
    }

    public void back(View view) {
        onBackPressed();
    }
}
