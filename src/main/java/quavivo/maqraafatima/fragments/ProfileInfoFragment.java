/*
 * Lets the user view and edit their name, email and phone. Creating the view sends a GET for the
 * current values, and a success fills the three fields. The save button posts the trimmed field
 * values. Both calls go through createRequest, which chooses the progress text and the response
 * handling from the HTTP method, adds the auth and app headers, and queues the request on the
 * shared Volley queue. After a successful save the new email is stored through PrefsUtils.
 */
package quavivo.maqraafatima.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.UserClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    EditText txtName, txtEmail, txtPhone;
    Button btnSave;

    public ProfileInfoFragment() {}

    public static ProfileInfoFragment newInstance(String param1, String param2) {
        ProfileInfoFragment fragment = new ProfileInfoFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_info, container, false);
        txtName = (EditText) v.findViewById(R.id.nameEditText);
        txtEmail = (EditText) v.findViewById(R.id.emailEditText);
        txtPhone = (EditText) v.findViewById(R.id.phoneEditText);
        btnSave = (Button) v.findViewById(R.id.saveInfoButton);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("fullname", txtName.getText().toString().trim());
                    obj.put("email", txtEmail.getText().toString().trim());
                    obj.put("phone", txtPhone.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                createRequest(Request.Method.POST, "api/Account/UpdateUserInfo", obj);
            }
        });
        // This runs on every view creation, so the values are fetched again whenever the pager
        // recreates this page's view.
        createRequest(Request.Method.GET, "api/Account/UserInfo", null);
        return v;
    }

    /**
     * The load and the save share this method. A GET shows the loading text and fills the fields;
     * any other method shows the saving text and takes the toast-and-store path. body is null for
     * the GET. On POST success its "email" is read back, so a non-GET call needs a body with that
     * key.
     */
    public void createRequest(final int method, String path, final JSONObject body) {
        String url = AppZone.BASE_URL + path;
        Log.d(getClass().getSimpleName(), "URL : " + url);
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name),
                method == Request.Method.GET ? getString(R.string.loading_data) : "جاري الحفظ");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (method, url, body, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so it closes even when the
                        // parsing below throws.
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // The comparison ignores case, so "Success" also counts. A missing
                            // "status" key throws, and all handling is skipped.
                            boolean success = response.getString("status").equalsIgnoreCase("success");
                            if (method == Request.Method.GET) {
                                if (success) {
                                    UserClass user = new Gson().fromJson(response.getJSONObject("result").toString(), UserClass.class);
                                    txtName.setText(user.getFullname());
                                    txtEmail.setText(user.getEmail());
                                    txtPhone.setText(user.getPhone());
                                }
                            } else {
                                // The server's "result" text is shown whether or not the save
                                // succeeded. If that key is missing, getString throws and the
                                // email is not stored either.
                                Toast.makeText(getActivity(), response.getString("result"), Toast.LENGTH_SHORT).show();
                                if (success)
                                    PrefsUtils.saveEmail(getActivity(), body.getString("email"));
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
                        // Only an error that carries a non-empty body is parsed. Timeouts and
                        // connection failures have no networkResponse, so they end with the log
                        // and the closed dialog.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            try {
                                // The body is decoded as UTF-8 and parsed as JSON. A non-JSON body
                                // throws JSONException, which is caught, and no toast is shown.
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
                Map<String, String> params = new HashMap<>();
                // With no token saved, PrefsUtils returns "", so the header becomes "Bearer " with
                // nothing after it.
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                // This is the device's zone ID, such as "Europe/London", sent with each call.
                params.put("timezone", TimeZone.getDefault().getID());
                return params;
            }
        };
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
