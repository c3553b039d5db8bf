/*
 * Forwards straight to LoginActivity and finishes, so it never stays on the back stack. When
 * launched with a "params" JSON string extra, its "type" and "user_id" values are copied across as
 * NOTIFY_TYPE and NOTIFY_USER_ID. Malformed JSON is logged, and the login screen then opens
 * without those extras.
 */
package quavivo.maqraafatima;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import quavivo.maqraafatima.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoginActivity.class);
        String params = getIntent().getStringExtra("params");
        if (params != null) {
            try {
                JSONObject obj = new JSONObject(params);
                // Each key is copied only if present, so a payload with just one of them passes on
                // just that one.
                if (JsonUtils.contains(obj, "type"))
                    intent.putExtra("NOTIFY_TYPE", obj.getString("type"));
                if (JsonUtils.contains(obj, "user_id"))
                    intent.putExtra("NOTIFY_USER_ID", obj.getString("user_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
        finish();
    }
}
