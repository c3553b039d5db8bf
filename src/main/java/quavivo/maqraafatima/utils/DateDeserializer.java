/*
 * Turns a JSON string in the "yyyy-MM-dd HH:mm:ss" pattern into a Date read as UTC, for use as a
 * Gson type adapter. The formatter is built on each call, so no instance is shared between
 * threads.
 */
package quavivo.maqraafatima.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String j = json.getAsString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(j);
        } catch (ParseException e) {
            // A string that does not match gives a null field instead of failing the whole Gson
            // parse.
            return null;
        }
    }
}
