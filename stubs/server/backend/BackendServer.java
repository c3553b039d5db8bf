// Stand-in for the school's backend and its SignalR hub, which can't be had here: one small HTTP
// server on 127.0.0.1 serving the calls the app makes from in-memory state seeded from
// stubs/server/seed.json (or the file named by -Dbackend.seed). It does the real work: checks
// credentials and bearer tokens, stores what is posted and answers reads from what it holds.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("H:mm");
    static final String WAITING = "في الانتظار", RECITING = "يسمع الآن", DONE = "تم التسميع";

    // ---- The seed's shapes, which are also the in-memory state ----
    static class User {
        String user_id, fullname, email, password, type, user_status, phone;
        int student_halqa, stdLevel, hid; // hid: the student's halaqa
        boolean isStudent() { return "students".equals(type); }
    }
    static class Term { int tid; String tname, tdetails, tfrom, tto; boolean open; }
    static class Level { int lid; String lname, ltype, lmaterial, lsmaterial, lematerial, ldetails; }
    static class Session { int sch_id, start_min, end_min; } // minutes from now, placed when asked
    static class Halaqa {
        int hid, lid, tid;
        String hname, htype, hgender, teacher_id, hdays, hstart, hend, hdetails, telawa_way;
        Session session; // today's session, or null
    }
    static class Exam {
        int exam_id, sch_id, student_halqa, fromSoura, fromAya, toSoura, toAya, fromSouraRev, fromAyaRev, toSouraRev, toAyaRev;
        String exam_status, teacher_status = "";
        boolean mice_mute;
    }
    static class Mark {
        int student_halqa, lid, days_ago;
        String attend, type, faya, toaya, faya_rev, toaya_rev, day;
        double mark, mark_rev;
    }
    static class Msg { int MessageId, days_ago; String from_id, to_id, Title, Details, MsgDate; }
    static class Chat { int exam_id; String ToUserID, FromUserID, Message, FromUserName, ToUserName; }
    static class Data {
        List<User> users = new ArrayList<>(); Term term; List<Level> levels = new ArrayList<>();
        List<Halaqa> halaqat = new ArrayList<>(); List<Exam> exams = new ArrayList<>();
        List<Mark> marks = new ArrayList<>(); List<Msg> messages = new ArrayList<>();
        List<Chat> chats = new ArrayList<>(); List<String> suwar = new ArrayList<>();
    }

    /** A refused request: its HTTP code and body. */
    @SuppressWarnings("serial")
    static final class Refused extends RuntimeException {
        final int code; final JsonObject body;
        Refused(int code, JsonObject body) { super(body.toString(), null, false, false); this.code = code; this.body = body; }
    }
    static Refused refuse(int code, String msg) { return new Refused(code, obj("result", msg)); }
    static Refused refuse(String msg) { return refuse(400, msg); }

    /** One request as the routes see it. */
    final class Call {
        final HttpExchange ex; final Map<String, String> q; final String body; final ZoneId zone;
        User user; String token;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.q = form(ex.getRequestURI().getRawQuery());
            this.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String tz = ex.getRequestHeaders().getFirst("timezone");
            this.zone = tz == null || tz.isBlank() ? ZoneId.systemDefault() : TimeZone.getTimeZone(tz).toZoneId();
        }
        LocalDateTime now() { return LocalDateTime.now(zone).withNano(0); }
        String today() { return now().toLocalDate().atStartOfDay().format(DAY); }
        JsonObject json() {
            if (body.isBlank()) return new JsonObject();
            try { return JsonParser.parseString(body).getAsJsonObject(); }
            catch (RuntimeException e) { throw refuse("بيانات الطلب غير صالحة"); }
        }
        String param(String name) {
            String v = q.get(name);
            if (v == null || v.isBlank()) throw refuse("البيانات المطلوبة غير مكتملة");
            return v;
        }
        int intParam(String name) { return toInt(param(name)); }
        boolean boolParam(String name) { return toBool(param(name)); }
        User student() {
            if (!user.isStudent()) throw refuse("هذه الخدمة متاحة للطلاب فقط");
            return user;
        }
        User teacher() {
            if (user.isStudent()) throw refuse("هذه الخدمة متاحة للمعلمين فقط");
            return user;
        }
    }

    private final Data db;
    private final Map<String, String> tokens = new HashMap<>();              // access token -> user id
    private final Map<String, Map<String, String>> fcm = new HashMap<>();    // user id -> {token, device}
    private final Map<String, Function<Call, JsonElement>> routes = new HashMap<>();
    /** The calls made before login (and the hub's, which carry the user id instead). */
    private static final Set<String> NO_TOKEN = Set.of("POST token", "GET api/student/register",
            "GET api/student/halqat_level", "POST api/student/std_register", "POST api/account/forgetpassword",
            "POST signalr/hubs/send");
    private final HttpServer http;
    private final ExecutorService pool;
    private final Hub hub = new Hub();

    private BackendServer(int port, Path seed) throws IOException {
        db = GSON.fromJson(Files.readString(seed, StandardCharsets.UTF_8), Data.class);
        for (Mark m : db.marks)
            if (m.day == null) m.day = LocalDate.now().minusDays(m.days_ago).atStartOfDay().format(DAY);
        for (Msg m : db.messages)
            if (m.MsgDate == null) m.MsgDate = LocalDateTime.now().withNano(0).minusDays(m.days_ago).format(DAY);

        route("POST token", this::login);
        route("POST api/Account/Logout", this::logout);
        route("POST api/Account/addFcm", this::addFcm);
        route("POST api/Account/ForgetPassword", this::forgetPassword);
        route("GET api/Account/UserInfo", this::userInfo);
        route("POST api/Account/UpdateUserInfo", this::updateUserInfo);
        route("POST api/Account/ChangePassword", this::changePassword);
        route("GET api/student/Register", this::registerData);
        route("GET api/student/halqat_level", this::halqatLevel);
        route("POST api/Student/std_register", this::register);
        route("GET api/Student/StudentStatusInfo", this::statusInfo);
        route("POST api/Student/student_exam", this::studentExam);
        route("GET api/Student/allExamStudents", this::queue);
        route("GET api/Student/mark_sheet", this::markSheet);
        route("GET api/Teacher/mark_sheet", this::markSheet);
        route("GET api/Student/halqa_info", this::halqaInfo);
        route("GET api/Student/GetThreadMessages", this::thread);
        route("GET api/Teacher/halqat", this::teacherHalqat);
        route("GET api/Teacher/std_examData", this::examData);
        route("POST api/Teacher/set_mark", this::setMark);
        route("POST api/Teacher/call", this::call);
        route("POST api/Teacher/mute", this::mute);
        route("GET api/message/inbox", c -> ok(msgList(c, true)));
        route("GET api/message/sent", c -> ok(msgList(c, false)));
        route("GET api/message/msgDetails", this::msgDetails);
        route("GET api/message/users", c -> ok(toArray(writableUsers(c.user), BackendServer::userJson)));
        route("POST api/message/send", this::sendMsg);
        route("POST signalr/hubs/send", this::hubSend);

        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- Entry points ----
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, Path.of(System.getProperty("backend.seed", "stubs/server/seed.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    public int port() { return http.getAddress().getPort(); }
    public void stop() { hub.closeAll(); http.stop(0); pool.shutdownNow(); }
    public synchronized String fcmToken(String userId) {
        Map<String, String> f = fcm.get(userId);
        return f == null ? null : f.get("token");
    }
    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend listening on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----
    /** Routes are keyed "METHOD path", the path without slashes at its ends and case-insensitive. */
    private static String key(String method, String path) {
        return method.toUpperCase() + " " + path.replaceAll("^/+|/+$", "").toLowerCase();
    }
    private void route(String route, Function<Call, JsonElement> f) {
        String[] mp = route.split(" ", 2);
        routes.put(key(mp[0], mp[1]), f);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String key = key(ex.getRequestMethod(), ex.getRequestURI().getPath());
            Call c = new Call(ex);
            if (key.equals("GET signalr/hubs/connect")) {
                String id = c.param("UserID");
                synchronized (this) { if (userById(id) == null) throw refuse("المستخدم غير موجود"); }
                hub.open(id, ex);
                return;
            }
            Function<Call, JsonElement> f = routes.get(key);
            if (f == null) throw refuse(404, "المسار غير موجود");
            JsonElement out;
            synchronized (this) {
                if (!NO_TOKEN.contains(key)) authorise(c);
                out = f.apply(c);
            }
            send(ex, 200, out);
        } catch (Refused r) {
            send(ex, r.code, r.body);
        } catch (RuntimeException e) {
            send(ex, 500, obj("result", "خطأ في الخادم: " + e));
        }
    }

    private void authorise(Call c) {
        String auth = c.ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        User u = token == null ? null : userById(tokens.get(token));
        if (u == null) throw refuse(401, "انتهت الجلسة، يرجى تسجيل الدخول من جديد");
        c.user = u;
        c.token = token;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- Small JSON helpers ----
    static JsonObject obj(String k, String v) { JsonObject o = new JsonObject(); o.addProperty(k, v); return o; }
    static JsonObject ok(JsonElement result) { JsonObject o = new JsonObject(); o.addProperty("status", "success"); o.add("result", result); return o; }
    static JsonObject ok(String result) { return ok(new JsonPrimitive(result)); }
    static JsonObject fail(String result) { JsonObject o = ok(result); o.addProperty("status", "fail"); return o; }
    static <T> JsonArray toArray(List<T> items, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        items.forEach(i -> a.add(f.apply(i)));
        return a;
    }
    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    static String required(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.isBlank()) throw refuse("جميع الحقول مطلوبة");
        return v.trim();
    }
    static double num(JsonObject o, String k, double def) {
        String v = str(o, k);
        try { return v == null || v.isBlank() ? def : Double.parseDouble(v); }
        catch (NumberFormatException e) { throw refuse("قيمة غير صحيحة: " + k); }
    }
    static int toInt(String v) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { throw refuse("قيمة غير صحيحة: " + v); }
    }
    static boolean toBool(String v) {
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) throw refuse("قيمة غير صحيحة: " + v);
        return Boolean.parseBoolean(v);
    }

    // ---- Lookups ----
    User userById(String id) { return db.users.stream().filter(u -> u.user_id.equals(id)).findFirst().orElse(null); }
    User userByEmail(String email) {
        return email == null ? null : db.users.stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }
    User studentOf(int stdHalqa) {
        return db.users.stream().filter(u -> u.isStudent() && u.student_halqa == stdHalqa).findFirst().orElse(null);
    }
    Halaqa halaqa(int hid) { return db.halaqat.stream().filter(h -> h.hid == hid).findFirst().orElse(null); }
    Halaqa halaqaOf(Exam e) {
        return db.halaqat.stream().filter(h -> h.session != null && h.session.sch_id == e.sch_id).findFirst().orElse(null);
    }
    Exam exam(int id) { return db.exams.stream().filter(e -> e.exam_id == id).findFirst().orElse(null); }
    Exam examOf(int schId, int stdHalqa) {
        return db.exams.stream().filter(e -> e.sch_id == schId && e.student_halqa == stdHalqa).findFirst().orElse(null);
    }
    Level level(int lid) { return db.levels.stream().filter(l -> l.lid == lid).findFirst().orElse(null); }
    String sura(int n) {
        if (n < 1 || n > db.suwar.size()) throw refuse("رقم السورة غير صحيح");
        return db.suwar.get(n - 1);
    }
    List<User> studentsOf(Halaqa h, boolean acceptedOnly) {
        return db.users.stream().filter(u -> u.isStudent() && u.hid == h.hid && (!acceptedOnly || "4".equals(u.user_status))).toList();
    }
    /** The halaqa's users that hub pushes go to: its teacher and its students. */
    List<String> hubUsers(Halaqa h) {
        List<String> ids = new ArrayList<>(List.of(h.teacher_id));
        studentsOf(h, false).forEach(u -> ids.add(u.user_id));
        return ids;
    }
    /** A halaqa `id` resolved by the caller's role: a student gives a student_halqa, a teacher a hid. */
    Halaqa resolveHalaqa(Call c, int id) {
        Halaqa h;
        if (c.user.isStudent()) {
            User s = studentOf(id);
            h = s == null || s.hid != c.user.hid ? null : halaqa(s.hid);
        } else {
            h = halaqa(id);
            if (h != null && !h.teacher_id.equals(c.user.user_id)) h = null;
        }
        if (h == null) throw refuse("الحلقة غير موجودة");
        return h;
    }
    /** An exam of one of the calling teacher's halaqat. */
    Exam teachersExam(Call c, int examId) {
        c.teacher();
        Exam e = exam(examId);
        Halaqa h = e == null ? null : halaqaOf(e);
        if (h == null || !h.teacher_id.equals(c.user.user_id)) throw refuse("طلب التسميع غير موجود");
        return e;
    }

    // ---- JSON shapes of the app's models ----
    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.user_id);
        o.addProperty("fullname", u.fullname);
        o.addProperty("type", u.type);
        o.addProperty("user_status", u.user_status);
        o.addProperty("student_halqa", u.student_halqa);
        o.addProperty("stdLevel", u.stdLevel);
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        return o;
    }
    JsonObject halaqaJson(Halaqa h, Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("hid", h.hid);
        o.addProperty("hname", h.hname);
        o.addProperty("htype", h.htype);
        o.addProperty("hstart", h.hstart);
        o.addProperty("hend", h.hend);
        o.addProperty("hdays", h.hdays);
        Level l = level(h.lid);
        o.addProperty("hlevel", l == null ? "" : l.lname);
        o.addProperty("hstudent_numbers", studentsOf(h, true).size());
        o.addProperty("telawa_way", h.telawa_way);
        User t = userById(h.teacher_id);
        o.addProperty("hteacher", t == null ? "" : t.fullname);
        o.addProperty("hgender", h.hgender);
        o.addProperty("hdetails", h.hdetails);
        if (h.session != null) { // today's session, as "H:mm"
            o.addProperty("sch_id", h.session.sch_id);
            o.addProperty("sch_day", c.today());
            o.addProperty("sch_strat", c.now().plusMinutes(h.session.start_min).format(HM));
            o.addProperty("sch_end", c.now().plusMinutes(h.session.end_min).format(HM));
        }
        return o;
    }
    JsonObject queueJson(Exam e) {
        User s = studentOf(e.student_halqa);
        JsonObject o = new JsonObject();
        o.addProperty("student_halqa", e.student_halqa);
        o.addProperty("fullname", s == null ? "" : s.fullname);
        o.addProperty("user_id", s == null ? "" : s.user_id);
        o.addProperty("exam_status", e.exam_status);
        o.addProperty("exam_id", String.valueOf(e.exam_id));
        o.addProperty("teacher_status", e.teacher_status);
        o.addProperty("mice_mute", e.mice_mute);
        return o;
    }
    static JsonObject markJson(Mark m) {
        JsonObject o = new JsonObject();
        o.addProperty("lid", m.lid);
        o.addProperty("attend", m.attend);
        o.addProperty("type", m.type);
        o.addProperty("faya", m.faya);
        o.addProperty("toaya", m.toaya);
        o.addProperty("faya_rev", m.faya_rev);
        o.addProperty("toaya_rev", m.toaya_rev);
        o.addProperty("day", m.day);
        o.addProperty("mark", m.mark);
        o.addProperty("mark_rev", m.mark_rev);
        return o;
    }
    JsonObject msgJson(Msg m, boolean from, boolean to) {
        JsonObject o = new JsonObject();
        o.addProperty("MessageId", m.MessageId);
        o.addProperty("Title", m.Title);
        o.addProperty("Details", m.Details);
        if (from) o.addProperty("FromUserName", userById(m.from_id).fullname);
        if (to) o.addProperty("ToUserName", userById(m.to_id).fullname);
        o.addProperty("MsgDate", m.MsgDate);
        return o;
    }

    // ---- Account ----
    private JsonElement login(Call c) {
        Map<String, String> f = form(c.body);
        if (!"password".equals(f.get("grant_type"))) throw new Refused(400, grantError("unsupported_grant_type", "نوع الطلب غير مدعوم"));
        User u = userByEmail(f.get("username"));
        if (u == null || !u.password.equals(f.get("password")))
            throw new Refused(400, grantError("invalid_grant", "البريد الإلكتروني أو كلمة المرور غير صحيحة"));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.user_id);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 1209599);
        userJson(u).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }
    private static JsonObject grantError(String error, String description) {
        JsonObject o = obj("error", error);
        o.addProperty("error_description", description);
        return o;
    }
    private JsonElement logout(Call c) {
        tokens.remove(c.token);
        Map<String, String> f = fcm.get(c.user.user_id);
        if (f != null && f.get("token").equals(c.q.get("fcm_token"))) fcm.remove(c.user.user_id);
        return ok("تم تسجيل الخروج");
    }
    private JsonElement addFcm(Call c) {
        JsonObject b = c.json();
        String token = str(b, "token");
        if (token == null || token.isBlank() || token.equals("null")) return new JsonPrimitive(false);
        fcm.put(c.user.user_id, Map.of("token", token, "device", String.valueOf(str(b, "device"))));
        return new JsonPrimitive(true);
    }
    private JsonElement forgetPassword(Call c) {
        if (userByEmail(c.param("email")) == null) throw refuse("البريد الإلكتروني غير مسجل");
        return ok("تم إرسال كلمة المرور إلى بريدك الإلكتروني");
    }
    private JsonElement userInfo(Call c) {
        String id = c.q.get("user_id");
        User u = id == null || id.isBlank() ? c.user : userById(id);
        boolean allowed = u == c.user || (u != null && !c.user.isStudent() && u.isStudent()
                && halaqa(u.hid) != null && halaqa(u.hid).teacher_id.equals(c.user.user_id));
        if (!allowed) throw refuse("المستخدم غير موجود");
        return ok(userJson(u));
    }
    private JsonElement updateUserInfo(Call c) {
        JsonObject b = c.json();
        String name = required(b, "fullname"), email = required(b, "email"), phone = required(b, "phone");
        User other = userByEmail(email);
        if (other != null && other != c.user) throw refuse("البريد الإلكتروني مسجل مسبقاً");
        c.user.fullname = name;
        c.user.email = email;
        c.user.phone = phone;
        return ok("تم حفظ البيانات بنجاح");
    }
    private JsonElement changePassword(Call c) {
        JsonObject b = c.json();
        if (!c.user.password.equals(str(b, "OldPassword"))) throw refuse("كلمة المرور الحالية غير صحيحة");
        String pw = str(b, "NewPassword");
        if (pw == null || pw.isBlank()) throw refuse("كلمة المرور الجديدة مطلوبة");
        c.user.password = pw;
        return ok("تم تغيير كلمة المرور بنجاح");
    }

    // ---- Registration ----
    private JsonElement registerData(Call c) {
        if (db.term == null || !db.term.open) return fail("لا يوجد فصل دراسي مفتوح للتسجيل حالياً");
        JsonObject r = new JsonObject();
        r.add("term", GSON.toJsonTree(db.term));
        r.getAsJsonObject("term").remove("open");
        r.add("level", GSON.toJsonTree(db.levels));
        return ok(r);
    }
    private JsonElement halqatLevel(Call c) {
        int lid = c.intParam("lid"), tid = c.intParam("tid");
        String gender = String.valueOf(c.boolParam("gender"));
        List<Halaqa> hs = db.halaqat.stream().filter(h -> h.lid == lid && h.tid == tid && gender.equals(h.hgender)).toList();
        JsonObject r = new JsonObject();
        r.add("halqat", toArray(hs, h -> halaqaJson(h, c)));
        return ok(r);
    }
    private JsonElement register(Call c) {
        if (db.term == null || !db.term.open) throw refuse("التسجيل مغلق حالياً");
        JsonObject b = c.json();
        String name = required(b, "fullname"), email = required(b, "email"), pw = required(b, "password"), phone = required(b, "phone");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw refuse("البريد الإلكتروني غير صحيح");
        if (userByEmail(email) != null) throw refuse("البريد الإلكتروني مسجل مسبقاً");
        if ((int) num(b, "term_id", 0) != db.term.tid) throw refuse("الفصل الدراسي غير صحيح");
        Halaqa h = halaqa((int) num(b, "halqa_id", 0));
        if (h == null || h.tid != db.term.tid) throw refuse("يجب اختيار احدى الحلقات");
        User u = new User();
        int n = db.users.stream().mapToInt(x -> x.user_id.matches("s\\d+") ? Integer.parseInt(x.user_id.substring(1)) : 0).max().orElse(0);
        u.user_id = "s" + (n + 1);
        int std = h.hid * 100 + 1;
        while (studentOf(std) != null) std++;
        u.student_halqa = std;
        u.fullname = name; u.email = email; u.password = pw; u.phone = phone;
        u.type = "students"; u.user_status = "8"; u.stdLevel = h.lid; u.hid = h.hid;
        db.users.add(u);
        return ok("تم التسجيل بنجاح، بانتظار قبول طلبك");
    }

    // ---- Student ----
    private JsonElement statusInfo(Call c) {
        User s = c.student();
        JsonObject r = new JsonObject();
        r.addProperty("is_done", false);
        r.addProperty("is_attend", false);
        Halaqa h = halaqa(s.hid);
        if (!"4".equals(s.user_status)) {
            r.addProperty("msg", "تم استلام طلب تسجيلك، وهو بانتظار موافقة الإدارة");
            return ok(r);
        }
        if (h == null || h.session == null) {
            r.addProperty("msg", "لا يوجد موعد تسميع اليوم");
            return ok(r);
        }
        Exam e = examOf(h.session.sch_id, s.student_halqa);
        LocalDateTime start = c.now().plusMinutes(h.session.start_min);
        if (e == null) r.addProperty("msg", "موعد التسميع اليوم");
        else if (DONE.equals(e.exam_status)) {
            r.addProperty("is_done", true);
            r.addProperty("msg", "تم التسميع اليوم، بارك الله فيك");
        } else {
            r.addProperty("is_attend", true);
            r.addProperty("msg", "أنت في قائمة الانتظار");
        }
        JsonObject x = new JsonObject();
        x.addProperty("sch_id", h.session.sch_id);
        x.addProperty("exam_id", e == null ? 0 : e.exam_id);
        x.addProperty("hname", h.hname);
        x.addProperty("hteacher", userById(h.teacher_id).fullname);
        x.addProperty("hteacher_id", h.teacher_id);
        x.addProperty("htype", h.htype);
        x.addProperty("sch_status", start.isAfter(c.now()) ? "لم يبدأ بعد" : "بدأ التسميع");
        x.addProperty("sch_day", c.today());
        x.addProperty("sch_strat", start.format(HMS));
        x.addProperty("sch_end", c.now().plusMinutes(h.session.end_min).format(HMS));
        r.add("currentExam", x);
        return ok(r);
    }
    private JsonElement studentExam(Call c) {
        User s = c.student();
        if (!"4".equals(s.user_status)) throw refuse("لم يتم قبول تسجيلك بعد");
        Halaqa h = halaqa(s.hid);
        if (h == null || h.session == null) throw refuse("لا يوجد موعد تسميع اليوم");
        if (examOf(h.session.sch_id, s.student_halqa) != null) throw refuse("أنت مسجل في قائمة التسميع اليوم مسبقاً");
        JsonObject b = c.json();
        Exam e = new Exam();
        e.fromSoura = suraNo(b, "fromSoura", 0); e.fromAya = ayaNo(b, "fromAya", 0);
        e.toSoura = suraNo(b, "toSoura", 0); e.toAya = ayaNo(b, "toAya", 0);
        e.fromSouraRev = suraNo(b, "fromSouraRev", 1); e.fromAyaRev = ayaNo(b, "fromAyaRev", 1);
        e.toSouraRev = suraNo(b, "toSouraRev", 1); e.toAyaRev = ayaNo(b, "toAyaRev", 1);
        e.exam_id = db.exams.stream().mapToInt(x -> x.exam_id).max().orElse(500) + 1;
        e.sch_id = h.session.sch_id;
        e.student_halqa = s.student_halqa;
        e.exam_status = WAITING;
        db.exams.add(e);
        hub.push(hubUsers(h), "CheckExamdata", new JsonPrimitive(GSON.toJson(queueJson(e))));
        return ok("تم تسجيلك في قائمة التسميع");
    }
    private int suraNo(JsonObject b, String k, int def) {
        int n = (int) num(b, k, def);
        if (n < 1 || n > db.suwar.size()) throw refuse("بيانات التسميع غير صحيحة");
        return n;
    }
    private static int ayaNo(JsonObject b, String k, int def) {
        int n = (int) num(b, k, def);
        if (n < 1) throw refuse("بيانات التسميع غير صحيحة");
        return n;
    }
    private JsonElement queue(Call c) {
        Halaqa h = resolveHalaqa(c, c.intParam("id"));
        List<Exam> es = h.session == null ? List.of()
                : db.exams.stream().filter(e -> e.sch_id == h.session.sch_id).sorted(Comparator.comparingInt(e -> e.exam_id)).toList();
        return ok(toArray(es, this::queueJson));
    }
    private JsonElement markSheet(Call c) {
        User s = studentOf(c.intParam("stdHalqa"));
        boolean allowed = s != null && (c.user.isStudent() ? s == c.user
                : halaqa(s.hid) != null && halaqa(s.hid).teacher_id.equals(c.user.user_id));
        if (!allowed) throw refuse("الطالب غير موجود");
        List<Mark> ms = new ArrayList<>(db.marks.stream().filter(m -> m.student_halqa == s.student_halqa).toList());
        Collections.reverse(ms); // newest first; same day: the later one first
        ms.sort(Comparator.comparing((Mark m) -> m.day).reversed());
        JsonObject r = new JsonObject();
        r.add("MarkData", toArray(ms, BackendServer::markJson));
        return ok(r);
    }
    private JsonElement halqaInfo(Call c) {
        Halaqa h = resolveHalaqa(c, c.intParam("id"));
        JsonObject r = new JsonObject();
        r.add("halqa", halaqaJson(h, c));
        r.add("students", toArray(studentsOf(h, true), u -> {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", u.user_id);
            o.addProperty("fullname", u.fullname);
            o.addProperty("student_halqa", u.student_halqa);
            return o;
        }));
        return ok(r);
    }
    /** The exam whose chat the caller takes part in: its student or its halaqa's teacher. */
    private Exam chatExam(String examId, User who) {
        Exam e = examId == null ? null : exam(toInt(examId));
        Halaqa h = e == null ? null : halaqaOf(e);
        if (h == null || !(who.user_id.equals(h.teacher_id) || who.student_halqa == e.student_halqa && who.isStudent()))
            throw refuse("المحادثة غير موجودة");
        return e;
    }
    private JsonElement thread(Call c) {
        Exam e = chatExam(c.param("exam_id"), c.user);
        List<Chat> cs = new ArrayList<>(db.chats.stream().filter(m -> m.exam_id == e.exam_id).toList());
        Collections.reverse(cs); // newest first
        return ok(GSON.toJsonTree(cs));
    }

    // ---- Teacher ----
    private JsonElement teacherHalqat(Call c) {
        c.teacher();
        List<Halaqa> hs = db.halaqat.stream().filter(h -> h.teacher_id.equals(c.user.user_id) && h.session != null).toList();
        return ok(toArray(hs, h -> halaqaJson(h, c)));
    }
    private JsonElement examData(Call c) {
        c.teacher();
        Exam e = examOf(c.intParam("sch_id"), c.intParam("stdHalqa"));
        User s = e == null ? null : studentOf(e.student_halqa);
        String uid = c.q.get("user_id");
        if (e == null || (uid != null && !uid.equals(s.user_id))) throw refuse("لم يطلب الطالب التسميع بعد");
        teachersExam(c, e.exam_id);
        JsonObject r = new JsonObject();
        r.addProperty("exam_id", e.exam_id);
        r.addProperty("lid", s.stdLevel);
        r.addProperty("fsoura", sura(e.fromSoura));
        r.addProperty("tosoura", sura(e.toSoura));
        r.addProperty("faya", String.valueOf(e.fromAya));
        r.addProperty("toaya", String.valueOf(e.toAya));
        r.addProperty("fsoura_rev", sura(e.fromSouraRev));
        r.addProperty("tosoura_rev", sura(e.toSouraRev));
        r.addProperty("faya_rev", String.valueOf(e.fromAyaRev));
        r.addProperty("toaya_rev", String.valueOf(e.toAyaRev));
        return ok(r);
    }
    private JsonElement setMark(Call c) {
        JsonObject b = c.json();
        Exam e = teachersExam(c, (int) num(b, "exam_id", 0));
        if (DONE.equals(e.exam_status)) throw refuse("تم رصد علامة هذا الطالب مسبقاً");
        User s = studentOf(e.student_halqa);
        Halaqa h = halaqaOf(e);
        Mark m = new Mark();
        m.student_halqa = e.student_halqa;
        m.lid = s.stdLevel;
        m.attend = "حاضر";
        m.type = h.telawa_way;
        m.faya = sura(e.fromSoura) + " " + e.fromAya;
        m.toaya = sura(e.toSoura) + " " + e.toAya;
        boolean rev = s.stdLevel == 2;
        m.faya_rev = rev ? sura(e.fromSouraRev) + " " + e.fromAyaRev : "";
        m.toaya_rev = rev ? sura(e.toSouraRev) + " " + e.toAyaRev : "";
        m.day = c.today();
        m.mark = num(b, "mark", 0);
        m.mark_rev = rev ? num(b, "mark_rev", 0) : 0;
        db.marks.add(m);
        e.exam_status = DONE;
        hub.push(hubUsers(h), "CheckCallStatus", queueJson(e));
        return ok("تم رصد العلامة بنجاح");
    }
    private JsonElement call(Call c) {
        Exam e = teachersExam(c, c.intParam("exam_id"));
        boolean start = c.boolParam("start");
        if (start && DONE.equals(e.exam_status)) throw refuse("تم تسميع هذا الطالب");
        if (!DONE.equals(e.exam_status)) e.exam_status = start ? RECITING : WAITING; // a late "end call" keeps a mark
        hub.push(hubUsers(halaqaOf(e)), "CheckCallStatus", queueJson(e));
        return ok(start ? "تم استدعاء الطالب" : "تم إنهاء الاستدعاء");
    }
    private JsonElement mute(Call c) {
        Exam e = teachersExam(c, c.intParam("exam_id"));
        e.mice_mute = c.boolParam("mute");
        hub.push(hubUsers(halaqaOf(e)), "CheckCallStatus", queueJson(e));
        return ok(e.mice_mute ? "تم كتم صوت الطالب" : "تم تشغيل صوت الطالب");
    }

    // ---- Messages ----
    /** Who the user may write to: a student his halaqa's teacher, a teacher the accepted students of his halaqat. */
    List<User> writableUsers(User u) {
        Set<User> out = new LinkedHashSet<>();
        if (u.isStudent()) {
            Halaqa h = halaqa(u.hid);
            if (h != null) out.add(userById(h.teacher_id));
        } else {
            db.halaqat.stream().filter(h -> h.teacher_id.equals(u.user_id)).forEach(h -> out.addAll(studentsOf(h, true)));
        }
        return new ArrayList<>(out);
    }
    private JsonArray msgList(Call c, boolean inbox) {
        List<Msg> ms = new ArrayList<>(db.messages.stream()
                .filter(m -> (inbox ? m.to_id : m.from_id).equals(c.user.user_id)).toList());
        ms.sort(Comparator.comparing((Msg m) -> m.MsgDate).thenComparingInt(m -> m.MessageId).reversed());
        return toArray(ms, m -> msgJson(m, inbox, !inbox));
    }
    private JsonElement msgDetails(Call c) {
        int id = c.intParam("id");
        Msg m = db.messages.stream().filter(x -> x.MessageId == id).findFirst().orElse(null);
        if (m == null || !(c.user.user_id.equals(m.from_id) || c.user.user_id.equals(m.to_id))) throw refuse("الرسالة غير موجودة");
        return ok(msgJson(m, true, true));
    }
    private JsonElement sendMsg(Call c) {
        JsonObject b = c.json();
        String title = required(b, "Title"), details = required(b, "Details");
        int replyTo = (int) num(b, "ReplyTo", 0);
        User to;
        if (replyTo > 0) {
            Msg orig = db.messages.stream().filter(x -> x.MessageId == replyTo).findFirst().orElse(null);
            if (orig == null || !(c.user.user_id.equals(orig.from_id) || c.user.user_id.equals(orig.to_id))) throw refuse("الرسالة غير موجودة");
            to = userById(orig.from_id.equals(c.user.user_id) ? orig.to_id : orig.from_id);
        } else {
            to = userById(str(b, "ToUserID"));
            if (to == null) throw refuse("يجب اختيار المرسل إليه");
            if (!writableUsers(c.user).contains(to)) throw refuse("لا يمكنك مراسلة هذا المستخدم");
        }
        Msg m = new Msg();
        m.MessageId = db.messages.stream().mapToInt(x -> x.MessageId).max().orElse(0) + 1;
        m.from_id = c.user.user_id;
        m.to_id = to.user_id;
        m.Title = title;
        m.Details = details;
        m.MsgDate = c.now().format(DAY);
        db.messages.add(m);
        return ok("تم إرسال الرسالة");
    }

    // ---- Hub: client -> server ----
    private JsonElement hubSend(Call c) {
        User from = userById(c.param("UserID"));
        if (from == null) throw refuse("المستخدم غير موجود");
        JsonObject b = c.json();
        JsonArray args = b.has("A") && b.get("A").isJsonArray() ? b.getAsJsonArray("A") : new JsonArray();
        if (!"Recieve".equals(str(b, "M")) || args.size() != 1 || !args.get(0).isJsonObject()) throw refuse("طلب غير معروف");
        JsonObject a = args.get(0).getAsJsonObject();
        if (a.has("FromUserID") && !from.user_id.equals(str(a, "FromUserID"))) throw refuse("المرسل غير صحيح");
        Exam e = chatExam(str(a, "exam_id"), from);
        User to = userById(str(a, "ToUserID"));
        if (to == null || to == from) throw refuse("المستخدم غير موجود");
        chatExam(String.valueOf(e.exam_id), to); // the recipient takes part in that exam too
        Chat m = new Chat();
        m.exam_id = e.exam_id;
        m.FromUserID = from.user_id;
        m.FromUserName = str(a, "FromUserName") != null ? str(a, "FromUserName") : from.fullname;
        m.ToUserID = to.user_id;
        m.ToUserName = str(a, "ToUserName") != null ? str(a, "ToUserName") : to.fullname;
        m.Message = str(a, "Message") == null ? "" : str(a, "Message");
        db.chats.add(m);
        JsonObject payload = new JsonObject();
        payload.add("result", GSON.toJsonTree(m));
        hub.push(List.of(to.user_id), "Recieve", payload);
        return ok("تم الإرسال");
    }
}
