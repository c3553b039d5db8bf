/*
 * Fetches one message box from the message endpoint and lists it. Tapping a row opens
 * MsgDetailsActivity with that message's id and mType. The box name, message type, layout and list
 * id are package-visible fields with inbox defaults. Both onCreateView and the request read them,
 * so any change must happen before the view is created.
 */
package quavivo.maqraafatima.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MsgDetailsActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.adapters.MsgsAdapter;
import quavivo.maqraafatima.models.MsgClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ListView lvMsgs;
    /**
     * Starts as an empty list in onCreate and is replaced by each successful fetch. Clicks index
     * into it, and the adapter is built from the same list.
     */
    ArrayList<MsgClass> msgs;
    // SentFragment shows the sent box through the same list
    String mBox = "inbox";
    /**
     * Sent as the MSG_TYPE extra with each opened message; the inbox defaults send 0.
     */
    int mType = 0;
    /**
     * mLayout and mListId must belong together, because the list is looked up by mListId in the
     * view inflated from mLayout. A mismatch leaves lvMsgs null, and setting the click listener
     * then fails.
     */
    int mLayout = R.layout.fragment_inbox;
    int mListId = R.id.inboxListView;

    public InboxFragment() {}

    public static InboxFragment newInstance(String param1, String param2) {
        InboxFragment fragment = new InboxFragment();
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
        msgs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(mLayout, container, false);
        lvMsgs = (ListView) v.findViewById(mListId);
        lvMsgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index i selects the message from msgs, which backs the current adapter.
                Intent intent = new Intent(getActivity(), MsgDetailsActivity.class);
                intent.putExtra("MSG_ID", msgs.get(i).getMessageId());
                intent.putExtra("MSG_TYPE", mType);
                startActivity(intent);
            }
        });
        createGetDataRequest();
        return v;
    }

    public void createGetDataRequest() {
        // With the default box, the URL is "api/message/inbox" after BASE_URL.
        String url = AppZone.BASE_URL + "api/message/" + mBox;
        Log.d(getClass().getSimpleName(), "URL : " + url);
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading_data));
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // Both msgs and the adapter are replaced on success. A non-success
                            // status leaves the list as it was.
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                msgs = JsonUtils.jsonToMsgsArray(response.getJSONArray("result"));
                                lvMsgs.setAdapter(new MsgsAdapter(getActivity(), msgs));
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
                        // Only a response with a non-empty body is parsed for its "result" text.
                        // Otherwise, only the log line is written.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            try {
                                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                                if (JsonUtils.contains(obj, "result"))
                                    Toast.makeText(getActivity(), obj.getString("result"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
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
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
