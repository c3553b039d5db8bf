/*
 * Drives one step of a registration flow: it fetches the current term and its levels, shows the
 * term, and lets the user pick a level from a dialog. Picking a level loads that level's halaqat
 * for the term and the user's gender, each shown as a radio row. The Next button writes the term
 * id and the checked halaqa id into the static RegisterActivity.mRegParams and posts that object
 * to the server. Calls must follow the order data request, fillData, level pick, halaqat request,
 * fillHalaqatData, because the halaqat request dereferences mTerm and the Next button only acts
 * once rbuttons exists.
 */
package quavivo.maqraafatima.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.RegisterActivity;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.LevelClass;
import quavivo.maqraafatima.models.TermClass;
import quavivo.maqraafatima.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by RegisterActivity, since onResume casts the activity and the Next handler
 * writes into that class's static registration parameters.
 */
public class OptionsRegFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    Typeface font;
    /**
     * Replaced wholesale by each data response; its index order is also the order of the level
     * dialog items, so the dialog's position maps straight back into this list.
     */
    ArrayList<LevelClass> mLevels;
    ArrayList<HalaqaClass> mHalaqat;
    /**
     * Stays null until the first halaqat response, and the Next button ignores clicks while it is
     * null.
     */
    ArrayList<RadioButton> rbuttons;
    /**
     * mTermId comes from the term response. mHalaqaId keeps its last value, 0 at first, when no
     * radio is checked.
     */
    int mTermId, mHalaqaId;
    /**
     * Formats the term start and end dates for display; Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Default Gson used to serialize mRegParams; unlike the parser in createGetDataRequest, it has
     * no date format set.
     */
    Gson gson;
    private String mParam1;
    private String mParam2;
    TextView tvTName, tvTStart, tvTEnd, tvTDetails, tvLevel;
    TextView tvLName, tvLType, tvLMaterialType, tvLMaterial, tvLDetails;
    LinearLayout lHalaqat, llInfo;
    Button btnNext;

    TermClass mTerm;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, which is
     * why values travel through arguments rather than constructor parameters.
     */
    public OptionsRegFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OptionsRegFragment.
     */
    public static OptionsRegFragment newInstance(String param1, String param2) {
        // Stores both values in the arguments Bundle so they survive recreation; onCreate reads
        // them back.
        OptionsRegFragment fragment = new OptionsRegFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mLevels = new ArrayList<>();
        mHalaqat = new ArrayList<>();
        // The font file name comes from a string resource under the assets fonts folder; it is
        // applied only to the halaqa radio buttons.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + getString(R.string.font_name));
        gson = new Gson();
        Log.d(getClass().getSimpleName(), "REG PARAMS : " + gson.toJson(RegisterActivity.mRegParams));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_options_reg, container, false);


        // Views must be bound before createGetDataRequest runs, because its callbacks write into
        // these fields.
        tvTName = rootView.findViewById(R.id.tnameTextView);
        tvTStart = rootView.findViewById(R.id.tstartTextView);
        tvTEnd = rootView.findViewById(R.id.tendTextView);
        tvTDetails = rootView.findViewById(R.id.tdetailsTextView);

        tvLevel = rootView.findViewById(R.id.levelTextView);

        tvLName = rootView.findViewById(R.id.lnameTextView);
        tvLType = rootView.findViewById(R.id.ltypeTextView);
        tvLMaterialType = rootView.findViewById(R.id.lmaterialTypeTextView);
        tvLMaterial = rootView.findViewById(R.id.lmaterialTextView);
        tvLDetails = rootView.findViewById(R.id.ldetailsTextView);

        lHalaqat = rootView.findViewById(R.id.halaqatLayout);
        llInfo = rootView.findViewById(R.id.lInfoLayout);

        btnNext = rootView.findViewById(R.id.nextButton);
        // Registration is sent only when a halaqa radio is checked; before any halaqat have
        // loaded, the click does nothing.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The term id is written on every click, even when the click ends without a
                // registration.
                RegisterActivity.mRegParams.setTerm_id(mTermId);
                if (rbuttons != null) {
                    boolean checked = false;
                    // The first checked button wins. The per-button click listener keeps at most
                    // one checked unless two halaqat share an id.
                    for (RadioButton rb : rbuttons) {
                        if (rb.isChecked()) {
                            checked = true;
                            mHalaqaId = ((HalaqaClass) rb.getTag()).getHid();
                            break;
                        }
                    }
                    // Written before the checked test, so with nothing checked the parameters
                    // carry the previous or zero id, but no request is sent.
                    RegisterActivity.mRegParams.setHalqa_id(mHalaqaId);
                    Log.d(getClass().getSimpleName(), "REG PARAMS : " + gson.toJson(RegisterActivity.mRegParams));
                    if (checked) {
                        registerRequest();
                    } else {
                        // Shows a short message asking the user to pick one halaqa.
                        Toast.makeText(getActivity(), "يجب اختيار احدى الحلقات", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The request is issued each time the view is created, so returning to this step refetches
        // the term and levels.
        createGetDataRequest();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RegisterActivity) getActivity()).setBarImage(2);
    }

    /**
     * GETs the registration data. A success status fills mLevels from result.level and mTerm from
     * result.term, then fills the views. Any other status, or malformed JSON, leaves the views
     * unfilled with only a logged trace.
     */
    public void createGetDataRequest() {
        final String url = AppZone.BASE_URL + "api/student/Register";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(getClass().getSimpleName(), response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                // This local Gson parses the term's date strings in the server's
                                // ISO-like layout into Date fields, which fillData later reformats
                                // with sdf.
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Gson gson = gsonBuilder.create();

                                mLevels = JsonUtils.jsonToLevelsArray(response
                                        .getJSONObject("result").getJSONArray("level"));
                                mTerm = gson.fromJson(response
                                        .getJSONObject("result").getJSONObject("term").toString(), TermClass.class);
                                // Cached here so the Next handler can read the term id without
                                // touching mTerm; mTerm itself stays needed by
                                // createGetHalaqatRequest.
                                mTermId = mTerm.getTid();
                                fillData();
                                Log.d(getClass().getSimpleName(), "Term : " + mTerm.toString());
                                Log.d(getClass().getSimpleName(), "Levels : " + mLevels.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), error.toString());

                        // Error bodies are decoded as UTF-8 JSON, and only a "result" field is
                        // shown to the user; an empty or non-JSON body produces just a log line.
                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            String errorMessage = null;
                            try {
                                errorMessage = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            if (errorMessage != null) {
                                try {
                                    JSONObject errorObj = new JSONObject(errorMessage);
                                    if (JsonUtils.contains(errorObj, "result")) {
                                        Log.d("TAG", "Result: " + errorObj.getString("result"));

                                        Toast.makeText(getActivity(), errorObj.getString("result"), Toast.LENGTH_SHORT).show();

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }) {
            // This request sends only the maqraa_id and lang headers; the halaqat and register
            // requests add a timezone header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");

                Log.d("REGISTER", "header : " + params.toString());

                return params;
            }
        };

// Access the RequestQueue through your singleton class.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    public void createGetHalaqatRequest(int lid) {
        // Locale.US keeps the %d values ASCII, and %b prints true or false; for lid 3, term id 7
        // and gender true the path ends "halqat_level?lid=3&tid=7&gender=true". mTerm must be
        // non-null, which holds because the level dialog is only wired after the term loads.
        final String url = AppZone.BASE_URL + String.format(Locale.US, "api/student/halqat_level?lid=%d&tid=%d&gender=%b", lid, mTerm.getTid(), RegisterActivity.mRegParams.isGender());
        Log.d(getClass().getSimpleName(), "URL : " + url);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(getClass().getSimpleName(), response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                // The old list is emptied and then replaced by the parsed list,
                                // which fillHalaqatData rebuilds the rows from.
                                mHalaqat.clear();
                                mHalaqat = JsonUtils.jsonToHalaqatArray(response
                                        .getJSONObject("result").getJSONArray("halqat"));
                                fillHalaqatData();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getSimpleName(), error.toString());

                        if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                            String errorMessage = null;
                            try {
                                errorMessage = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            if (errorMessage != null) {
                                try {
                                    JSONObject errorObj = new JSONObject(errorMessage);
                                    if (JsonUtils.contains(errorObj, "result")) {
                                        Log.d("TAG", "Result: " + errorObj.getString("result"));

                                        Toast.makeText(getActivity(), errorObj.getString("result"), Toast.LENGTH_SHORT).show();

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                // Sends the device's default zone ID, for example "Europe/London", in the timezone
                // header.
                params.put("timezone", TimeZone.getDefault().getID());

                Log.d("REGISTER", "header : " + params.toString());

                return params;
            }
        };

// Access the RequestQueue through your singleton class.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Rebuilds the halaqat list from scratch: old rows are removed, a fresh rbuttons list is made,
     * and one row is added per halaqa. The info layout is shown even when the list is empty.
     */
    private void fillHalaqatData() {
        lHalaqat.removeAllViews();
        if (rbuttons != null)
            rbuttons.clear();
        if (mHalaqat != null) {
            int len = mHalaqat.size();
            // Must exist before getHalaqaItem runs, since each row registers its radio button
            // here.
            rbuttons = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                lHalaqat.addView(getHalaqaItem(mHalaqat.get(i)));
            }
        }
        llInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one halaqa row against lHalaqat for layout parameters without attaching it; the
     * caller adds it. The HalaqaClass is stored as the radio's tag so both the click listener and
     * the Next button can read its id.
     */
    private View getHalaqaItem(final HalaqaClass halaqa) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.halaqat_list_item, lHalaqat, false);
        final RadioButton rbHName = (RadioButton) rootView.findViewById(R.id.hnameRadioButton);
        rbHName.setTypeface(font);
        rbHName.setText(halaqa.getHname());
        rbHName.setTag(halaqa);
        rbuttons.add(rbHName);
        // The radios sit in separate rows rather than one RadioGroup, so exclusivity is done by
        // hand: clicking one checks every button whose halaqa id matches it and unchecks all
        // others.
        rbHName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (RadioButton rb : rbuttons) {
                    if (((HalaqaClass) rb.getTag()).getHid() == ((HalaqaClass) rbHName.getTag()).getHid())
                        rb.setChecked(true);
                    else
                        rb.setChecked(false);
                }
            }
        });

        TextView tvType = (TextView) rootView.findViewById(R.id.typeTextView);
        tvType.setText(halaqa.getHtype());

        TextView tvDays = (TextView) rootView.findViewById(R.id.daysTextView);
        tvDays.setText(halaqa.getHdays());

        TextView tvTime = (TextView) rootView.findViewById(R.id.timeTextView);
        // Start and end times are joined by an Arabic connecting word, giving "start word end".
        tvTime.setText(halaqa.getHstart() + " الى " + halaqa.getHend());

        return rootView;
    }

    /**
     * Shows the term fields that are non-null and enables the level selector only when at least
     * one level arrived; with no levels the selector is left as the layout defines it.
     */
    private void fillData() {
        if (mTerm != null) {
            if (mTerm.getTname() != null)
                tvTName.setText(mTerm.getTname());
            if (mTerm.getTdetails() != null)
                tvTDetails.setText(mTerm.getTdetails());
            if (mTerm.getTfrom() != null)
                tvTStart.setText(sdf.format(mTerm.getTfrom()));
            if (mTerm.getTto() != null)
                tvTEnd.setText(sdf.format(mTerm.getTto()));
        }
        if (mLevels != null && mLevels.size() > 0) {
            tvLevel.setEnabled(true);
            tvLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Names are built at click time from the current mLevels, so the dialog always
                    // matches the latest response.
                    int len = mLevels.size();
                    String[] names = new String[len];
                    for (int i = 0; i < len; i++) {
                        names[i] = mLevels.get(i).getLname();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            fillLevelData(mLevels.get(which));
                            // Each pick fills the level details and issues a new halaqat request;
                            // a later response replaces the radio rows, dropping any earlier
                            // choice.
                            createGetHalaqatRequest(mLevels.get(which).getLid());
                        }
                    }).show();
                }
            });
        }
    }


    /**
     * Updates only the fields whose values are non-null, so a null field keeps the text from the
     * previously chosen level.
     */
    private void fillLevelData(LevelClass levelClass) {
        if (levelClass != null) {
            if (levelClass.getLname() != null) {
                tvLevel.setText(levelClass.getLname());
                tvLName.setText(levelClass.getLname());
            }
            if (levelClass.getLtype() != null)
                tvLType.setText(levelClass.getLtype());
            if (levelClass.getLmaterial() != null)
                tvLMaterialType.setText(levelClass.getLmaterial());
            if (levelClass.getLsmaterial() != null)
                tvLMaterial.setText(levelClass.getLsmaterial());
            // Appends the end material to whatever tvLMaterial already holds; start "A" and end
            // "B" give "A - B".
            if (levelClass.getLematerial() != null)
                tvLMaterial.setText(tvLMaterial.getText().toString() + " - " + levelClass.getLematerial());
            if (levelClass.getLdetails() != null)
                tvLDetails.setText(levelClass.getLdetails());
        }
    }

    /**
     * Posts the same serialized registration parameters as a raw JSON string body with an explicit
     * content type, and on a success status starts MainActivity.
     */
    public void createRegisterRequest() {
        final String url = AppZone.BASE_URL + "api/Student/std_register";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), "جاري التسجيل");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        if (response != null) {
                            try {
                                JSONObject json = new JSONObject(response);
                                if (json.getString("status").equalsIgnoreCase("success")) {
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                pd.dismiss();

                if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                    String errorMessage = null;
                    try {
                        errorMessage = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (errorMessage != null) {
                        try {
                            JSONObject errorObj = new JSONObject(errorMessage);
                            if (JsonUtils.contains(errorObj, "result")) {
                                Log.d("TAG", "Result: " + errorObj.getString("result"));

                                Toast.makeText(getActivity(), errorObj.getString("result"), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());


                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return gson.toJson(RegisterActivity.mRegParams).getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

        };

// Access the RequestQueue through your singleton class.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Serializes mRegParams with Gson and posts it as a JSON body while a progress dialog is
     * shown. The dialog is dismissed on both success and error. A success status finishes the host
     * activity, and the server's "result" text is toasted whatever the status.
     */
    public void registerRequest() {
        final String url = AppZone.BASE_URL + "api/Student/std_register";
        Log.d(getClass().getSimpleName(), "URL : " + url);

        final ProgressDialog pd = ProgressDialog.show(getActivity(), getString(R.string.app_name), "جاري التسجيل");
        JSONObject jsonBody = new JSONObject();
        // If the Gson output cannot be parsed back into a JSONObject, the empty object created
        // above is posted instead.
        try {
            jsonBody = new JSONObject(gson.toJson(RegisterActivity.mRegParams));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(getClass().getSimpleName(), "Params : " + jsonBody);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        Log.d(getClass().getSimpleName(), "Response : " + response.toString());
                        try {
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                getActivity().finish();
                            }
                            // Runs for any status; a response lacking "result" throws
                            // JSONException, which is caught, so no message appears.
                            Toast.makeText(getActivity(), response.getString("result"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getSimpleName(), "Error : " + error.toString());
                pd.dismiss();

                if (error.networkResponse != null && error.networkResponse.data.length > 0) {
                    String errorMessage = null;
                    try {
                        errorMessage = new String(error.networkResponse.data, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (errorMessage != null) {
                        try {
                            JSONObject errorObj = new JSONObject(errorMessage);
                            if (JsonUtils.contains(errorObj, "result")) {
                                Log.d("TAG", "Result: " + errorObj.getString("result"));

                                Toast.makeText(getActivity(), errorObj.getString("result"), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }) {
            // No Content-Type header is set here because JsonObjectRequest supplies its own JSON
            // body content type.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("maqraa_id", getString(R.string.maqraa_id));
                params.put("lang", "0");
                params.put("timezone", TimeZone.getDefault().getID());
                Log.d(getClass().getSimpleName(), "Headers : " + params.toString());

                return params;
            }

        };

// Access the RequestQueue through your singleton class.
        MyRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
