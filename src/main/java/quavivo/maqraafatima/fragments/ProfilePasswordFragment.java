/*
 * Changes the account password. The save button checks the three fields in order and shows a toast
 * for the first problem. Only when all checks pass does it call createChangeRequest, which posts
 * the old and new passwords with the auth and app headers on the shared Volley queue. On a success
 * status the new password replaces the stored one in PrefsUtils, so the saved login matches the
 * one just set.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePasswordFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    EditText txtOldPw, txtNewPw, txtConfirmPw;
    Button btnSave;

    public ProfilePasswordFragment() {}

    public static ProfilePasswordFragment newInstance(String param1, String param2) {
        ProfilePasswordFragment fragment = new ProfilePasswordFragment();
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
        View v = inflater.inflate(R.layout.fragment_profile_password, container, false);
        txtOldPw = (EditText) v.findViewById(R.id.oldPwEditText);
        txtNewPw = (EditText) v.findViewById(R.id.newPwEditText);
        txtConfirmPw = (EditText) v.findViewById(R.id.confirmPwEditText);
        btnSave = (Button) v.findViewById(R.id.savePwButton);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read without trimming, so spaces count as part of the password.
                // The confirm field is compared exactly, which means "abc" and "abc " do not
                // match.
                String oldPw = txtOldPw.getText().toString();
                String newPw = txtNewPw.getText().toString();
                // The checks stop at the first failure: an empty old password, then an empty new
                // one, then a confirm value that differs. For example, old "x", new "y" and
                // confirm "z" shows only the mismatch toast.
                if (oldPw.isEmpty())
                    Toast.makeText(getActivity(), "أدخل كلمة المرور الحالية", Toast.LENGTH_SHORT).show();
                else if (newPw.isEmpty())
                    Toast.makeText(getActivity(), "أدخل كلمة المرور الجديدة", Toast.LENGTH_SHORT).show();
                else if (!newPw.equals(txtConfirmPw.getText().toString()))
                    Toast.makeText(getActivity(), "كلمتا المرور غير متطابقتين", Toast.LENGTH_SHORT).show();
                else
                    createChangeRequest(oldPw, newPw);
            }
        });
        return v;
    }

    /**
     * newPw is final because the success callback stores it after the reply arrives.
     */
    public void createChangeRequest(String oldPw, final String newPw) {
        String url = AppZone.BASE_URL + "api/Account/ChangePassword";
        Log.d(getClass().getSimpleName(), "URL : " + url);
        // The body holds only the two passwords; the confirm value is never sent.
        JSONObject obj = new JSONObject();
        try {
            obj.put("OldPassword", oldPw);
            obj.put("NewPassword", newPw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), "جاري الحفظ");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so a malformed response still
                        // closes it.
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // The server's "result" text is shown for success and failure alike. A
                            // missing "result" throws before the status check, so the new password
                            // is not stored.
                            Toast.makeText(getActivity(), response.getString("result"), Toast.LENGTH_SHORT).show();
                            // Only a status equal to "success", ignoring case, stores the new
                            // password. Any other status keeps the old stored value.
                            if (response.getString("status").equalsIgnoreCase("success"))
                                PrefsUtils.savePw(getActivity(), newPw);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        pd.dismiss();
                        // Errors with no response or an empty body, such as a timeout, end with
                        // the log and the closed dialog.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            try {
                                // The error body is decoded as UTF-8 JSON, and its "result" text
                                // is shown if present.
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
                // The token comes from PrefsUtils, which returns "" when none is saved, giving a
                // bare "Bearer ".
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
