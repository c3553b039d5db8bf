/*
 * Hosts the main screen: a right-side drawer whose click handlers swap fragments into one
 * container, plus title, new-message and logout actions. It needs AppZone.mCurrentUser to have
 * been set by the login flow. onCreate picks the first fragment from the user's role and status,
 * or opens the student waiting screen when a call notification names this user. It then registers
 * the device's Firebase token with the server. Logout tells the server to drop the token, then
 * clears the stored credentials and the shared user whether or not that call succeeds, and returns
 * to a fresh login task.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.fragments.AboutFragment;
import quavivo.maqraafatima.fragments.AcceptedFragment;
import quavivo.maqraafatima.fragments.HalaqaInfoFragment;
import quavivo.maqraafatima.fragments.HalaqatFragment;
import quavivo.maqraafatima.fragments.MainFragment;
import quavivo.maqraafatima.fragments.MsgsFragment;
import quavivo.maqraafatima.fragments.ProfileFragment;
import quavivo.maqraafatima.fragments.ScheduleFragment;
import quavivo.maqraafatima.fragments.TeacherMainFragment;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getName();
    public ImageButton ibtnNewMsg,ibtnDrawer, ibtnCall;
    TextView tvTitle;
    DrawerLayout mDrawer;
    /**
     * Notification extras forwarded from LoginActivity; null when this activity was started
     * without extras.
     */
    private String mNotifyType;
    private String mNotifyUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getIntent().getExtras() != null) {
            mNotifyUserId = getIntent().getExtras().getString("NOTIFY_USER_ID");
            this.mNotifyType = getIntent().getExtras().getString("NOTIFY_TYPE");

        }
        // getToken can return null before Firebase has issued a token. The same call also feeds
        // the addFcm and logout requests.
        Log.d(getClass().getSimpleName(), "FCM TOKEN  " + FirebaseInstanceId.getInstance().getToken());
        tvTitle = (TextView) findViewById(R.id.titleTextView);
        mDrawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        ibtnDrawer = (ImageButton) findViewById(R.id.drawerImageButton);
        ibtnDrawer.setVisibility(View.VISIBLE);
        ibtnDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer opens from the right edge, matching the Gravity.RIGHT used to close
                // it in setFragment and onBackPressed.
                mDrawer.openDrawer(Gravity.RIGHT);
            }
        });
        ibtnNewMsg = (ImageButton) findViewById(R.id.newMsgImageButton);
        ibtnNewMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ComposeMsgActivity.class));
            }
        });

        // Role decides the home fragment: students are routed by status code, and every other user
        // gets the teacher home.
        if (AppZone.isStudent()) {

            // A "call" notification addressed to this student opens the waiting screen
            if (mNotifyType != null && mNotifyType.equalsIgnoreCase("call") && mNotifyUserId.equals(AppZone.mCurrentUser.getUser_id())) {
                // The waiting screen starts over this activity and no fragment is set on this
                // path, so the container is still empty when the user comes back.
                Intent intent = new Intent(this, StuWaitingActivity.class);
                startActivity(intent);
            } else {
                // Status "8" shows MainFragment and "4" shows AcceptedFragment. Any other status
                // leaves the container empty.
                if (AppZone.mCurrentUser.getUser_status().equals("8"))
                    setFragment(MainFragment.newInstance("",""));
                else if (AppZone.mCurrentUser.getUser_status().equals("4"))
                    setFragment(AcceptedFragment.newInstance("",""));
            }
        }
        else
            setFragment(TeacherMainFragment.newInstance("",""));
        // The title is set to the main drawer label even when the waiting screen was launched.
        setTitle(getString(R.string.drawer_main));

        // Runs each time onCreate runs, so recreating the activity registers the same token again.
        createAddFcmRequest();
    }

    /**
     * Replaces the fragment in fragmentPlace without adding to the back stack, so Back leaves the
     * activity rather than returning to an earlier section. It also closes the drawer for the
     * handlers that call it.
     */
    public void setFragment (Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlace, fragment).commit();
        mDrawer.closeDrawer(Gravity.RIGHT);
    }
    public void setTitle (String title) { tvTitle.setText(title); }


    /**
     * Repeats onCreate's role and status choice without the notification branch. A student status
     * other than "8" or "4" keeps the current fragment but still resets the title.
     */
    public void gotoMain(View view) {
        if (AppZone.isStudent()) {
            if (AppZone.mCurrentUser.getUser_status().equals("8"))
                setFragment(MainFragment.newInstance("",""));
            else if (AppZone.mCurrentUser.getUser_status().equals("4"))
                setFragment(AcceptedFragment.newInstance("",""));
        }
        else
            setFragment(TeacherMainFragment.newInstance("",""));

        setTitle(getString(R.string.drawer_main));
    }

    public void gotoProfile(View view) {
        setFragment(ProfileFragment.newInstance("",""));
    }

    public void gotoInbox(View view) {
        setFragment(MsgsFragment.newInstance("",""));
    }

    public void gotoSchedule(View view) {
        setFragment(ScheduleFragment.newInstance("",""));
    }

    public void gotoAbout(View view) {
        setFragment(AboutFragment.newInstance("",""));
    }

    /**
     * Decides by getType equal to "students" (ignoring case), unlike onCreate, which uses
     * AppZone.isStudent. A student sees the info for their own halqa id; anyone else sees the
     * list.
     */
    public void gotoHalaqat(View view) {
        if (AppZone.mCurrentUser.getType().equalsIgnoreCase("students"))
            setFragment(HalaqaInfoFragment.newInstance(AppZone.mCurrentUser.getStudent_halqa(),""));
        else
            setFragment(HalaqatFragment.newInstance("","" ));
    }

    /**
     * Hands a fixed web address to whatever app handles ACTION_VIEW.
     */
    public void gotoQuaviVo(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example"));
        startActivity(i);
    }

    /**
     * Logs out on the server first; local state is cleared only when that request finishes.
     */
    public void signOut(View view) {
        logoutRequest();
    }

    /**
     * Blanks the four stored values; the empty email is what makes LoginActivity skip auto-login.
     * It also nulls the shared user and exam, then starts LoginActivity in a new task with the old
     * task cleared, so Back cannot reach any screen of the signed-in session.
     */
    private void doLogout () {
        PrefsUtils.saveToken(this, "");
        PrefsUtils.saveUser(this, "");
        PrefsUtils.saveEmail(this, "");
        PrefsUtils.savePw(this, "");
        AppZone.mCurrentExam = null;
        AppZone.mCurrentUser = null;
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void logoutRequest () {
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), "");
        String url = AppZone.BASE_URL + "api/Account/Logout";
        // The Firebase token goes in the query string, not the body. A null token is appended as
        // the text "null" by string concatenation.
        url = url + "?fcm_token=" + FirebaseInstanceId.getInstance().getToken();
        Log.d(getClass().getSimpleName(), "URL : " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        Log.d("LOGOUT", "Response : " + response);
                        doLogout();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Log.d("LOGOUT", "Error : " + error.toString());
                // The error path also logs out locally, so an unreachable server or a rejected
                // token does not keep the user signed in.
                doLogout();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Authenticated requests add the bearer token saved at login and the device's time
                // zone id, such as Asia/Riyadh, next to the usual maqraa_id and lang headers.
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(MainActivity.this));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());
                Log.d("LOGOUT", "Header : " + params.keySet());
                return params;
            }
        };

        MyRequestQueue.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void createAddFcmRequest () {

        String url = AppZone.BASE_URL + "api/Account/addFcm";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // JSONObject.put throws only for a null key or a non-finite number, and neither can occur
        // with these two string values.
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", FirebaseInstanceId.getInstance().getToken());
            obj.put("device", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(getClass().getSimpleName(), "Params : " + obj);

        // The JSON body is passed as a string. The Boolean result is only logged, so a failed
        // registration is invisible to the user.
        BooleanRequest booleanRequest = new BooleanRequest(Request.Method.POST, url, obj.toString(),
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        Log.d("FCM", "Response : " + (response ? "true" : "false"));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("FCM", "Error : " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(MainActivity.this));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());
                Log.d(getClass().getSimpleName(), "Header : " + params.keySet());
                return params;
            }

        };
        MyRequestQueue.getInstance(this).addToRequestQueue(booleanRequest);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (mDrawer.isDrawerOpen(Gravity.RIGHT))
            mDrawer.closeDrawer(Gravity.RIGHT);
        else
            super.onBackPressed();
    }
}
