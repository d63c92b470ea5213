/*
 * Replacement server for the Jobtease backend API (<base>/user/..., candidate/..., tease/...,
 * feedback/..., lists, company codes) and its static files (/files/<name>), used by tests and the
 * launcher. Users, tokens, teases, pitches and feedback live in memory, starting from seed.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api implements HttpHandler {
    static final String WATCH = "jobtease-watch";
    private static final String ZEROS = "[[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0],[0,0,0]]";

    private final JSONObject seed;
    private final String files, base, s3Url;
    private final S3 store;
    private final Map<Integer, JSONObject> users = new TreeMap<>(), teases = new TreeMap<>(), pitches = new TreeMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, JSONArray> skills = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private JSONArray ratings;
    private int next;

    /** An error reply: HTTP status plus {"errors":{field: message}}. */
    static final class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String body;

        Err(int code, String field, String message) {
            super(message);
            this.code = code;
            this.body = "{\"errors\":{" + JSONObject.quote(field) + ":" + JSONObject.quote(message) + "}}";
        }
    }

    Api(JSONObject seed, String origin, String base, String s3Url, S3 store) throws Exception {
        this.seed = seed;
        this.files = origin + "/files/";
        this.base = base;
        this.s3Url = s3Url;
        this.store = store;
        load();
    }

    /** (Re)builds all state from the seed. */
    synchronized void load() {
        try {
            users.clear();
            teases.clear();
            pitches.clear();
            passwords.clear();
            skills.clear();
            tokens.clear();
            store.objects.clear();
            next = 100;
            byte[] image = StubServers.res("image.jpeg"), video = StubServers.res("video.mp4");
            JSONArray a = seed.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                JSONObject u = new JSONObject(a.getJSONObject(i).toString());
                int id = u.getInt("id");
                passwords.put(id, (String) u.remove("password"));
                skills.put(id, (JSONArray) u.remove("skills"));
                users.put(id, u);
                JSONObject img = u.optJSONObject("image");
                if (img != null) {
                    store.put(S3.key(img.getString("bucket_name"), img.getString("path"), img.getString("file_name")), image, null);
                }
            }
            a = seed.getJSONArray("teases");
            for (int i = 0; i < a.length(); i++) {
                JSONObject in = a.getJSONObject(i);
                JSONObject t = saveTease(in.getInt("user_id"), in, newTease(in.getInt("id"), in.getInt("user_id")));
                teases.put(t.getInt("id"), t);
                int pid = t.getInt("pitch_id");
                store.put(S3.key(WATCH, "pitch-" + pid + ".mp4"), video, null);
                store.put(S3.key(WATCH, "pitch-" + pid + ".jpeg"), image, null);
            }
            ratings = new JSONArray();
            a = seed.getJSONArray("ratings");
            for (int i = 0; i < a.length(); i++) {
                ratings.put(new JSONObject(a.getJSONObject(i).toString()).put("id", next++));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            String name = path.substring(7);
            byte[] b = name.matches("[\\w.-]+\\.(jpe?g|png|mp4)") ? StubServers.res(name) : null;
            if (b == null) {
                StubServers.json(x, 404, "{\"errors\":{\"file\":\"Bestand niet gevonden\"}}");
            } else {
                StubServers.send(x, 200, name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg", b);
            }
            return;
        }
        int code = 200;
        Object out;
        try {
            Map<String, byte[]> parts = new HashMap<>();
            JSONObject in = parse(x.getRequestHeaders().getFirst("Content-Type"), StubServers.read(x.getRequestBody()), parts);
            String id = x.getRequestHeaders().getFirst("pnct-id"), token = x.getRequestHeaders().getFirst("pnct-token");
            synchronized (this) {
                Integer uid = token == null ? null : tokens.get(token);
                out = route(path.startsWith(base) ? path.substring(base.length()) : "?", x.getRequestMethod(),
                        uid != null && String.valueOf(uid).equals(id) ? uid : -1, in, parts).toString();
            }
        } catch (Err e) {
            code = e.code;
            out = e.body;
        } catch (Exception e) {
            code = 400;
            out = new Err(400, "request", "Ongeldig verzoek: " + e).body;
        }
        StubServers.json(x, code, out);
    }

    private Object route(String p, String method, int uid, JSONObject in, Map<String, byte[]> parts) throws Exception {
        switch (p) {
            case "user/login": {
                JSONObject u = byEmail(str(in.opt("email")));
                if (u == null || passwords.get(u.getInt("id")) == null
                        || !passwords.get(u.getInt("id")).equals(str(in.opt("password")))) {
                    throw new Err(401, "email", "E-mailadres of wachtwoord is onjuist");
                }
                return withToken(u);
            }
            case "user/register":
            case "user/quick_register":
                return register(in, p.endsWith("quick_register"));
            case "user/forgot_password":
                if (byEmail(str(in.opt("email"))) == null) {
                    throw new Err(400, "email", "Dit e-mailadres is bij ons niet bekend");
                }
                return new JSONObject().put("message", "We hebben je een e-mail gestuurd om je wachtwoord te herstellen");
            case "education":
            case "skills":
                return seed.getJSONArray(p);
            case "tease/tips": {
                JSONArray a = seed.getJSONArray("tips"), r = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject t = a.getJSONObject(i);
                    r.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
                            .put("image_url", files + t.getString("image")).put("video_url", files + t.getString("video")));
                }
                return r;
            }
            default:
                if (p.startsWith("company/vacancies/")) {
                    return code(URLDecoder.decode(p.substring(18), "UTF-8"));
                }
        }
        if (uid < 0) {
            throw new Err(401, "token", "Je bent niet (meer) ingelogd");
        }
        JSONObject u = users.get(uid);
        switch (p) {
            case "contract_types":
            case "sectors":
            case "functions":
                return seed.getJSONArray(p);
            case "user/profile":
                return u;
            case "user/password": {
                String pw = str(in.opt("new_password"));
                if (!str(in.opt("current_password")).equals(passwords.get(uid))) {
                    throw new Err(401, "current_password", "Je huidige wachtwoord klopt niet");
                }
                checkPassword(pw, str(in.opt("password_confirmation")), "password_confirmation");
                passwords.put(uid, pw);
                return new JSONObject().put("message", "Je wachtwoord is gewijzigd");
            }
            case "user/edit":
                return editUser(u, in, parts.get("image"));
            case "candidate/skills":
                if (method.equals("POST")) {
                    skills.put(uid, arr(in.opt("skill_ids")));
                    return new JSONObject().put("updated_at", now()).put("skills", named(skills.get(uid), "skills"));
                }
                return named(skills.get(uid), "skills");
            case "candidate/teases": {
                JSONArray r = new JSONArray();
                for (JSONObject t : teases.values()) {
                    if (t.getInt("user_id") == uid) {
                        r.put(t);
                    }
                }
                return r;
            }
            case "candidate/pitches": {
                JSONArray r = new JSONArray();
                for (JSONObject pi : pitches.values()) {
                    if (pi.getInt("user_id") == uid && (store.has(file(pi, "video")) || store.has(file(pi, "thumbnail")))) {
                        r.put(pi);
                    }
                }
                return r;
            }
            case "tease":
            case "tease/edit": {
                JSONObject t = p.equals("tease") ? newTease(next++, uid) : ownTease(uid, in);
                teases.put(saveTease(uid, in, t).getInt("id"), t);
                byte[] thumb = parts.get("pitch_thumbnail");
                if (thumb != null && t.get("pitch_id") instanceof Integer) {
                    store.put(S3.key(WATCH, "pitch-" + t.getInt("pitch_id") + ".jpeg"), thumb, "image/jpeg");
                }
                return t;
            }
            case "tease/publish":
                return ownTease(uid, in).put("published", num(in.opt("publish")) == 0 ? 0 : 1).put("updated_at", now());
            case "tease/delete":
                teases.remove(ownTease(uid, in).getInt("id"));
                return new JSONObject().put("message", "De tease is verwijderd");
            case "pitch/new": {
                JSONObject pi = pitch(next++, uid);
                pitches.put(pi.getInt("id"), pi);
                return new JSONObject().put("id", pi.getInt("id")).put("video", pi.getJSONObject("video"));
            }
            case "read_info":
            case "upload_info": {
                JSONObject r = new JSONObject().put("s3_access_key_id", "STUBACCESSKEY")
                        .put("s3_secret_access_key", "stub-secret-key").put("s3_endpoint", s3Url);
                return p.equals("read_info") ? r : r.put("s3_bucket", WATCH);
            }
            case "feedback/pitches":
                for (JSONObject pi : pitches.values()) {
                    int id = pi.getInt("id");
                    if (pi.getInt("user_id") != uid && store.has(file(pi, "video")) && rating(uid, id) == null && published(id)) {
                        return new JSONArray().put(pi);
                    }
                }
                return new JSONArray();
            case "feedback/rate": {
                int pid = num(in.opt("pitch_id")), positive = num(in.opt("positive")) == 0 ? 0 : 1;
                if (!pitches.containsKey(pid)) {
                    throw new Err(404, "pitch_id", "Deze pitch bestaat niet");
                }
                JSONObject r = rating(uid, pid);
                if (r == null) {
                    ratings.put(r = new JSONObject().put("id", next++).put("pitch_id", pid).put("user_id", uid));
                }
                r.put("positive", positive).remove("answer_id");
                JSONObject q = seed.getJSONObject("questions").getJSONObject(String.valueOf(positive));
                JSONArray answers = new JSONArray();
                for (int i = 0; i < q.getJSONArray("answers").length(); i++) {
                    JSONObject a = q.getJSONArray("answers").getJSONObject(i);
                    answers.put(new JSONObject().put("id", a.getInt("id")).put("description", a.getString("description")));
                }
                return new JSONObject().put("question", new JSONObject()
                        .put("description", q.getString("description")).put("answers", answers));
            }
            case "feedback/answer": {
                int pid = num(in.opt("pitch_id")), aid = num(in.opt("answer_id"));
                JSONObject a = answer(aid);
                if (a == null || !pitches.containsKey(pid)) {
                    throw new Err(400, "answer_id", "Kies een van de antwoorden");
                }
                JSONObject r = rating(uid, pid);
                if (r == null) {
                    ratings.put(r = new JSONObject().put("id", next++).put("pitch_id", pid).put("user_id", uid));
                }
                return r.put("answer_id", aid).put("positive", a.getInt("positive"));
            }
            case "feedback/count": {
                JSONArray r = new JSONArray();
                for (JSONObject t : teases.values()) {
                    if (t.getInt("user_id") == uid) {
                        r.put(new JSONObject().put("tease_id", t.getInt("id")).put("count", feedback(t.opt("pitch_id")).length()));
                    }
                }
                return r;
            }
            default:
                if (p.startsWith("pitch/feedback/")) {
                    JSONObject pi = pitches.get(num(p.substring(15)));
                    return pi != null && pi.getInt("user_id") == uid ? feedback(pi.getInt("id")) : new JSONArray();
                }
                throw new Err(404, "path", "Onbekende aanroep: " + p);
        }
    }

    // ---------------------------------------------------------------- users

    private JSONObject register(JSONObject in, boolean quick) throws Exception {
        String email = str(in.opt("email")).trim(), pw = str(in.opt("password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Err(400, "email", "Vul een geldig e-mailadres in");
        }
        if (byEmail(email) != null) {
            throw new Err(400, "email", "Dit e-mailadres is al in gebruik");
        }
        if (str(in.opt("firstname")).trim().isEmpty() || str(in.opt("lastname")).trim().isEmpty()) {
            throw new Err(400, "firstname", "Vul je voor- en achternaam in");
        }
        if (!quick) {
            checkPassword(pw, str(in.opt("password_confirm")), "password_confirm");
        }
        int id = next++;
        JSONObject u = new JSONObject().put("id", id).put("email", email).put("firstname", str(in.opt("firstname")).trim())
                .put("lastname", str(in.opt("lastname")).trim()).put("phone", str(in.opt("phone"))).put("notifications", 0);
        if ("company".equals(in.opt("user_type"))) {
            u.put("company_name", str(in.opt("company_name")));
        } else {
            u.put("birthdate", JSONObject.NULL).put("availables", new JSONArray(ZEROS)).put("available_note", "");
        }
        users.put(id, u);
        passwords.put(id, quick ? null : pw);
        skills.put(id, new JSONArray());
        return withToken(u);
    }

    private static void checkPassword(String pw, String confirm, String field) {
        if (pw.length() < 8) {
            throw new Err(400, "password", "Je wachtwoord moet minstens 8 tekens hebben");
        }
        if (!pw.equals(confirm)) {
            throw new Err(400, field, "De wachtwoorden zijn niet gelijk");
        }
    }

    private JSONObject withToken(JSONObject u) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getInt("id"));
        return new JSONObject(u.toString()).put("token", token);
    }

    private JSONObject byEmail(String email) throws Exception {
        for (JSONObject u : users.values()) {
            if (u.getString("email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private JSONObject editUser(JSONObject u, JSONObject in, byte[] image) throws Exception {
        if (in.has("email")) {
            JSONObject other = byEmail(str(in.opt("email")));
            if (!str(in.opt("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Err(400, "email", "Vul een geldig e-mailadres in");
            }
            if (other != null && other != u) {
                throw new Err(400, "email", "Dit e-mailadres is al in gebruik");
            }
        }
        for (String k : Arrays.asList("firstname", "lastname", "email", "phone", "birthdate", "company_name", "available_note")) {
            if (in.has(k)) {
                u.put(k, str(in.opt(k)).trim());
            }
        }
        if (in.has("notifications")) {
            u.put("notifications", num(in.opt("notifications")));
        }
        if (in.has("availables")) {
            u.put("availables", arr(in.opt("availables")));
        }
        if (image != null) {
            JSONObject img = new JSONObject().put("bucket_name", in.optString("bucket", "jobtease-profile"))
                    .put("path", in.optString("path", "profile/")).put("file_name", in.optString("file", "user-" + u.getInt("id") + ".jpeg"));
            store.put(S3.key(img.getString("bucket_name"), img.getString("path"), img.getString("file_name")), image, "image/jpeg");
            u.put("image", img);
        }
        return u;
    }

    // ---------------------------------------------------------------- teases, pitches, feedback

    private JSONObject newTease(int id, int uid) throws Exception {
        JSONObject u = users.get(uid);
        JSONArray av = u == null ? null : u.optJSONArray("availables");
        JSONObject t = new JSONObject().put("id", id).put("user_id", uid).put("published", 0).put("fullyshared", 0)
                .put("contract_type_id", 0).put("sector_id", 0).put("functions", new JSONArray()).put("skills", new JSONArray())
                .put("regions", new JSONArray()).put("availables", av != null ? av : new JSONArray(ZEROS))
                .put("available_note", u == null ? "" : u.optString("available_note", "")).put("pitch_id", JSONObject.NULL)
                .put("tease_type", "standard").put("created_at", now());
        return t;
    }

    private JSONObject ownTease(int uid, JSONObject in) {
        JSONObject t = teases.get(num(in.opt("id")));
        if (t == null || t.optInt("user_id") != uid) {
            throw new Err(404, "id", "Deze tease bestaat niet");
        }
        return t;
    }

    /** Copies the request keys (as JobteaseAPI.newTease sends them) into the stored tease shape. */
    private JSONObject saveTease(int uid, JSONObject in, JSONObject t) throws Exception {
        JSONObject u = users.get(uid);
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = in.get(k);
            switch (k) {
                case "published":
                case "fullyshared":
                case "sector_id":
                case "vacancy_id":
                    t.put(k, num(v));
                    break;
                case "contracttype_id":
                    t.put("contract_type_id", num(v));
                    break;
                case "function_ids":
                    t.put("functions", named(arr(v), "functions"));
                    break;
                case "skill_ids":
                    t.put("skills", named(arr(v), "skills"));
                    break;
                case "availables":
                    t.put(k, arr(v));
                    break;
                case "available_note":
                case "tease_type":
                case "company_email":
                case "code":
                    t.put(k, str(v));
                    break;
                case "company_name":
                    t.put("company", new JSONObject().put("company_name", str(v)));
                    break;
                case "regions": {
                    JSONArray a = arr(v), r = new JSONArray();
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject g = a.getJSONObject(i);
                        r.put(new JSONObject().put("latitude", dbl(g.get("latitude"))).put("longitude", dbl(g.get("longitude")))
                                .put("locality", str(g.opt("locality"))).put("radius", num(g.opt("radius"))));
                    }
                    t.put(k, r);
                    break;
                }
                case "pitch_id": {
                    int pid = num(v);
                    JSONObject pi = pitches.get(pid);
                    if (pi != null && pi.getInt("user_id") != uid && pid > 0) {
                        throw new Err(400, "pitch_id", "Deze pitch is niet van jou");
                    }
                    pitches.put(pid, pitch(pid, uid));
                    t.put(k, pid);
                    break;
                }
                case "birthdate":
                    if (u != null && !str(v).isEmpty()) {
                        u.put(k, str(v));
                    }
                    break;
                case "highesteducation_id":
                case "currenteducation_id":
                    if (u != null && num(v) > 0) {
                        JSONArray e = named(new JSONArray().put(num(v)), "education");
                        u.put(k.replace("_id", ""), e.getJSONObject(0));
                    }
                    break;
                default:
            }
        }
        if ("open".equals(t.optString("tease_type")) && !t.has("company_email")) {
            t.put("company_email", "");
        }
        if ("code".equals(t.optString("tease_type")) && !t.has("code")) {
            t.put("code", "");
        }
        return t.put("updated_at", now());
    }

    private static JSONObject pitch(int id, int uid) throws Exception {
        return new JSONObject().put("id", id).put("user_id", uid)
                .put("video", new JSONObject().put("bucket_name", WATCH).put("path", "").put("file_name", "pitch-" + id + ".mp4"))
                .put("thumbnail", new JSONObject().put("bucket_name", WATCH).put("path", "").put("file_name", "pitch-" + id + ".jpeg"));
    }

    private static String file(JSONObject pitch, String which) throws Exception {
        JSONObject f = pitch.getJSONObject(which);
        return S3.key(f.getString("bucket_name"), f.getString("path"), f.getString("file_name"));
    }

    private boolean published(int pid) throws Exception {
        for (JSONObject t : teases.values()) {
            if (t.opt("pitch_id").equals(pid) && t.getInt("published") == 1) {
                return true;
            }
        }
        return false;
    }

    private JSONObject rating(int uid, int pid) throws Exception {
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject r = ratings.getJSONObject(i);
            if (r.getInt("user_id") == uid && r.getInt("pitch_id") == pid) {
                return r;
            }
        }
        return null;
    }

    /** A seed answer with "positive" set to the question it belongs to, or null. */
    private JSONObject answer(int aid) throws Exception {
        for (String positive : new String[] {"0", "1"}) {
            JSONArray a = seed.getJSONObject("questions").getJSONObject(positive).getJSONArray("answers");
            for (int i = 0; i < a.length(); i++) {
                if (a.getJSONObject(i).getInt("id") == aid) {
                    return new JSONObject(a.getJSONObject(i).toString()).put("positive", Integer.parseInt(positive));
                }
            }
        }
        return null;
    }

    /** Answered ratings of one pitch as [{id, message, tip, positive}]. */
    private JSONArray feedback(Object pid) throws Exception {
        JSONArray r = new JSONArray();
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject f = ratings.getJSONObject(i), a = answer(f.optInt("answer_id", -1));
            if (a != null && pid != null && pid.equals(f.get("pitch_id"))) {
                r.put(new JSONObject().put("id", f.getInt("id")).put("message", a.getString("description"))
                        .put("tip", a.getString("tip")).put("positive", f.getInt("positive")));
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- company codes and lists

    private JSONObject code(String code) throws Exception {
        JSONObject codes = seed.getJSONObject("codes"), c = null;
        for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(code.trim())) {
                c = codes.getJSONObject(k);
            }
        }
        if (c == null) {
            throw new Err(404, "code", "Deze code is niet bekend");
        }
        JSONObject comp = new JSONObject(c.getJSONObject("company").toString());
        comp.put("image", new JSONObject().put("url", files + comp.remove("logo")));
        JSONArray vs = c.getJSONArray("vacancies"), r = new JSONArray(), places = seed.getJSONArray("places");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = new JSONObject(vs.getJSONObject(i).toString());
            JSONArray idx = (JSONArray) v.remove("places"), ad = new JSONArray();
            for (int j = 0; j < idx.length(); j++) {
                ad.put(places.getJSONObject(idx.getInt(j)));
            }
            r.put(v.put("published", 1).put("company_id", comp.getInt("id")).put("addresses", ad)
                    .put("contract_type", named(new JSONArray().put(v.getInt("contract_type_id")), "contract_types").get(0))
                    .put("sector", named(new JSONArray().put(v.getInt("sector_id")), "sectors").get(0))
                    .put("functions", named(v.getJSONArray("functions"), "functions"))
                    .put("skills", named(v.getJSONArray("skills"), "skills")).put("updated_at", now()));
        }
        return new JSONObject().put("company", comp).put("vacancies", r);
    }

    /** [id, ...] to [{id, name}, ...] using the seed list of that name. */
    private JSONArray named(JSONArray ids, String list) throws Exception {
        JSONArray l = seed.getJSONArray(list), r = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            int id = num(ids.get(i));
            JSONObject o = new JSONObject().put("id", id).put("name", "");
            for (int j = 0; j < l.length(); j++) {
                if (l.getJSONObject(j).getInt("id") == id) {
                    o.put("name", l.getJSONObject(j).getString("name"));
                }
            }
            r.put(o);
        }
        return r;
    }

    // ---------------------------------------------------------------- request parsing

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Multipart text parts come as strings; JSON values may be numbers or numeric strings. */
    private static int num(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(String.valueOf(v).trim());
    }

    private static double dbl(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
    }

    private static String str(Object v) {
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    private static JSONArray arr(Object v) throws Exception {
        return v instanceof JSONArray ? (JSONArray) v : v == null || v == JSONObject.NULL ? new JSONArray() : new JSONArray(v.toString());
    }

    /** JSON body, or multipart/form-data: text parts into the object, file parts into parts. */
    static JSONObject parse(String type, byte[] b, Map<String, byte[]> parts) throws Exception {
        JSONObject in = new JSONObject();
        Matcher m = Pattern.compile("(?i)^multipart/.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) {
            String s = new String(b, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? in : new JSONObject(s);
        }
        byte[] d = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int p = find(b, d, 0); p >= 0 && b[p + d.length] != '-'; ) {
            int h = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p), e = find(b, d, h + 4);
            String head = new String(b, p, h - p, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                byte[] data = Arrays.copyOfRange(b, h + 4, e - 2);
                if (head.contains("filename=")) {
                    parts.put(n.group(1), data);
                } else {
                    in.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            p = e;
        }
        return in;
    }

    private static int find(byte[] b, byte[] d, int from) {
        outer:
        for (int i = from; i <= b.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) {
                if (b[i + j] != d[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
