/*
 * Shows the login form, posts the credentials to the server's token endpoint as a password grant
 * and, on success, stores the token, email and password and opens MainActivity. onCreate wires the
 * two buttons. When an earlier successful login saved a non-empty email, onCreate fires the same
 * login request automatically, so a returning user skips the form. Notification extras from the
 * launching intent are kept in two fields and passed unchanged to MainActivity. The register
 * button first queries the server and opens RegisterActivity only when the reply has status
 * success.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import quavivo.maqraafatima.models.UserClass;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    Button btnLogin, btnRegister;
    TextInputEditText txtEmail, txtPw;
    Typeface font;
    /**
     * Notification type and target user id copied from the launching intent's extras. Both stay
     * null when the intent has no extras, and handleStartActivity passes them on as they are.
     */
    String mNotifyType;
    String mNotifyUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Keeps the soft keyboard from popping up when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The font file is looked up under assets/fonts by a name held in a string resource.
        // createFromAsset throws if no such asset exists, so the resource and the asset file must
        // match.
        font = Typeface.createFromAsset(getAssets(),"fonts/" + getString(R.string.font_name));
        if (getIntent().getExtras() != null) {
            mNotifyUserId = getIntent().getExtras().getString("NOTIFY_USER_ID");
            mNotifyType = getIntent().getExtras().getString("NOTIFY_TYPE");
        }
        ((TextView) findViewById(R.id.titleTextView)).setText(getString(R.string.login_activity));
        txtEmail = (TextInputEditText) findViewById(R.id.emailEditText);
        txtPw = (TextInputEditText) findViewById(R.id.pwEditText);
        txtEmail.setTypeface(font);
        txtPw.setTypeface(font);
        btnLogin = (Button) findViewById(R.id.loginButton);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever was typed, including empty text; nothing is checked before the
                // request.
                createLoginRequest(txtEmail.getText().toString(), txtPw.getText().toString());
            }
        });
        btnRegister = (Button) findViewById(R.id.registerButton);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not open registration directly; createGetDataRequest asks the server first.
                createGetDataRequest();
            }
        });
        // Auto-login with stored credentials
        if (!PrefsUtils.getEmail(this).equals(""))
            createLoginRequest(PrefsUtils.getEmail(this), PrefsUtils.getPw(this));
    }


    /**
     * Forwards the notification extras (possibly null) to MainActivity. It then finishes this
     * activity, so Back from the main screen does not return to the login form.
     */
    private void handleStartActivity () {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NOTIFY_USER_ID", mNotifyUserId);
        intent.putExtra("NOTIFY_TYPE", mNotifyType);
        startActivity(intent);
        finish();
    }

    /**
     * Queues a password-grant request with the given credentials and returns at once. All user
     * feedback happens later in the Volley callbacks on the main thread. The credentials are saved
     * only after the server returns a token response that parses.
     */
    public void createLoginRequest (String email, String pw) {

        String url = AppZone.BASE_URL + "token";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // Modal progress dialog shown at once. Each callback path dismisses it, so any new path
        // must do the same or the dialog stays on screen.
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), "جاري تسجيل الدخول");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("LOGIN", "Response received");
                        pd.dismiss();
                        if (response != null) {
                            try {
                                // The token response is read twice. Gson maps it onto UserClass
                                // for the shared current user, and org.json pulls access_token
                                // from it. If access_token is missing, getString throws and the
                                // catch shows a failure toast; the current user has already been
                                // replaced by then.
                                JSONObject obj = new JSONObject(response);
                                GsonBuilder builder = new GsonBuilder();
                                // Dates in the user JSON are parsed as day/month/year, so
                                // 05/03/2020 means 5 March.
                                builder.setDateFormat("dd/MM/yyyy");
                                Gson gson = builder.create();
                                AppZone.mCurrentUser = gson.fromJson(obj.toString(), UserClass.class);
                                // onCreate's auto-login reads the saved email, so email and
                                // password are saved only here, after a token was parsed, and
                                // never for a failed attempt.
                                PrefsUtils.saveToken(LoginActivity.this, obj.getString("access_token"));
                                PrefsUtils.saveEmail(LoginActivity.this, email);
                                PrefsUtils.savePw(LoginActivity.this, pw);
                                Log.d(getClass().getSimpleName(), "Token saved");
                                handleStartActivity();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                pd.dismiss();
                                Toast.makeText(LoginActivity.this, "تعذر تسجيل الدخول", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                pd.dismiss();
                // networkResponse is null when no HTTP reply arrived, such as a timeout or no
                // connection. Those failures only log and close the dialog, with no message to the
                // user.
                if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                    String json = null;

                    try {
                        json = new String(
                                error.networkResponse.data,
                                "utf-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    if (json != null) {
                        try {
                            JSONObject obj = new JSONObject(json);
                            // Only an error_description field is shown. An error body without it,
                            // or one that is not JSON, produces no toast.
                            if (JsonUtils.contains(obj, "error_description")) {
                                Log.d("TAG", "Result: " + obj.getString("error_description"));
                                Toast.makeText(LoginActivity.this, obj.getString("error_description"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The maqraa_id header comes from resources and lang is fixed to 0. No
                // Authorization header is sent here because no token exists yet.
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                Log.d("LOGIN", "header : " + params.toString());
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // StringRequest turns getParams into a form-encoded POST body, so these three
                // fields travel in the body, not the URL.
                Map<String, String> params = new HashMap<>();
                params.put("username", email);
                params.put("password", pw);
                params.put("grant_type", "password");
                // Logs the key names only, so the password value stays out of the log.
                Log.d(getClass().getSimpleName(), "Params: " + params.keySet());
                return params;
            }
        };

        // Hands the request to the queue from MyRequestQueue.getInstance; any response arrives
        // later through the listeners above.
        MyRequestQueue.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Acts as the registration gate: a GET to the register endpoint whose status decides whether
     * RegisterActivity opens. Any other status shows the server's result text as a toast.
     */
    public void createGetDataRequest () {

        String url = AppZone.BASE_URL + "api/student/Register";
        Log.d(getClass().getSimpleName(), "URL : " + url);
        // Progress dialog with an empty title and message; both callbacks dismiss it.
        final ProgressDialog pd = ProgressDialog.show(this, "", "");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(getClass().getSimpleName(), "Response: " + response.toString());
                        pd.dismiss();
                        try {
                            // The status check ignores case, so "SUCCESS" also opens registration.
                            // A missing status or result key throws JSONException, which is only
                            // logged.
                            if (response.getString("status").equalsIgnoreCase("success") ) {

                                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                                // This activity is not finished, so Back from registration returns
                                // to the login form.
                                startActivity(intent);
                            } else {
                                Toast.makeText(LoginActivity.this, response.getString("result"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), error.toString());
                        pd.dismiss();
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            String json = null;

                            try {
                                json = new String(
                                        error.networkResponse.data,
                                        "utf-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            if (json != null) {
                                try {
                                    JSONObject obj = new JSONObject(json);
                                    // Error bodies from this endpoint are read from result, not
                                    // from error_description as in the login request.
                                    if (JsonUtils.contains(obj, "result")) {
                                        Log.d("TAG", "Result: " + obj.getString("result"));
                                        Toast.makeText(LoginActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                Log.d("REGISTER", "header : " + params.toString());
                return params;
            }

        };
        MyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Takes a View so it can serve as an onClick handler. It opens password recovery on top of
     * this screen without finishing the login form.
     */
    public void gotoForget(View view) {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }
}
