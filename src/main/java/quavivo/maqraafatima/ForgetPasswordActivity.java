/*
 * Asks for an email address and posts a password-reset request for it, closing the screen when the
 * server reports success. The address travels URL-encoded in the query string rather than in a
 * body. The request carries only the maqraa_id and lang headers, with no Authorization header.
 * Server messages are shown as toasts on both the success and the error path.
 */
package quavivo.maqraafatima;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import quavivo.maqraafatima.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity {

    EditText txtEmail;
    Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        ((TextView) findViewById(R.id.titleTextView)).setText("نسيت كلمة المرور");
        txtEmail = (EditText) findViewById(R.id.emailEditText);
        btnSend = (Button) findViewById(R.id.sendButton);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so an address of only spaces counts as empty and nothing
                // is sent.
                String email = txtEmail.getText().toString().trim();
                if (email.isEmpty())
                    Toast.makeText(ForgetPasswordActivity.this, "أدخل البريد الإلكتروني", Toast.LENGTH_SHORT).show();
                else
                    createForgetRequest(email);
            }
        });
    }

    public void createForgetRequest(String email) {
        String url;
        try {
            url = AppZone.BASE_URL + "api/Account/ForgetPassword?email=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        Log.d(getClass().getSimpleName(), "URL : " + url);
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), "جاري الإرسال");
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            // The result text is shown before the status check, so the user sees
                            // the server's message either way. A missing key throws here and
                            // leaves the screen open.
                            Toast.makeText(ForgetPasswordActivity.this, response.getString("result"), Toast.LENGTH_SHORT).show();
                            if (response.getString("status").equalsIgnoreCase("success"))
                                finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        // The dialog is dismissed before parsing, so it closes even when the error
                        // body is not JSON.
                        pd.dismiss();
                        // Errors with no response or an empty body, such as a lost connection, end
                        // silently after logging.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            try {
                                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                                if (JsonUtils.contains(obj, "result"))
                                    Toast.makeText(ForgetPasswordActivity.this, obj.getString("result"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                return params;
            }
        };
        MyRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    public void back(View view) {
        onBackPressed();
    }
}
