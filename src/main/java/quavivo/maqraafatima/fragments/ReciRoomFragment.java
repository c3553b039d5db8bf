/*
 * Collects the range a student is about to recite (from sura and aya to sura and aya) and, for
 * level 2 students, a revision range, then posts both to the student_exam endpoint. onCreateView
 * wires eight tap-to-pick text views. Each sura picker stores an index into the suwar array and
 * clears the matching aya text. Each aya picker builds a 1..n list, with n read from the ayat
 * array at the stored sura index. Sending first passes checkFields, which looks only at the
 * displayed texts, then createSendRequest, which posts the eight indexes as JSON and on success
 * opens a queue or conference screen depending on the current exam's type.
 */
package quavivo.maqraafatima.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.StuQueueActivity;
import quavivo.maqraafatima.StusConferenceActivity;
import quavivo.maqraafatima.utils.JsonUtils;
import quavivo.maqraafatima.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReciRoomFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    TextView tvRecFromSura, tvRecToSura;
    TextView tvRecFromAya, tvRecToAya;

    LinearLayout lRev;

    TextView tvRevFromSura, tvRevToSura;
    TextView tvRevFromAya, tvRevToAya;

    /**
     * Each of these eight ints is a 0-based position in a picker list, not a sura or aya number;
     * createSendRequest adds 1 to each. They start at 0, which is also a valid first entry, so
     * only the text views show whether a choice was made.
     */
    int recFromSura = 0;
    int recToSura = 0;
    int recFromAya = 0;
    int recToAya = 0;
    int revFromSura = 0;
    int revToSura = 0;
    int revFromAya = 0;
    int revToAya = 0;

    Button btnSend;
    /**
     * pd and jsObjRequest are assigned together, only in createSendRequest; both stay null until
     * the first send, which is what onDestroyView tests before touching them.
     */
    ProgressDialog pd;
    JsonObjectRequest jsObjRequest;

    public ReciRoomFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings are stored in the arguments Bundle, so they survive the fragment being
     * recreated; onCreate reads them back under the same keys.
     */
    public static ReciRoomFragment newInstance(String param1, String param2) {
        ReciRoomFragment fragment = new ReciRoomFragment();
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_reci_room, container, false);

        ((MainActivity) getActivity()).setTitle("بيانات التسميع");

        // Views are looked up again on every onCreateView, so the fields always point into the
        // current view hierarchy, not a destroyed one.
        lRev = (LinearLayout) v.findViewById(R.id.revLayout);
        tvRecFromSura = (TextView) v.findViewById(R.id.reciFromSuraTextView);
        tvRecToSura = (TextView) v.findViewById(R.id.reciToSuraTextView);
        tvRecFromAya = (TextView) v.findViewById(R.id.reciFromAyaTextView);
        tvRecToAya = (TextView) v.findViewById(R.id.reciToAyaTextView);

        tvRevFromSura = (TextView) v.findViewById(R.id.revFromSuraTextView);
        tvRevToSura = (TextView) v.findViewById(R.id.revToSuraTextView);
        tvRevFromAya = (TextView) v.findViewById(R.id.revFromAyaTextView);
        tvRevToAya = (TextView) v.findViewById(R.id.revToAyaTextView);

        btnSend = (Button) v.findViewById(R.id.sendButton);

        tvRecFromSura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index i of the tapped entry is the same index later used in R.array.ayat, so
                // the two arrays must stay in matching sura order.
                final String[] items = getResources().getStringArray(R.array.suwar);

                AlertDialog.Builder builder = new AlertDialog.Builder(ReciRoomFragment.this.getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the sura index is stored here; the "to aya" picker reads
                        // recToSura/recFromSura afterwards to size its list, so a sura must be
                        // picked before its aya list is correct. An aya picked for the old sura
                        // is cleared, so it must be picked again.
                        recFromSura = i;
                        tvRecFromSura.setText(items[i]);
                        tvRecFromAya.setText("");
                    }
                })
                        .show();
            }
        });

        tvRecToSura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = getResources().getStringArray(R.array.suwar);

                AlertDialog.Builder builder = new AlertDialog.Builder(ReciRoomFragment.this.getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        recToSura = i;
                        tvRecToSura.setText(items[i]);
                        tvRecToAya.setText("");
                    }
                })
                        .show();
            }
        });

        tvRecFromAya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verse count of the selected sura, listed as 1..count
                String ayaCountArray[] = getResources().getStringArray(R.array.ayat);
                // The count is stored as a string and parsed here. For example, if the entry at
                // recFromSura is "7", the list below holds "1" through "7".
                int ayaCount = Integer.valueOf(ayaCountArray[recFromSura]);
                // Labels are 1-based while the tapped index i stays 0-based: picking "3" stores 2
                // in the field below.
                final String ayat[] = new String[ayaCount];
                for (int i = 0; i < ayaCount; i++) {
                    ayat[i] = "" + (i + 1);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(ayat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        recFromAya = i;
                        tvRecFromAya.setText(ayat[i]);
                    }
                })
                        .show();

            }
        });

        tvRecToAya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ayaCountArray[] = getResources().getStringArray(R.array.ayat);
                // If the sura is changed after an aya was chosen, the aya is cleared and
                // checkFields asks for it again, so recToAya is re-picked within the new sura.
                int ayaCount = Integer.valueOf(ayaCountArray[recToSura]);
                final String ayat[] = new String[ayaCount];
                for (int i = 0; i < ayaCount; i++) {
                    ayat[i] = "" + (i + 1);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(ayat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        recToAya = i;
                        tvRecToAya.setText(ayat[i]);
                    }
                })
                        .show();
            }
        });

        // The four revision pickers repeat the recitation pickers exactly, but write the rev*
        // fields and rev* text views.
        tvRevFromSura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = getResources().getStringArray(R.array.suwar);

                AlertDialog.Builder builder = new AlertDialog.Builder(ReciRoomFragment.this.getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        revFromSura = i;
                        tvRevFromSura.setText(items[i]);
                        tvRevFromAya.setText("");
                    }
                })
                        .show();
            }
        });

        tvRevToSura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = getResources().getStringArray(R.array.suwar);

                AlertDialog.Builder builder = new AlertDialog.Builder(ReciRoomFragment.this.getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        revToSura = i;
                        tvRevToSura.setText(items[i]);
                        tvRevToAya.setText("");
                    }
                })
                        .show();
            }
        });

        tvRevFromAya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ayaCountArray[] = getResources().getStringArray(R.array.ayat);
                int ayaCount = Integer.valueOf(ayaCountArray[revFromSura]);
                final String ayat[] = new String[ayaCount];
                for (int i = 0; i < ayaCount; i++) {
                    ayat[i] = "" + (i + 1);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(ayat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        revFromAya = i;
                        tvRevFromAya.setText(ayat[i]);
                    }
                })
                        .show();

            }
        });

        tvRevToAya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ayaCountArray[] = getResources().getStringArray(R.array.ayat);
                int ayaCount = Integer.valueOf(ayaCountArray[revToSura]);
                final String ayat[] = new String[ayaCount];
                for (int i = 0; i < ayaCount; i++) {
                    ayat[i] = "" + (i + 1);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(ayat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        revToAya = i;
                        tvRevToAya.setText(ayat[i]);
                    }
                })
                        .show();
            }
        });

        // Revision fields are only shown for level 2 students
        if (AppZone.mCurrentUser.getStdLevel() == 2) {
            lRev.setVisibility(View.VISIBLE);
        } else {
            // GONE here also switches off the revision check in checkFields, which tests this same
            // visibility.
            lRev.setVisibility(View.GONE);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent and no dialog opens when checkFields returns false; it has
                // already shown a toast.
                if(checkFields()) createSendRequest();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer still to come is dropped with its dialog: it would open a screen from a
        // fragment no longer attached.
        if (jsObjRequest != null) {
            // Volley delivers neither listener for a cancelled request, so without this dismiss
            // the dialog would have no listener left to close it.
            pd.dismiss();
            jsObjRequest.cancel();
        }
    }

    /**
     * Emptiness of the text views is the only "not chosen" marker, because every int field
     * defaults to 0, a valid index. The recitation block is checked first, so when both blocks are
     * incomplete only the recitation message appears.
     */
    private boolean checkFields() {
        if(tvRecFromSura.getText().toString().isEmpty() ||
                tvRecToSura.getText().toString().isEmpty() ||
                tvRecFromAya.getText().toString().isEmpty() ||
                tvRecToAya.getText().toString().isEmpty()){
            Toast.makeText(getActivity(), "أدخل بيانات الحفظ", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Visibility stands in for the level test: it is VISIBLE only when the current user's
        // level is 2.
        if(lRev.getVisibility()==View.VISIBLE && (tvRevFromSura.getText().toString().isEmpty() ||
                tvRevToSura.getText().toString().isEmpty() ||
                tvRevFromAya.getText().toString().isEmpty() ||
                tvRevToAya.getText().toString().isEmpty())){
            Toast.makeText(getActivity(), "أدخل بيانات المراجعة", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void createSendRequest() {
        String url = AppZone.BASE_URL + "api/Student/student_exam";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        // The dialog blocks the screen from here until one of the two listeners, or onDestroyView,
        // dismisses it.
        pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), "جاري الإرسال");

        JSONObject params = new JSONObject();

        // Selections are 0-based indexes; the server expects 1-based numbers
        try {
            params.put("fromSoura", recFromSura + 1);
            params.put("fromAya", recFromAya + 1);
            params.put("toSoura", recToSura + 1);
            params.put("toAya", recToAya + 1);

            // The revision keys are always sent. When the revision block is hidden the rev fields
            // are still 0, so each of these goes out as 1.
            params.put("fromSouraRev", revFromSura + 1);
            params.put("fromAyaRev", revFromAya + 1);
            params.put("toSouraRev", revToSura + 1);
            params.put("toAyaRev", revToAya + 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.d(getClass().getSimpleName(), "Params : " + params);

        // The JSON object becomes the POST body. The request is kept in a field so onDestroyView
        // can cancel it.
        jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed before parsing, so the dialog closes even when the body cannot
                        // be read.
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());

                        try {
                            // getString throws when "status" is missing; the catch below then only
                            // prints the trace, and the user stays here with no message.
                            String status = response.getString("status");
                            // Any status other than "success" leaves the user on this screen with
                            // the server's "result" text.
                            if (status.equalsIgnoreCase("success")) {
                                // When the exam's Htype equals the literal shown, StuQueueActivity
                                // opens; any other value opens StusConferenceActivity. This
                                // fragment stays in its activity beneath the new screen.
                                if(AppZone.mCurrentExam.getHtype().equals("فردي"))
                                    startActivity(new Intent(getActivity(), StuQueueActivity.class));
                                else
                                    startActivity(new Intent(getActivity(), StusConferenceActivity.class));
                            } else
                                Toast.makeText(getActivity(), response.getString("result"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                        pd.dismiss();
                        // networkResponse is null when no reply arrived at all, for example on a
                        // timeout or with no connection; that case falls through to the generic
                        // failure toast.
                        NetworkResponse response = error.networkResponse;
                        // Only a non-empty error body is parsed; otherwise, as without a network,
                        // the dialog closes with a message that sending failed.
                        if (response != null && response.data.length > 0) {

                            String responseBody = null;
                            try {
                                // The raw bytes are decoded as UTF-8 before being parsed as JSON.
                                // If decoding fails, responseBody stays null and nothing is shown.
                                responseBody = new String(response.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (responseBody != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody);

                                    // A body that parses but has no "result" key, or does not
                                    // parse at all, closes the dialog with no message.
                                    if (JsonUtils.contains(jsonObject, "result")) {
                                        Log.d("TAG", "Result: " + jsonObject.getString("result"));

                                        Toast.makeText(getActivity(), jsonObject.getString("result"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else
                            Toast.makeText(getActivity(), "تعذر الإرسال", Toast.LENGTH_SHORT).show();
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the token is read from
                // preferences at that moment, not when the request is built.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + PrefsUtils.getToken(getActivity()));
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                // The device's default zone ID, such as "Europe/London", is sent as the timezone
                // header.
                params.put("timezone", TimeZone.getDefault().getID());

                // Only the header names are logged, so the bearer token does not reach the log.
                Log.d(getClass().getSimpleName(), "header : " + params.keySet());
                return params;
            }
        };

        // The request goes through the app-wide queue singleton; the listeners above run on the
        // main thread, which is why they can touch views and start activities.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
