/*
 * Converts org.json arrays into lists of model objects, and converts one object into a
 * CurrentExam. Each array element is turned back into a string and mapped by Gson onto the model's
 * fields by name. An element that is not a JSON object is logged and skipped, so a returned list
 * may be shorter than its input but is never null. The halaqa, schedule-mark and message
 * converters read dates with the pattern "yyyy-MM-dd'T'HH:mm:ss", while the others use a default
 * Gson. jsonToCurrentExam instead reads each key by hand, and contains lets callers check optional
 * keys before reading them.
 */
package quavivo.maqraafatima.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import quavivo.maqraafatima.models.CurrentExam;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.LevelClass;
import quavivo.maqraafatima.models.MsgClass;
import quavivo.maqraafatima.models.ScheduleMarkClass;
import quavivo.maqraafatima.models.StudentClass;
import quavivo.maqraafatima.models.UserClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Gson is created once per call and reused for every element, so a ten-element array builds
     * one Gson and runs ten fromJson calls.
     */
    public static ArrayList<LevelClass> jsonToLevelsArray(JSONArray jsonarray) {
        ArrayList<LevelClass> temp = new ArrayList<>();
        int size = jsonarray.length();
        Gson gson = new Gson();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = jsonarray.getJSONObject(i);
                LevelClass lc = gson.fromJson(obj.toString(), LevelClass.class);
                temp.add(lc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static ArrayList<HalaqaClass> jsonToHalaqatArray(JSONArray jsonarray) {
        ArrayList<HalaqaClass> temp = new ArrayList<>();
        int size = jsonarray.length();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Date fields are read with this pattern. Unlike DateDeserializer, no UTC zone is set
        // here.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = jsonarray.getJSONObject(i);
                HalaqaClass hc = gson.fromJson(obj.toString(), HalaqaClass.class);
                temp.add(hc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static ArrayList<ScheduleMarkClass> jsonToScheduleMarksArray(JSONArray jsonarray) {
        ArrayList<ScheduleMarkClass> temp = new ArrayList<>();
        int size = jsonarray.length();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Same date pattern as the halaqa converter, so both lists read timestamps the same way.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = jsonarray.getJSONObject(i);
                ScheduleMarkClass smc = gson.fromJson(obj.toString(), ScheduleMarkClass.class);
                temp.add(smc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static ArrayList<MsgClass> jsonToMsgsArray(JSONArray jsonarray) {
        ArrayList<MsgClass> temp = new ArrayList<>();
        int size = jsonarray.length();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Message dates use the same pattern, with no time zone set.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = jsonarray.getJSONObject(i);
                MsgClass mc = gson.fromJson(obj.toString(), MsgClass.class);
                temp.add(mc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static ArrayList<StudentClass> jsonToStusArray(JSONArray jsonarray) {
        ArrayList<StudentClass> temp = new ArrayList<>();
        int size = jsonarray.length();
        // No date pattern is set, so any Date field in StudentClass falls back to Gson's default
        // date handling.
        Gson gson = new Gson();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = jsonarray.getJSONObject(i);
                StudentClass stu = gson.fromJson(obj.toString(), StudentClass.class);
                temp.add(stu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    public static ArrayList<UserClass> jsonToUsersArray(JSONArray jsonarray) {
        ArrayList<UserClass> temp = new ArrayList<>();
        int size = jsonarray.length();
        // Default Gson, as for students and levels.
        Gson gson = new Gson();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject obj = jsonarray.getJSONObject(i);
                UserClass usr = gson.fromJson(obj.toString(), UserClass.class);
                temp.add(usr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * Fills the exam setter by setter. The first missing key or unparsable value jumps to a catch,
     * so later fields keep their defaults. The exam is still returned, never null, which means
     * callers cannot tell a partial exam from a complete one.
     */
    public static CurrentExam jsonToCurrentExam(JSONObject obj) {
        CurrentExam exam = new CurrentExam();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        try {
            exam.setSch_id(obj.getInt("sch_id"));
            exam.setExam_id(obj.getInt("exam_id"));
            exam.setHname(obj.getString("hname"));
            exam.setHteacher(obj.getString("hteacher"));
            exam.setHteacher_id(obj.getString("hteacher_id"));
            exam.setHtype(obj.getString("htype"));
            exam.setSch_status(obj.getString("sch_status"));
            // The day carries a full date-time and is parsed in the device's default time zone.
            exam.setSch_day(day.parse(obj.getString("sch_day")));
            // Start and end hold only a time of day, so their Dates fall on the formatter's base
            // day (the epoch day). Only their time parts are meaningful.
            exam.setSch_start(time.parse(obj.getString("sch_strat")));
            exam.setSch_end(time.parse(obj.getString("sch_end")));
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exam;
    }

    /**
     * Returns true only when the key is present with a non-null value. For {"a":null}, "a" counts
     * as absent and gives false.
     */
    public static boolean contains(JSONObject obj, String key) {
        return obj != null && obj.has(key) && !obj.isNull(key);
    }

}
