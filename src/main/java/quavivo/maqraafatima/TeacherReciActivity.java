/*
 * Shows a teacher's recitation room for one student. onCreate reads the student, the halaqa and
 * the conference flag from the launching intent, puts the student's full name in the title, and
 * places a TeacherReciRoomFragment built from the same student and halaqa. The call button posts a
 * start call for ExamID to the teacher call endpoint. finishWithTheStu posts the matching end call
 * and hides the button. ExamID is read each time a URL is built, so it must hold the current exam
 * before either call is sent; until then it carries the int default 0.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.fragments.TeacherReciRoomFragment;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.StudentClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The teacher's recitation screen for one student (extras USER, HALAQA, FROM_CONF); fabCall calls
 * the student in.
 */
public class TeacherReciActivity extends AppCompatActivity {
    /**
     * Defaults to false when the launching intent has no FROM_CONF extra.
     */
    public boolean fromConference;
    public FloatingActionButton fabCall;
    /**
     * Read when each call URL is formatted, so changing it later has no effect on a request that
     * is already queued.
     */
    public int ExamID;
    StudentClass mUser;
    HalaqaClass mHalaqa;
    TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_reci);
        fromConference = getIntent().getBooleanExtra("FROM_CONF", false);
        // The USER extra must be present, because its full name is read a few steps later in
        // onCreate; a launch without it fails with a NullPointerException.
        mUser = (StudentClass) getIntent().getSerializableExtra("USER");
        mHalaqa = (HalaqaClass) getIntent().getSerializableExtra("HALAQA");
        tvTitle = findViewById(R.id.titleTextView);
        tvTitle.setText(mUser.getFullname());
        fabCall = findViewById(R.id.fabCall);
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCallRequest(true);
            }
        });
        // replace swaps out whatever is already in fragmentPlace, and the room fragment gets the
        // same student and halaqa objects that were read from the intent.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentPlace, TeacherReciRoomFragment.newInstance(mUser, mHalaqa)).commit();
    }

    /**
     * The View parameter gives it the signature of a click handler; it only hands off to the
     * normal back handling.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Sends start=false for the current ExamID and hides the call button right away, without
     * waiting for the server's answer.
     */
    public void finishWithTheStu() {
        createCallRequest(false);
        fabCall.setVisibility(View.GONE);
    }

    /**
     * Ending the call shows no progress dialog: the fragment's send request, which may finish this
     * activity first, shows its own.
     */
    private void createCallRequest(final boolean start) {
        // Locale.US keeps the digits ASCII. For example, ExamID 12 with start true gives
        // "api/Teacher/call?exam_id=12&start=true" after BASE_URL.
        String url = AppZone.BASE_URL + String.format(Locale.US, "api/Teacher/call?exam_id=%d&start=%b", ExamID, start);
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // Null for the end call, which is why both listeners check pd before dismissing it.
        final ProgressDialog pd = start ? ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading_data)) : null;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (pd != null)
                    pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    // Only a successful start call shows the toast. A successful end call stays
                    // silent, and a body without "status" throws a JSONException that is only
                    // logged.
                    if (start && response.getString("status").equalsIgnoreCase("success"))
                        Toast.makeText(TeacherReciActivity.this, "يسمع الآن", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                if (pd != null)
                    pd.dismiss();
                // A timeout or lost connection has no networkResponse, so the user sees nothing
                // and only the log line is written.
                if (error.networkResponse == null || error.networkResponse.data == null)
                    return;
                try {
                    // The error body is decoded as UTF-8, and its "result" text, when present, is
                    // shown to the user.
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                    if (JsonUtils.contains(obj, "result"))
                        Toast.makeText(TeacherReciActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends a bearer token from preferences, the maqraa id resource, lang "0" and the
                // device time-zone ID, for example "Europe/London". These four headers match the
                // other requests in this app.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(TeacherReciActivity.this));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                return headers;
            }
        };
        MyRequestQueue.getInstance(this).addToRequestQueue(req);
    }
}
