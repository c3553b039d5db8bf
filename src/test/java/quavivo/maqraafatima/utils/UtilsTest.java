/*
 * Checks, under Robolectric, three behaviours. JsonUtils.contains treats present, empty-string,
 * JSON-null and absent keys differently. JsonUtils.jsonToCurrentExam fills a CurrentExam, but once
 * a date fails to parse it leaves sch_day, sch_start and sch_end null. DateDeserializer reads a
 * space-separated date as UTC whatever the default time zone, and gives null for other forms.
 */
package quavivo.maqraafatima.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quavivo.maqraafatima.models.CurrentExam;

/** The rules of utils.JsonUtils and utils.DateDeserializer. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void containsOnlyKeysWithAValue() throws Exception {
        JSONObject obj = new JSONObject("{\"result\":\"تم\",\"empty\":\"\",\"gone\":null}");
        assertTrue(JsonUtils.contains(obj, "result"));
        assertTrue(JsonUtils.contains(obj, "empty"));
        // A key holding JSON null counts as absent, while the empty string above counts as
        // present.
        assertFalse(JsonUtils.contains(obj, "gone"));
        assertFalse(JsonUtils.contains(obj, "missing"));
        // A null object gives false instead of throwing.
        assertFalse(JsonUtils.contains(null, "result"));
    }

    @Test
    public void currentExamReadsAllFieldsOrStopsAtTheFirstBadOne() throws Exception {
        // These fields are shared by every case; the trailing comma lets each case append its own
        // date fields.
        String fields = "\"sch_id\":11,\"exam_id\":501,\"hname\":\"حلقة الفجر\",\"hteacher\":\"أحمد المعلم\","
                + "\"hteacher_id\":\"t1\",\"htype\":\"فردي\",\"sch_status\":\"open\",";

        CurrentExam full = JsonUtils.jsonToCurrentExam(new JSONObject("{" + fields
                + "\"sch_day\":\"2026-09-06T00:00:00\",\"sch_strat\":\"08:00:00\",\"sch_end\":\"10:00:00\"}"));
        assertEquals(11, full.getSch_id());
        assertNotNull(full.getSch_day());
        assertNotNull(full.getSch_start());
        assertNotNull(full.getSch_end());

        // The day here is slash-separated, not the ISO form used by full, so it fails to parse.
        // The fields read before it keep their values, and all three date fields stay null even
        // though both times are well formed.
        CurrentExam badDay = JsonUtils.jsonToCurrentExam(new JSONObject("{" + fields
                + "\"sch_day\":\"06/09/2026\",\"sch_strat\":\"08:00:00\",\"sch_end\":\"10:00:00\"}"));
        assertEquals(11, badDay.getSch_id());
        assertEquals(501, badDay.getExam_id());
        assertEquals("حلقة الفجر", badDay.getHname());
        assertEquals("t1", badDay.getHteacher_id());
        assertEquals("open", badDay.getSch_status());
        assertNull(badDay.getSch_day());
        assertNull(badDay.getSch_start());
        assertNull(badDay.getSch_end());

        // Even with only sch_id present, an object is returned rather than null.
        CurrentExam noExamId = JsonUtils.jsonToCurrentExam(new JSONObject("{\"sch_id\":11}"));
        assertEquals(11, noExamId.getSch_id());
        assertNull(noExamId.getHname());
    }

    @Test
    public void dateDeserializerReadsUtcAndGivesNullForABadString() {
        TimeZone zone = TimeZone.getDefault();
        // With the default zone five hours east of UTC, the asserted time comes out only if the
        // text is read as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
            Date d = gson.fromJson("\"1970-01-02 01:00:00\"", Date.class);
            // 1970-01-02 01:00 UTC is 25 hours after the epoch, 90,000,000 ms; reading it in GMT+5
            // would give five hours less.
            assertEquals((24 + 1) * 3600_000L, d.getTime());
            // The T-separated ISO form is refused, so only yyyy-MM-dd HH:mm:ss parses.
            assertNull(gson.fromJson("\"2026-09-06T08:00:00\"", Date.class));
            assertNull(gson.fromJson("\"غدا\"", Date.class));
        } finally {
            // Restores the JVM-wide default so later tests don't run in GMT+5.
            TimeZone.setDefault(zone);
        }
    }
}
