/*
 * Loads the current student's mark sheet from the server and shows it in a list. onCreateView
 * looks up the ListView and immediately issues one GET request keyed by the student's halqa,
 * behind a progress dialog. On a "success" reply that carries result.MarkData, the rows are
 * converted into ScheduleMarkClass objects and a new ScheduleMarksAdapter replaces the list
 * contents. onDestroyView closes the dialog and cancels the request, so a late reply never reaches
 * a detached fragment.
 */
package quavivo.maqraafatima.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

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

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.adapters.ScheduleMarksAdapter;
import quavivo.maqraafatima.models.ScheduleMarkClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ListView lvSch;

    /**
     * Starts as an empty list in onCreate and is replaced as a whole by each successful reply, not
     * appended to.
     */
    ArrayList<ScheduleMarkClass> schs;
    ScheduleMarksAdapter sma;
    ProgressDialog pd;
    /**
     * Both pd and jsObjRequest are assigned in createGetDataRequest, which onCreateView calls
     * before returning, so both are set by the time onDestroyView runs.
     */
    JsonObjectRequest jsObjRequest;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    public static ScheduleFragment newInstance(String param1, String param2) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        schs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);

        ((MainActivity) getActivity()).setTitle(getString(R.string.drawer_schedule));

        lvSch = (ListView) v.findViewById(R.id.schListView);
        // The data is fetched again every time the view is recreated, for example when the
        // fragment returns from the back stack.
        createGetDataRequest();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A mark sheet still to come is dropped with its dialog: it would find no activity.
        pd.dismiss();
        jsObjRequest.cancel();
    }

    public void createGetDataRequest() {
        // Locale.US makes %d print ASCII digits even when the device locale would format numbers
        // with other digits, which the query string needs.
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/Student/mark_sheet?stdHalqa=%d", AppZone.mCurrentUser.getStudent_halqa());
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // The progress dialog blocks the screen until either listener or onDestroyView dismisses it.
        pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading_data));

        jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());

                        try {
                            String status = response.getString("status");
                            // Any other status, or a reply missing "result" or "MarkData", leaves
                            // the list with no adapter, so it shows nothing.
                            if (status.equalsIgnoreCase("success")) {
                                if (JsonUtils.contains(response, "result")) {
                                    if (JsonUtils.contains(response.getJSONObject("result"), "MarkData")) {
                                        // Converted in one step from the JSON array, then wrapped
                                        // in a fresh adapter bound to the current activity.
                                        schs = JsonUtils.jsonToScheduleMarksArray(response.getJSONObject("result").getJSONArray("MarkData"));
                                        sma = new ScheduleMarksAdapter(getActivity(), schs);
                                        lvSch.setAdapter(sma);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        // A failed request only closes the dialog; the user sees an empty list
                        // with no message.
                        pd.dismiss();
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same four headers as the recitation request: bearer token from preferences,
                // the maqraa_id resource, lang "0" and the device's time zone ID. Only their names
                // are logged below.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());

                Log.d("LOGIN", "header : " + params.keySet());
                return params;
            }
        };

        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
