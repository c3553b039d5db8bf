/*
 * Drives the teacher's main list in two stages that share one ListView. Creating the view fetches
 * the halaqat and shows them. A tap fetches that halaqa's students, swaps the list's adapter (one
 * of two, chosen by the halaqa's type) and drops the item-click listener. With the second adapter,
 * a mute tap posts the change and redraws the list. All three requests use errorListener for
 * failures and headers() for the auth and app headers, and all go through the shared Volley queue.
 */
package quavivo.maqraafatima.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.adapters.ReciStusAdapter;
import quavivo.maqraafatima.adapters.TeacherConfStusAdapter;
import quavivo.maqraafatima.adapters.TeacherMainListAdapter;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.QueueStuClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Teacher home: the teacher's halaqat with a countdown each; tapping one shows its queue in the
 * same list.
 */
public class TeacherMainFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ListView lvMain;
    /**
     * This stays null until the halaqat call succeeds. The click listener indexes into it, which
     * is fine because the list has no rows to tap before then.
     */
    ArrayList<HalaqaClass> halaqat;

    public TeacherMainFragment() {
        // Required empty public constructor
    }

    public static TeacherMainFragment newInstance(String param1, String param2) {
        TeacherMainFragment fragment = new TeacherMainFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_teacher_main, container, false);

        ((MainActivity) getActivity()).setTitle(getString(R.string.drawer_main));

        lvMain = (ListView) v.findViewById(R.id.mainListView);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches halaqat only while the halaqat adapter is showing.
                createGetStusRequest(halaqat.get(position));
            }
        });
        // This runs on every view creation, which also restores the halaqat list and its click
        // listener after a student list was shown.
        createGetHalaqatRequest();

        return v;
    }

    public void createGetHalaqatRequest() {
        String url = AppZone.BASE_URL + "api/Teacher/halqat";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    // Any status other than "success" (ignoring case) leaves the list unchanged.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        halaqat = JsonUtils.jsonToHalaqatArray(response.getJSONArray("result"));
                        lvMain.setAdapter(new TeacherMainListAdapter(getActivity(), halaqat));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener(pd)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(req);
    }

    public void createGetStusRequest(final HalaqaClass halaqa) {
        // Locale.US keeps %d in ASCII digits whatever the device locale. For example, hid 7 gives
        // "...allExamStudents?id=7".
        String url = String.format(Locale.US, AppZone.BASE_URL + "api/Student/allExamStudents?id=%d", halaqa.getHid());
        Log.d(getClass().getSimpleName(), "URL : " + url);

        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                try {
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        JSONArray array = response.getJSONArray("result");
                        // An exact match on this fixed type string goes to ReciStusAdapter through
                        // JsonUtils. Any other type, null included, takes the queue path with mute
                        // buttons.
                        if ("فردي".equals(halaqa.getHtype())) {
                            lvMain.setAdapter(new ReciStusAdapter(getActivity(), JsonUtils.jsonToStusArray(array), halaqa));
                        } else {
                            // Gson fills QueueStuClass by field name. stus is final because the
                            // mute callback looks up each row's exam id by position.
                            final ArrayList<QueueStuClass> stus = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<QueueStuClass>>() {
                            }.getType());
                            final TeacherConfStusAdapter adapter = new TeacherConfStusAdapter(getActivity(), stus, halaqa);
                            adapter.setOnStuMuteClickListener(new TeacherConfStusAdapter.OnStuMuteClickListener() {
                                @Override
                                public void onMuteClick(int position, boolean isMute) {
                                    // notifyDataSetChanged runs right after the request is queued,
                                    // not in its reply, so the redraw does not wait for the
                                    // server.
                                    createMuteRequest(stus.get(position).getExam_id(), isMute);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            lvMain.setAdapter(adapter);
                        }
                        // Clearing the listener stops a tap on a student row from calling
                        // halaqat.get with that row's position. That would open another halaqa's
                        // students or go out of range.
                        lvMain.setOnItemClickListener(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, errorListener(pd)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(req);
    }

    private void createMuteRequest(String examId, boolean isMute) {
        // isMute is appended as "true" or "false". For example, exam "12" muted gives
        // "...mute?exam_id=12&mute=true".
        String url = AppZone.BASE_URL + "api/Teacher/mute?exam_id=" + examId + "&mute=" + isMute;
        Log.d(getClass().getSimpleName(), "URL : " + url);

        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), "جاري الإرسال");
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is only logged; the list was already redrawn when the mute was tapped.
                pd.dismiss();
                Log.d(getClass().getSimpleName(), "Response : " + response.toString());
            }
        }, errorListener(pd)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers();
            }
        };
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(req);
    }

    /**
     * Builds a failure handler tied to one request's dialog. It always closes that dialog. Only
     * when the error carries a body does it parse that body as UTF-8 JSON and show its "result"
     * text.
     */
    private Response.ErrorListener errorListener(final ProgressDialog pd) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                pd.dismiss();
                // Timeouts and connection failures have no networkResponse. An empty body passes
                // this check and then fails in the JSON parse, which is caught.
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
        };
    }

    /**
     * This is called from each request's getHeaders, so the token is read when the request asks
     * for its headers. An unsaved token gives "Bearer " with nothing after it.
     */
    private Map<String, String> headers() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
        params.put("maqraa_id", getString(R.string.maqraa_id));
        params.put("lang", "0");
        params.put("timezone", TimeZone.getDefault().getID());
        return params;
    }
}
