/*
 * Shows a student's recitation status. When the view is created it sends an authenticated GET for
 * the student's status, then shows either the server's message or a countdown to today's
 * recitation start. The response decides the path: a finished student, or one without a current
 * exam, sees the message with the counter hidden, and an attending student is sent to a queue or
 * conference screen by halaqa type. Otherwise fillData checks the exam day and time window and,
 * when the start is still ahead, updates six digit views each second until it swaps in
 * ReciRoomFragment. The timer, dialog and request are fields so that onDestroyView can stop them.
 */
package quavivo.maqraafatima.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.StuQueueActivity;
import quavivo.maqraafatima.StusConferenceActivity;
import quavivo.maqraafatima.models.CurrentExam;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptedFragment extends Fragment {

    /**
     * Argument keys for newInstance; onCreate reads the values back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Stays null until a response carries currentExam; both the redirect and fillData depend on
     * it.
     */
    CurrentExam exam;
    /**
     * Countdown started by fillData and cancelled in onDestroyView.
     */
    CountDownTimer ct;
    ProgressDialog pd;
    JsonObjectRequest statusRequest;

    /**
     * Refreshed on each tick, so the period shown is measured from the real current time rather
     * than from the timer's remaining count.
     */
    private DateTime nowDateTime;

    TextView tvStatus;

    LinearLayout lCounter;

    /**
     * Two views per unit, one for each digit, filled from zero-padded two-character strings.
     */
    TextView tvHour1, tvHour2, tvMinute1, tvMinute2, tvSecond1, tvSecond2;

    public AcceptedFragment() {}

    /**
     * Stores both strings in the arguments Bundle, so they are kept when the system recreates the
     * fragment.
     */
    public static AcceptedFragment newInstance(String param1, String param2) {
        AcceptedFragment fragment = new AcceptedFragment();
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
        // Inflated without attaching. The title call below casts the host to MainActivity, so the
        // fragment needs that activity as its host, and the request started at the end writes into
        // the views found here.
        View view = inflater.inflate(R.layout.fragment_accepted, container, false);

        ((MainActivity)getActivity()).setTitle(getString(R.string.drawer_main));

        // Get views
        tvStatus = (TextView)view.findViewById(R.id.statusTextView);
        lCounter = (LinearLayout)view.findViewById(R.id.counterLayout);
        tvHour1 = (TextView)view.findViewById(R.id.hourTextView00);
        tvHour2 = (TextView)view.findViewById(R.id.hourTextView01);
        tvMinute1 = (TextView)view.findViewById(R.id.minuteTextView00);
        tvMinute2 = (TextView)view.findViewById(R.id.minuteTextView01);
        tvSecond1 = (TextView)view.findViewById(R.id.secondsTextView00);
        tvSecond2 = (TextView)view.findViewById(R.id.secondsTextView01);

        // Init data
        createGetDataRequest();


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ct stays null when fillData never started a countdown, for example on a day with no
        // exam.
        if (ct != null)
            ct.cancel();
        // A status answer still to come is dropped with its dialog, so it starts no countdown
        // after the view has gone.
        pd.dismiss();
        statusRequest.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    public void createGetDataRequest() {
        // Every parameter travels in the headers built by getHeaders; the request has no body.
        String url = AppZone.BASE_URL+ "api/Student/StudentStatusInfo";
        Log.d(this.getClass().getSimpleName(), "URL : " + url);

        // Blocking progress dialog, dismissed on success, on a JSON failure and on a network
        // error.
        pd = ProgressDialog.show(
                getActivity(),
                getString(R.string.app_name),
                getString(R.string.loading_data)
        );


        statusRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d("Volley", "Response : " + response.toString());

                        try {
                            String st = response.getString("status");
                            // The check ignores case, so "SUCCESS" also passes; any other status
                            // leaves the screen as it was, apart from the dismissed dialog.
                            if (st.equalsIgnoreCase("success")) {

                                // Get CurrentExam object if contains
                                if (JsonUtils.contains(response.getJSONObject("result"), "currentExam")) {
                                    exam = JsonUtils.jsonToCurrentExam(response.getJSONObject("result")
                                            .getJSONObject("currentExam"));
                                    AppZone.mCurrentExam = exam;
                                }
                                else {
                                    tvStatus.setText(response.getJSONObject("result").getString("msg"));
                                    lCounter.setVisibility(View.GONE);
                                }
                                // Set if student is done
                                if(response.getJSONObject("result").getBoolean("is_done")){
                                    tvStatus.setText(response.getJSONObject("result").getString("msg"));
                                    lCounter.setVisibility(View.GONE);
                                }
                                else {
                                    if (response.getJSONObject("result").getBoolean("is_attend")) {
                                        tvStatus.setText(response.getJSONObject("result").getString("msg"));
                                        lCounter.setVisibility(View.GONE);

                                        // Redirect to the proper activity; without a current exam
                                        // there is no type to choose by, and only the message shows.
                                        if (exam == null)
                                            return;
                                        // Compares the halaqa type with a fixed literal: a match
                                        // opens StuQueueActivity, and any other value opens
                                        // StusConferenceActivity.
                                        if (exam.getHtype().equals("فردي"))
                                            startActivity(new Intent(getActivity(), StuQueueActivity.class));
                                        else
                                            startActivity(new Intent(getActivity(), StusConferenceActivity.class));
                                    }
                                    else {
                                        // A student who is neither done nor attending gets the day
                                        // and time check, and possibly the countdown, only when an
                                        // exam was parsed.
                                        if (exam != null)
                                            fillData();
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Already dismissed at the top of onResponse; dismissing again does
                            // nothing.
                            pd.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(this.getClass().getSimpleName(), "Error : " + error.toString());


                        pd.dismiss();

                        // networkResponse is null for failures with no HTTP answer, such as a
                        // timeout or no connection, so only server replies that have a body can
                        // reach the toast.
                        NetworkResponse response = error.networkResponse;

                        if (error != null && response != null && response.data.length > 0) {

                            String res = null;
                            try {
                                // Decodes the error body as UTF-8. A JSON body with a result field
                                // shows that field as a toast; a body that isn't JSON is only
                                // logged through the stack trace.
                                res = new String(response.data, "utf-8");
                            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }

                            if (res != null) {
                                try {
                                    JSONObject responseObj = new JSONObject(res);
                                    if (JsonUtils.contains(responseObj, "result")) {
                                        Log.d("TAG", "Result: " + responseObj.getString("result"));
                                        Toast.makeText(getActivity(),responseObj.getString("result"),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Rebuilt on every call, so the token and time zone are read when Volley sends the
                // request, not when the request was created.
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                map.put("maqraa_id", getString(R.string.maqraa_id));
                // lang is fixed at "0", and timezone carries the device's zone id from
                // TimeZone.getDefault(), such as "Europe/London".
                map.put("lang", "0");
                map.put("timezone", TimeZone.getDefault().getID());

                // Log headers without the bearer token
                Map<String, String> logged = new HashMap<>(map);
                logged.remove("Authorization");
                Log.d("LOGIN", "header : " + logged.toString());


                return map;
            }
        };

        // Added to the app-wide singleton queue; keeping the reference in statusRequest lets
        // onDestroyView cancel it.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(statusRequest);
    }

    private void fillData() {
        Log.d("CURRENTEXAM", exam.toString());

        // Check if it's the exam day
        if (sameDay()) {
            Calendar current = Calendar.getInstance();  // Current date

            // Recitation start
            Calendar recStart = Calendar.getInstance();
            // Keeps only the hour and minute of sch_start and moves them onto today's date, which
            // sameDay has already matched to the exam day; seconds and milliseconds keep
            // sch_start's values. A start of 16:30 becomes 16:30 today.
            recStart.setTime(exam.getSch_start());
            recStart.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                    current.get(Calendar.DAY_OF_MONTH), recStart.get(Calendar.HOUR_OF_DAY),
                    recStart.get(Calendar.MINUTE));

            // Recitation end
            Calendar recEnd = Calendar.getInstance();
            recEnd.setTime(exam.getSch_end());
            recEnd.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                    current.get(Calendar.DAY_OF_MONTH), recEnd.get(Calendar.HOUR_OF_DAY),
                    recEnd.get(Calendar.MINUTE));

            Log.d("CURRENTEXAM", exam.toString());
            Log.d("CURRENTEXAM", "Start Day : " + recStart.get(Calendar.YEAR) + "/"
                    + (recStart.get(Calendar.MONTH)+1) + "/" + recStart.get(Calendar.DAY_OF_MONTH));
            Log.d("CURRENTEXAM", "Start Time : "+ recStart.get(Calendar.HOUR_OF_DAY) + ":"
                    + recStart.get(Calendar.MINUTE));
            Log.d("CURRENTEXAM", "End Day : " + recEnd.get(Calendar.YEAR) + "/"
                    + (recEnd.get(Calendar.MONTH)+1) + "/" + recEnd.get(Calendar.DAY_OF_MONTH));
            Log.d("CURRENTEXAM", "End Time : "+ recEnd.get(Calendar.HOUR_OF_DAY) + ":"
                    + recEnd.get(Calendar.MINUTE));

            nowDateTime = DateTime.now();

            // Both bounds become Joda DateTimes in the default zone, so they compare directly with
            // DateTime.now().
            DateTime dtStart = new DateTime(recStart.getTime());
            DateTime dtEnd = new DateTime(recEnd.getTime());

            // Between the end time and start time the count runs; if the start has passed but not
            // the end, the wait is negative and the timer finishes at once.
            if (nowDateTime.isAfter(dtEnd)) {
                tvStatus.setText("عذراً ، انتهى موعد التسميع اليوم");
                lCounter.setVisibility(View.GONE);
            } else {
                // The duration is the wait until the start; for example, now at 15:59:30 and a
                // start at 16:00:00 give 30000 ms, about 30 ticks before onFinish opens the
                // recitation room.
                ct = new CountDownTimer(dtStart.getMillis() - nowDateTime.getMillis(), 1000) {

                    @Override
                    public void onTick(long l) {
                        nowDateTime = DateTime.now();
                        // The dayTime period type keeps days in a field of their own, so getHours
                        // stays below 24; because sameDay limits the wait to today, days are zero
                        // here.
                        Period period = new Period(nowDateTime, dtStart, PeriodType.dayTime());
                        Log.d("PERIOD", period.toString());

                        // %02d pads to two characters so that charAt(0) and charAt(1) both exist;
                        // 7 minutes becomes "07", giving the digits 0 and 7.
                        String hours = String.format("%02d", period.getHours());
                        String mins = String.format("%02d", period.getMinutes());
                        String secs = String.format("%02d", period.getSeconds());

                        Log.d("PERIOD", hours);
                        Log.d("PERIOD", mins);
                        Log.d("PERIOD", secs);

                        tvHour1.setText(hours.charAt(0) + "");
                        tvHour2.setText(hours.charAt(1) + "");
                        tvMinute1.setText(mins.charAt(0) + "");
                        tvMinute2.setText(mins.charAt(1) + "");
                        tvSecond1.setText(secs.charAt(0) + "");
                        tvSecond2.setText(secs.charAt(1) + "");
                    }

                    // Replaces this fragment with a new ReciRoomFragment through
                    // MainActivity.setFragment.
                    @Override
                    public void onFinish() {
                        ((MainActivity)getActivity()).setFragment(ReciRoomFragment.newInstance("", ""));
                    }
                }.start();
            }
        }
        else {
            // Reached whenever the exam day is not today, whatever the time.
            lCounter.setVisibility(View.GONE);
            tvStatus.setText("لا يوجد موعد تسميع اليوم");
        }
    }

    private boolean sameDay() {
        // Today
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String today = sdf.format(new Date());

        String examDay = sdf.format(exam.getSch_day());


        Log.d("COMPARE", examDay.compareTo(today)==0?"true":"false");

        return examDay.compareTo(today)==0;
    }

}
