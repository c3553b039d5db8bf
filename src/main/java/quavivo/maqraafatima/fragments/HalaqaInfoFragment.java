/*
 * Loads one halaqa's details by id from the student halqa_info endpoint and fills six text views
 * from the "halqa" object in the response's result. For a user who is not a student, it also fills
 * a list from the result's "students" array. onCreateView binds the views, hides the list for
 * students and then starts the request, so the response writes into the views from that same
 * inflation. Gson parses the halaqa, and JsonUtils turns the students array into the rows shown by
 * HalaqaStusAdapter.
 */
package quavivo.maqraafatima.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.adapters.HalaqaStusAdapter;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A halaqa's details; a teacher also sees its students. The id is a student's student_halqa or a
 * teacher's hid, the server resolves it by role.
 */
public class HalaqaInfoFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Taken from the int argument; it stays 0 when the fragment has no arguments.
     */
    private int mHalaqaId;
    private String mParam2;

    TextView tvName, tvType, tvDays, tvTime, tvTeacher, tvDetails;
    ListView lvStus;

    public HalaqaInfoFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is stored with putInt, so callers pass the numeric id directly.
     */
    public static HalaqaInfoFragment newInstance(int param1, String param2) {
        HalaqaInfoFragment fragment = new HalaqaInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHalaqaId = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_halaqa_info, container, false);

        ((MainActivity) getActivity()).setTitle("الحلقة");

        tvName = (TextView) v.findViewById(R.id.nameTextView);
        tvType = (TextView) v.findViewById(R.id.typeTextView);
        tvDays = (TextView) v.findViewById(R.id.daysTextView);
        tvTime = (TextView) v.findViewById(R.id.timeTextView);
        tvTeacher = (TextView) v.findViewById(R.id.teacherTextView);
        tvDetails = (TextView) v.findViewById(R.id.detailsTextView);
        lvStus = (ListView) v.findViewById(R.id.stuListView);
        // The role is checked here and again in the response, so a student's list is hidden and
        // never gets an adapter.
        lvStus.setVisibility(AppZone.isStudent() ? View.GONE : View.VISIBLE);
        createGetDataRequest();

        return v;
    }

    public void createGetDataRequest() {
        // BASE_URL is part of the format pattern here, so it must not contain a percent sign. Id 7
        // gives "api/Student/halqa_info?id=7" after the base.
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/Student/halqa_info?id=%d", mHalaqaId);
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // The dialog stays up until one of the two listeners dismisses it.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    // On any other status, the dialog closes and the text views keep their layout
                    // text.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        JSONObject result = response.getJSONObject("result");
                        // Date fields in the halqa object must match year-month-day, a literal T,
                        // then hours:minutes:seconds, with no zone or fraction part, for Gson to
                        // read them with this format.
                        HalaqaClass halaqa = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                                .fromJson(result.getJSONObject("halqa").toString(), HalaqaClass.class);
                        tvName.setText(halaqa.getHname());
                        tvType.setText(halaqa.getHtype());
                        tvDays.setText(halaqa.getHdays());
                        // Shows the start, a fixed joining word, then the end, all in one view.
                        tvTime.setText(halaqa.getHstart() + " الى " + halaqa.getHend());
                        tvTeacher.setText(halaqa.getHteacher());
                        tvDetails.setText(halaqa.getHdetails());
                        // The "students" array is read only for non-students. If it is missing,
                        // the JSONException comes after the text views are already filled.
                        if (!AppZone.isStudent())
                            lvStus.setAdapter(new HalaqaStusAdapter(getActivity(), JsonUtils.jsonToStusArray(result.getJSONArray("students"))));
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
                // Without a response body, for example on a timeout, only the log line is written.
                if (error.networkResponse == null || error.networkResponse.data == null)
                    return;
                try {
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                    if (JsonUtils.contains(obj, "result"))
                        Toast.makeText(getActivity(), obj.getString("result"), Toast.LENGTH_SHORT).show();
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These are the same four headers as the other requests: bearer token, maqraa id,
                // lang "0" and the device time-zone ID.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());
                return params;
            }
        };
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(req);
    }
}
