/*
 * Shows a teacher one student's current recitation exam, takes the marks and sends them to the
 * server. newInstance stores the student and halaqa in the fragment arguments and onCreate reads
 * them back. onCreateView binds the views and at once starts a GET request whose answer fills the
 * recitation range, the optional revision range and the exam id. Pressing send runs checkFields,
 * asks for confirmation, then posts the marks with that exam id; a success answer finishes the
 * activity. The host must be a TeacherReciActivity, since every lifecycle method and callback
 * casts it to that type.
 */
package quavivo.maqraafatima.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.TeacherReciActivity;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.StudentClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherReciRoomFragment extends Fragment {

    /**
     * Bundle keys: newInstance writes the student under ARG_PARAM1 and the halaqa under
     * ARG_PARAM2, and onCreate reads them back with the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Exam id taken from the GET answer and posted by createSendRequest; it keeps the int default
     * 0 until a success answer arrives.
     */
    int mExamId;
    /**
     * Holds the revision widgets; the GET answer shows it only when the result's lid is 2.
     */
    LinearLayout lRev;
    TextView tvRecFromSura, tvRecToSura, tvRecFromAya, tvRecToAya, tvRevFromSura, tvRevToSura, tvRevFromAya, tvRevToAya;
    CheckBox chkRev, chkRec;
    EditText txtRecMark, txtRevMark;
    Button btnSend;
    /**
     * Points to the last dialog shown by either request method, so callbacks and onDestroyView
     * dismiss whichever one is open.
     */
    ProgressDialog pd;
    /**
     * Points to the last request queued, GET or POST; onDestroyView cancels only that one.
     */
    JsonObjectRequest jsObjRequest;
    private StudentClass mStudent;
    private HalaqaClass mHalaqa;

    public TeacherReciRoomFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TeacherReciRoomFragment.
     */
    public static TeacherReciRoomFragment newInstance(StudentClass param1, HalaqaClass param2) {
        // Both objects go into the arguments as Serializable, so they are rebuilt from the Bundle
        // when the system recreates the fragment.
        TeacherReciRoomFragment fragment = new TeacherReciRoomFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, param1);
        args.putSerializable(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are present only when the fragment was made through newInstance; otherwise
        // mStudent and mHalaqa stay null.
        if (getArguments() != null) {
            mStudent = (StudentClass) getArguments().getSerializable(ARG_PARAM1);
            mHalaqa = (HalaqaClass) getArguments().getSerializable(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_teacher_reci_room, container, false);
        lRev = v.findViewById(R.id.revLayout);
        tvRecFromSura = v.findViewById(R.id.reciFromSuraTextView);
        tvRecToSura = v.findViewById(R.id.reciToSuraTextView);
        tvRecFromAya = v.findViewById(R.id.reciFromAyaTextView);
        tvRecToAya = v.findViewById(R.id.reciToAyaTextView);
        tvRevFromSura = v.findViewById(R.id.revFromSuraTextView);
        tvRevToSura = v.findViewById(R.id.revToSuraTextView);
        tvRevFromAya = v.findViewById(R.id.revFromAyaTextView);
        tvRevToAya = v.findViewById(R.id.revToAyaTextView);
        txtRecMark = v.findViewById(R.id.reciMarkEditText);
        txtRevMark = v.findViewById(R.id.revMarkEditText);
        chkRec = v.findViewById(R.id.recCheckBox);
        chkRev = v.findViewById(R.id.revCheckBox);
        btnSend = v.findViewById(R.id.sendButton);
        // Nothing is sent unless checkFields passes and the teacher confirms in the dialog;
        // choosing no closes it and changes nothing.
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkFields()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.app_name))
                            .setMessage("سوف تقوم بحفظ البيانات وإرسالها وقطع الإتصال .. هل تريد الاستمرار؟")
                            .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((TeacherReciActivity) getActivity()).finishWithTheStu();
                                    // Runs right after the host's finishWithTheStu call and reads
                                    // the mark fields, check boxes and mExamId as they are at this
                                    // moment.
                                    createSendRequest();
                                }
                            })
                            .setNegativeButton("لا", null)
                            .show();
                }
            }
        });
        // Started from onCreateView, so the data is requested again each time the view is rebuilt,
        // with a new progress dialog.
        createGetDataRequest();

        return v;
    }

    /**
     * An empty recitation mark is allowed only when chkRev is ticked: empty with chkRev unticked
     * is refused, empty with it ticked goes on to the number check, where both empty fields parse
     * as "0". A value such as "12.5" passes.
     */
    private boolean checkFields() {
        if (txtRecMark.getText().toString().isEmpty()) {
            if (!chkRev.isChecked()) {
                Toast.makeText(getActivity(), "يجب رصد العلامة", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // A mark that is not a number, such as ".", is refused too, as the send request parses both.
        try {
            Float.valueOf(txtRecMark.getText().toString().isEmpty() ? "0" : txtRecMark.getText().toString());
            Float.valueOf(txtRevMark.getText().toString().isEmpty() ? "0" : txtRevMark.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "العلامة غير صحيحة", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The call button is shown only when the host was not opened from a conference; onStop
        // hides it again.
        if (!((TeacherReciActivity) getActivity()).fromConference)
            ((TeacherReciActivity) getActivity()).fabCall.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        // Hides the call button whenever the fragment stops, whatever the host's fromConference
        // value.
        super.onStop();
        ((TeacherReciActivity) getActivity()).fabCall.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer still to come is dropped with its dialog: it would find no activity.
        pd.dismiss();
        jsObjRequest.cancel();
    }

    public void createGetDataRequest() {
        // Locale.US keeps the %d digits ASCII; under an Arabic default locale String.format could
        // print a school id of 5 as Arabic-Indic digits, which the server query would not match.
        String url = AppZone.BASE_URL + String.format(Locale.US,
                "api/Teacher/std_examData?sch_id=%d&user_id=%s&stdHalqa=%d",
                mHalaqa.getSch_id(), mStudent.getUser_id(), mStudent.getStudent_halqa());
        Log.d(getClass().getSimpleName(), "URL : " + url);
        // The dialog blocks the screen until a response or error arrives; both callbacks dismiss
        // it first.
        pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading_data));
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // Only a "success" status, compared ignoring case, fills the views;
                            // any other status leaves them empty with the dialog already closed.
                            if (response.getString("status").equalsIgnoreCase("success")) {

                                // The id is copied to the host's ExamID field as well as kept here
                                // for createSendRequest.
                                mExamId = response.getJSONObject("result").getInt("exam_id");
                                ((TeacherReciActivity) getActivity()).ExamID = mExamId;
                                tvRecFromSura.setText(response.getJSONObject("result").getString("fsoura"));
                                tvRecToSura.setText(response.getJSONObject("result").getString("tosoura"));
                                tvRecFromAya.setText(response.getJSONObject("result").getString("faya"));
                                tvRecToAya.setText(response.getJSONObject("result").getString("toaya"));

                                // Any lid other than 2, such as 1, hides the revision section;
                                // with 2 it is shown and filled from the _rev keys.
                                if (response.getJSONObject("result").getInt("lid") != 2) {
                                    lRev.setVisibility(View.GONE);
                                } else {
                                    lRev.setVisibility(View.VISIBLE);
                                    tvRevFromSura.setText(response.getJSONObject("result").getString("fsoura_rev"));
                                    tvRevToSura.setText(response.getJSONObject("result").getString("tosoura_rev"));
                                    tvRevFromAya.setText(response.getJSONObject("result").getString("faya_rev"));
                                    tvRevToAya.setText(response.getJSONObject("result").getString("toaya_rev"));
                                }
                            }
                        } catch (JSONException e) {
                            // A missing key throws here and stops the filling, so the views set
                            // before that key keep their new text and the rest stay as they were.
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        pd.dismiss();
                        // The error body, when there is one, is decoded as UTF-8 and read as JSON;
                        // its "result" text is toasted. Errors with no network response, or a body
                        // that is not JSON, show nothing beyond the log.
                        String responseBody = null;
                        if (error.networkResponse != null) {
                            try {
                                responseBody = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (responseBody != null) {
                            try {
                                JSONObject resultObj = new JSONObject(responseBody);
                                if (JsonUtils.contains(resultObj, "result")) {
                                    Log.d("TAG", "Result: " + resultObj.getString("result"));
                                    Toast.makeText(getActivity(), resultObj.getString("result"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for the headers when it sends the request, so the token is read from
                // preferences at that time, not when the request is built.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());

                Log.d("LOGIN", "header : " + headers.keySet());
                return headers;
            }
        };

        // Sending is asynchronous; the view is returned before the answer arrives and the
        // callbacks fill it later on the main thread.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    private void createSendRequest() {
        String url = AppZone.BASE_URL + "api/Teacher/set_mark";
        Log.d(getClass().getSimpleName(), "URL : " + url);
        // Replaces the field with the sending dialog, so onDestroyView dismisses this one rather
        // than the loading dialog.
        pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), "جاري الإرسال");
        final JSONObject params = new JSONObject();
        try {

            // mExamId is whatever the GET answer set; if that answer never succeeded it is still
            // 0.
            params.put("exam_id", mExamId);
            // An empty recitation mark is sent as 0.0; a non-empty one goes through Float.valueOf,
            // and checkFields has already refused text that is not a number.
            params.put("mark", txtRecMark.getText().toString().isEmpty() ? 0.0 : Float.valueOf(txtRecMark.getText().toString()));
            params.put("isDone", !chkRev.isChecked());
            params.put("mark_rev", !txtRevMark.getText().toString().isEmpty() ? Float.valueOf(txtRevMark.getText().toString()) : 0.0);
            params.put("isDone_rev", !chkRec.isChecked());
            params.put("ltype", 0);
        } catch (JSONException e) {
            // A put failure is only logged; the request is still sent with whatever keys were
            // added before it.
            e.printStackTrace();
        }
        Log.d(getClass().getSimpleName(), "Params : " + params);
        // Reassigning jsObjRequest means onDestroyView now cancels this POST, not the earlier GET.
        jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // On success the server's result text is toasted and the activity
                            // finishes; any other status leaves the screen open with the dialog
                            // closed, so send can be pressed again.
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                Toast.makeText(getActivity(), response.getString("result"), Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        pd.dismiss();
                        // Unlike the GET error path, this one also skips an empty body before
                        // decoding, so the toast appears only for a non-empty JSON body with a
                        // "result" key.
                        if (error.networkResponse != null)
                            if (error.networkResponse.data.length > 0) {
                                String responseBody = null;
                                try {
                                    responseBody = new String(error.networkResponse.data, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (responseBody != null) {
                                    try {
                                        JSONObject resultObj = new JSONObject(responseBody);
                                        if (JsonUtils.contains(resultObj, "result")) {
                                            Log.d("TAG", "Result: " + resultObj.getString("result"));
                                            Toast.makeText(getActivity(), resultObj.getString("result"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same headers as the GET request, read when Volley sends the POST.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                headers.put("maqraa_id", getString(R.string.maqraa_id));
                headers.put("lang", "0");
                headers.put("timezone", TimeZone.getDefault().getID());
                Log.d(getClass().getSimpleName(), "header : " + headers.keySet());
                return headers;
            }
        };

        // Queued through the shared request queue; the answer ends the activity only through the
        // success listener.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
