// Stand-in for the app's backend: the in-memory state (loaded from seed.json) and every endpoint the app
// calls. Entities are Gson JsonObjects and every answer is computed from them. A failure is thrown as
// Fail and written as {"ok":false,"error":<code>,"message":<text>} with the HTTP status its caller reads.
package stubserver;

import com.google.gson.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;

final class Api {
    static final class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }

        JsonObject body() {
            return obj("ok", false, "error", error, "message", getMessage());
        }
    }

    record StoredFile(String type, byte[] data) {}

    /** A random secret (log-in token, OTP, phone-verified key) with its owner and expiry. */
    private record Grant(String owner, String code, LocalDateTime expires) {
        boolean live() {
            return expires.isAfter(LocalDateTime.now());
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RELATIVE = Pattern.compile("@([+-]?\\d+)(?: (\\d\\d:\\d\\d))?");
    private static final Pattern ROOM_ACTION = Pattern.compile("cctalk/rooms/(\\d+)/(messages|read|read-all|leave|invite)");
    private static final Map<String, String> RELATIONSHIPS = Map.of("father", "아빠", "mother", "엄마", "grandfather", "할아버지",
            "grandmother", "할머니", "guardian", "보호자", "uncle", "삼촌/외삼촌", "aunt", "이모/고모", "other", "기타");
    private static final Map<String, String> NEWS_LABELS = Map.of("EVENT", "이벤트", "TUITION_INVOICE", "교육비", "NOTICE", "공지",
            "ATTENDANCE_LOGIN", "등원", "STUDENT_LOGIN", "등원", "ATTENDANCE_LOGOUT", "하원", "STUDENT_LOGOUT", "하원");
    private static final Map<String, String> NEWS_ROUTES = Map.of("EVENT", "event", "TUITION_INVOICE", "tuition/invoice", "NOTICE", "notice/list",
            "ATTENDANCE_LOGIN", "attendance", "ATTENDANCE_LOGOUT", "attendance", "STUDENT_LOGIN", "attendance", "STUDENT_LOGOUT", "attendance");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String origin;
    private final JsonObject portone;
    private final int familyLimit;
    private final List<JsonObject> parents, tenants, children, notices, news, rooms, messages, invoices;
    private final List<JsonObject> families = new ArrayList<>(), invites = new ArrayList<>(), devices = new ArrayList<>();
    private final Map<String, Grant> tokens = new HashMap<>(), verified = new HashMap<>(), otps = new HashMap<>();
    private final Map<String, JsonObject> signupSessions = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private long nextId = 10_000;

    Api(JsonObject seed, String origin) {
        this.origin = origin;
        resolveDates(seed);
        portone = seed.getAsJsonObject("portone");
        familyLimit = (int) l(seed, "family_limit_extra_members");
        parents = objects(seed, "parents");
        tenants = objects(seed, "tenants");
        children = objects(seed, "children");
        notices = objects(seed, "notices");
        news = objects(seed, "news");
        rooms = objects(seed, "rooms");
        messages = objects(seed, "messages");
        invoices = objects(seed, "invoices");
    }

    String lastOtp(String phone) {
        Grant otp = otps.get(digits(phone));
        return otp == null ? null : otp.code;
    }

    /** The FCM token that device_token_upsert last stored for this parent, or null. */
    String deviceToken(long parentId) {
        String token = null;
        for (JsonObject d : devices) if (l(d, "parent_id") == parentId) token = s(d, "fcm_token");
        return token;
    }

    StoredFile file(String path) {
        return files.get(path);
    }

    /** Routes by the path after /app/api/, or for index.php by its "path" query parameter. */
    JsonObject route(StubServer.Req r) {
        String path = r.route.equals("index.php") ? String.valueOf(r.q("path")) : r.route;
        JsonObject b = r.json();
        switch (path) { // the endpoints used before log-in
            case "parent/auth/login_email.php": return loginEmail(b);
            case "parent/auth/kakao_login.php": return socialLogin("kakao", s(b, "access_token"));
            case "parent/auth/google_login.php": return socialLogin("google", s(b, "id_token"));
            case "parent/auth/naver_login.php": return socialLogin("naver", first(s(b, "accessToken"), s(b, "access_token")));
            case "parent/auth/send_otp.php": return sendOtp(b);
            case "parent/auth/verify_otp.php": return verifyOtp(b);
            case "parent/auth/signup_email.php": return signup(b, null);
            case "parent/auth/signup_kakao.php": return signup(b, "kakao");
            case "parent/auth/signup_google.php": return signup(b, "google");
            case "parent/auth/signup_naver.php": return signup(b, "naver");
            default:
        }
        Grant token = r.bearer == null ? null : tokens.get(r.bearer);
        if (token == null || !token.live()) throw new Fail(401, "unauthorized", "로그인이 필요합니다.");
        JsonObject p = byId(parents, parseLong(token.owner));
        Matcher room = ROOM_ACTION.matcher(path);
        if (room.matches()) return roomAction(p, parseLong(room.group(1)), room.group(2), r, b);
        return switch (path) {
            case "parent/auth/me.php" -> authAnswer(p, null);
            case "parent/auth/logout.php" -> {
                tokens.remove(r.bearer);
                yield obj("ok", true, "message", "로그아웃되었습니다.");
            }
            case "parent/children/create.php" -> createChild(p, b);
            case "parent/children/update.php" -> updateChild(p, b);
            case "parent/children/upload_photo.php" -> uploadChildPhoto(p, r.parts());
            case "parent/home_summary.php" -> homeSummary(p, r);
            case "parent/attendance_month.php" -> attendanceMonth(p, r);
            case "parent/attendance_day.php" -> attendanceDay(p, r);
            case "parent/notices_list.php" -> noticesList(p, r);
            case "parent/news_feed.php" -> newsFeed(p, r);
            case "parent/news_read.php" -> newsRead(p, b);
            case "parent/device_token_upsert.php" -> deviceToken(p, b);
            case "parent/family_invite" -> family(p, String.valueOf(r.q("action")), b);
            case "cctalk/rooms" -> roomList(p, r.q("sort"));
            case "cctalk/rooms/ensure" -> ensureRoom(p, l(b, "tenant_id"));
            case "cctalk/messages/send" -> sendMessage(p, b);
            case "cctalk/upload" -> upload(p, r.parts());
            case "parent/tuition/invoices" -> invoiceList(p);
            case "parent/tuition/invoices/detail" -> invoiceAnswer(invoice(p, parseLong(r.q("invoice_id"))));
            case "parent/tuition/notifications.php" -> invoiceView(p, r.q("action"), b);
            case "parent/tuition/payments/pay" -> pay(p, invoice(p, l(b, "invoice_id")));
            case "parent/tuition/payment_method/status" -> paymentMethod(p);
            case "parent/tuition/payment_method/register_start" -> registerStart(p);
            case "parent/tuition/payment_method/register_complete" -> registerComplete(p, b);
            default -> throw new Fail(404, "not_found", "없는 API입니다: " + path);
        };
    }

    // ---- auth ----

    /** The answer of me.php (message null) and of every log-in and sign-up, which make a new token. */
    private JsonObject authAnswer(JsonObject p, String message) {
        JsonObject out = obj("ok", true, "message", message, "parent", copy(p, "id name email phone photo_url"),
                "child_profiles", childDtos(p));
        if (message == null) return out;
        Grant t = new Grant(s(p, "id"), secret(), LocalDateTime.now().plusDays(30));
        tokens.put(t.code, t);
        return put(out, "token", t.code, "expires_at", t.expires.format(TIME));
    }

    private JsonObject loginEmail(JsonObject b) {
        String login = trim(s(b, "login")), password = s(b, "password");
        JsonObject p = login.contains("@") ? parentByEmail(login) : parentByPhone(digits(login));
        if (p == null || password == null || !password.equals(s(p, "password"))) {
            throw new Fail(200, "invalid_credentials", "이메일(전화번호) 또는 비밀번호가 올바르지 않습니다.");
        }
        return authAnswer(p, "로그인되었습니다.");
    }

    /** Social sign-in: the stand-in token is "standin." + base64url(JSON {provider, id, email, name}). */
    private JsonObject socialLogin(String provider, String token) {
        JsonObject account = null;
        try {
            if (token.startsWith("standin.")) {
                account = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.substring(8)), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
        } catch (RuntimeException notAStandInToken) {
            // refused below
        }
        if (account == null || !provider.equals(s(account, "provider")) || trim(s(account, "id")).isEmpty()) {
            throw new Fail(200, "invalid_token", "로그인 토큰을 확인할 수 없습니다 (" + provider + ").");
        }
        String id = s(account, "id");
        JsonObject p = find(parents, x -> id.equals(s(x.getAsJsonObject("social"), provider)));
        if (p != null) return authAnswer(p, "로그인되었습니다.");
        String session = secret();
        signupSessions.put(session, put(account, "expires", LocalDateTime.now().plusMinutes(30).format(TIME)));
        return obj("ok", true, "signup_required", true, "signup_session_token", session,
                "signup_prefill", copy(account, "provider email name photo_url"));
    }

    private JsonObject sendOtp(JsonObject b) {
        String phone = digits(s(b, "phone"));
        if (!phone.matches("0\\d{8,10}")) throw new Fail(200, "invalid_phone", "전화번호 형식이 올바르지 않습니다.");
        if (parentByPhone(phone) != null) throw new Fail(409, "duplicate_phone", null);
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        otps.put(phone, new Grant(phone, code, LocalDateTime.now().plusMinutes(3)));
        // No text message is sent, although the answer says the code was sent. The code is only
        // printed to the server console and kept for lastOtp, and it stays valid for three
        // minutes.
        System.out.println("[stub-server] OTP for " + phone + " : " + code);
        return obj("ok", true, "message", "인증번호를 전송했습니다.", "purpose", s(b, "purpose"), "expires_in_sec", 180, "retry_after_sec", 0);
    }

    private JsonObject verifyOtp(JsonObject b) {
        String phone = digits(s(b, "phone"));
        Grant otp = otps.get(phone);
        if (otp == null || !otp.live()) throw new Fail(200, "otp_expired", "인증번호가 만료되었습니다. 다시 요청해주세요.");
        if (!otp.code.equals(trim(s(b, "code")))) throw new Fail(200, "otp_mismatch", "인증번호가 올바르지 않습니다.");
        otps.put(phone, new Grant(phone, otp.code, LocalDateTime.now())); // used up; lastOtp still reads it
        Grant key = new Grant(phone, secret(), LocalDateTime.now().plusMinutes(30));
        verified.put(key.code, key);
        return obj("ok", true, "purpose", s(b, "purpose"), "verified_phone", phone, "verify_session_key", key.code);
    }

    /** signup_email (provider null), or signup_kakao/google/naver, whose name and email come from the sign-up session. */
    private JsonObject signup(JsonObject b, String provider) {
        String phone = digits(s(b, "phone")), session = String.valueOf(s(b, "signup_session_token"));
        Grant key = verified.get(String.valueOf(s(b, "verify_session_key")));
        if (key == null || !key.live() || !key.owner.equals(phone)) {
            throw new Fail(200, "phone_not_verified", "전화번호 인증이 만료되었습니다. 다시 인증해주세요.");
        }
        if (!bool(b, "terms_required_agreed") || !bool(b, "privacy_required_agreed") || !bool(b, "thirdparty_required_agreed")) {
            throw new Fail(200, "terms_required", "필수 약관에 모두 동의해주세요.");
        }
        JsonObject account = provider == null ? b : signupSessions.get(session);
        if (account == null || provider != null && (!provider.equals(s(account, "provider")) || s(account, "expires").compareTo(now()) < 0)) {
            throw new Fail(200, "invalid_signup_session", "가입 세션이 만료되었습니다. 다시 로그인해주세요.");
        }
        String name = trim(s(account, "name")), email = trim(s(account, "email")), password = provider == null ? s(b, "password") : null;
        if (provider == null && (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null
                || password.length() < 8 || !password.equals(s(b, "password_confirm")))) {
            throw new Fail(200, "invalid_form", "이름, 이메일, 비밀번호(8자 이상, 확인과 같게)를 확인해주세요.");
        }
        if (parentByPhone(phone) != null) throw new Fail(409, "duplicate_phone", null);
        if (!email.isEmpty() && parentByEmail(email) != null) throw new Fail(409, "duplicate_email", null);
        JsonObject p = obj("id", newId(), "name", first(name, "학부모"), "email", first(email.toLowerCase(), null), "phone", phone,
                "password", password, "created_at", now(), "social", provider == null ? new JsonObject() : obj(provider, s(account, "id")),
                "marketing_receive_agreed", bool(b, "marketing_receive_agreed"), "marketing_data_agreed", bool(b, "marketing_data_agreed"));
        parents.add(p);
        verified.remove(key.code);
        signupSessions.remove(session);
        return authAnswer(p, "회원가입이 완료되었습니다.");
    }

    private JsonObject parentByEmail(String email) {
        return find(parents, x -> email.trim().equalsIgnoreCase(s(x, "email")));
    }

    private JsonObject parentByPhone(String phone) {
        return find(parents, x -> phone.equals(s(x, "phone")));
    }

    // ---- children ----

    private List<JsonObject> childrenOf(JsonObject p) {
        List<JsonObject> out = new ArrayList<>(children);
        out.removeIf(c -> !c.getAsJsonArray("guardians").contains(p.get("id")));
        return out;
    }

    /** A child of this parent; with orFirst, id 0 means the first child (null when there is none). */
    private JsonObject child(JsonObject p, long id, boolean orFirst) {
        List<JsonObject> mine = childrenOf(p);
        if (id == 0 && orFirst) return mine.isEmpty() ? null : mine.get(0);
        JsonObject c = find(mine, x -> l(x, "id") == id);
        if (c == null) throw new Fail(404, "child_not_found", "자녀 정보를 찾을 수 없습니다.");
        return c;
    }

    private JsonArray childDtos(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonObject c : childrenOf(p)) {
            JsonArray affiliations = new JsonArray();
            for (JsonObject a : objects(c, "affiliations")) {
                JsonObject t = byId(tenants, l(a, "tenant_id"));
                affiliations.add(put(copy(a, "id student_id tenant_id class_group_id class_group_name is_primary"),
                        "tenant_name", s(t, "name"), "academy_name", s(t, "name"), "academy_addr1", s(t, "addr1"),
                        "academy_addr2", s(t, "addr2")));
            }
            out.add(put(copy(c, "id name grade grade_label school birthdate gender profile_image_url created_at"),
                    "school_name", s(c, "school"), "pending_requests", new JsonArray(), "affiliations", affiliations));
        }
        return out;
    }

    private JsonObject createChild(JsonObject p, JsonObject b) {
        String name = trim(s(b, "name")), birthdate = trim(s(b, "birthdate")), gender = s(b, "gender");
        checkChild(name, birthdate, gender);
        if (find(childrenOf(p), c -> name.equals(s(c, "name")) && birthdate.equals(s(c, "birthdate"))) != null) {
            throw new Fail(409, "duplicate_child_profile", null);
        }
        long id = newId();
        children.add(obj("id", id, "guardians", familyOf(p), "name", name, "birthdate", birthdate, "gender", gender,
                "created_at", now(), "affiliations", new JsonArray()));
        JsonArray dtos = childDtos(p);
        return obj("ok", true, "message", "자녀가 등록되었습니다.", "child_profile", dtos.get(dtos.size() - 1));
    }

    private JsonObject updateChild(JsonObject p, JsonObject b) {
        JsonObject c = child(p, l(b, "child_profile_id"), false);
        String name = first(trim(s(b, "name")), s(c, "name")), birthdate = first(trim(s(b, "birthdate")), s(c, "birthdate"));
        String gender = first(s(b, "gender"), s(c, "gender"));
        checkChild(name, birthdate, gender);
        put(c, "name", name, "birthdate", birthdate, "gender", gender);
        return obj("ok", true, "message", "자녀 정보가 수정되었습니다.");
    }

    private static void checkChild(String name, String birthdate, String gender) {
        LocalDate d = date(birthdate);
        if (name.isEmpty() || d == null || d.isAfter(LocalDate.now()) || !Set.of("M", "F").contains(String.valueOf(gender))) {
            throw new Fail(400, "invalid_child", "이름, 생년월일(YYYY-MM-DD), 성별을 확인해주세요.");
        }
    }

    private JsonObject uploadChildPhoto(JsonObject p, Map<String, StubServer.Part> parts) {
        StubServer.Part id = parts.get("child_profile_id"), photo = parts.get("photo");
        JsonObject c = child(p, id == null ? 0 : parseLong(id.text()), false);
        if (photo == null || photo.data().length == 0 || !String.valueOf(photo.type()).startsWith("image/")) {
            throw new Fail(400, "photo_required", "사진 파일이 없습니다.");
        }
        put(c, "profile_image_url", storeFile("child_" + l(c, "id") + ".jpg", photo));
        return obj("ok", true, "message", "사진이 등록되었습니다.", "profile_image_url", s(c, "profile_image_url"));
    }

    // ---- home, attendance, notices ----

    /** The child's affiliation with this id; id 0 means its primary one (or its first; null when it has none). */
    private JsonObject affiliation(JsonObject p, StubServer.Req r, boolean required) {
        JsonObject c = child(p, parseLong(r.q("child_profile_id")), true);
        long id = parseLong(r.q("affiliation_id"));
        List<JsonObject> all = c == null ? List.of() : objects(c, "affiliations");
        JsonObject a = id != 0 ? find(all, x -> l(x, "id") == id) : first(find(all, x -> l(x, "is_primary") == 1), find(all, x -> true));
        if (a == null && (id != 0 || required)) throw new Fail(404, "affiliation_not_found", "소속 정보를 찾을 수 없습니다.");
        return a;
    }

    private JsonObject homeSummary(JsonObject p, StubServer.Req r) {
        JsonObject a = affiliation(p, r, false), t = byId(tenants, l(a, "tenant_id"));
        JsonObject out = obj("ok", true, "child_profile_id", l(child(p, parseLong(r.q("child_profile_id")), true), "id"),
                "selected_affiliation_id", l(a, "id"), "controls", obj("absent_request_enabled", false));
        if (a == null) return out;
        return put(out, "affiliation", put(copy(a, "id tenant_id class_group_name"), "academy_name", s(t, "name")),
                "today_attendance", put(attendanceOn(a, LocalDate.now()), "can_send_absent", false),
                "latest_notices", noticeDtos(Set.of(l(t, "id")), 0, 3));
    }

    /** One day of an affiliation's attendance, made from its weekdays, class times and outcome pattern. */
    private static JsonObject attendanceOn(JsonObject a, LocalDate d) {
        LocalDateTime now = LocalDateTime.now();
        boolean classDay = !d.isBefore(LocalDate.parse(s(a, "start")))
                && a.getAsJsonArray("weekdays").contains(new JsonPrimitive(d.getDayOfWeek().getValue()));
        JsonObject day = obj("date", d.toString(), "day_type", classDay ? "class" : "off", "is_makeup", false,
                "affiliation_start_date", s(a, "start"));
        JsonArray sessions = new JsonArray();
        String status = "none", text = "수업 없음", start = s(a, "start_time"), pattern = s(a, "pattern");
        if (classDay) {
            put(day, "scheduled_time", start, "scheduled_end_time", s(a, "end_time"), "schedule_source", "regular");
            // The outcome comes from the affiliation's repeating pattern string, indexed by the
            // day's epoch number, and not from any check-in record. For example, pattern "PPL" on
            // epoch day 19000 reads index 19000 mod 3 = 1, which is 'P'. An 'L' moves check-in to
            // 12 minutes after the start time, and any other letter puts it 5 minutes before.
            // Check-out is always 3 minutes after the end time.
            char outcome = pattern.charAt((int) Math.floorMod(d.toEpochDay(), (long) pattern.length()));
            LocalDateTime in = d.atTime(LocalTime.parse(start)).plusMinutes(outcome == 'L' ? 12 : -5);
            LocalDateTime out = d.atTime(LocalTime.parse(s(a, "end_time"))).plusMinutes(3);
            if (outcome == 'A' && now.isAfter(out)) {
                status = "absent";
                text = "결석";
            } else if (outcome == 'A' || now.isBefore(in)) {
                status = "scheduled";
                text = "수업 예정 " + start;
            } else {
                boolean open = now.isBefore(out);
                long minutes = Duration.between(in, open ? now : out).toMinutes();
                String span = hm(in) + " ~ " + (open ? "수업 중" : hm(out)), outAt = open ? null : out.format(TIME);
                status = open ? "in_class" : outcome == 'L' ? "late" : "present";
                text = (open ? "등원" : outcome == 'L' ? "지각" : "출석") + " " + span;
                put(day, "checked_in_at", in.format(TIME), "checked_out_at", outAt, "study_minutes", minutes);
                sessions.add(obj("sequence", 1, "checked_in_at", in.format(TIME), "checked_out_at", outAt, "study_minutes", minutes,
                        "is_open", open, "classroom_name", s(a, "class_group_name"), "display_text", span));
            }
        }
        return put(day, "status", status, "display_text", text, "session_count", sessions.size(), "sessions", sessions);
    }

    private JsonObject attendanceMonth(JsonObject p, StubServer.Req r) {
        JsonObject a = affiliation(p, r, true);
        YearMonth ym;
        try {
            ym = YearMonth.parse(String.valueOf(r.q("ym")));
        } catch (RuntimeException e) {
            throw new Fail(400, "invalid_ym", "ym은 yyyy-MM 형식이어야 합니다.");
        }
        JsonArray days = new JsonArray();
        for (int d = 1; d <= ym.lengthOfMonth(); d++) days.add(put(attendanceOn(a, ym.atDay(d)), "sessions", null));
        return obj("ok", true, "year_month", ym.toString(), "days", days);
    }

    private JsonObject attendanceDay(JsonObject p, StubServer.Req r) {
        JsonObject a = affiliation(p, r, true);
        LocalDate d = date(r.q("date"));
        if (d == null) throw new Fail(400, "invalid_date", "date는 yyyy-MM-dd 형식이어야 합니다.");
        return put(attendanceOn(a, d), "ok", true);
    }

    /** Notices of the child's affiliation; with an id 0, of all the parent's children or affiliations. */
    private JsonObject noticesList(JsonObject p, StubServer.Req r) {
        Set<Long> tenantIds = new HashSet<>();
        long childId = parseLong(r.q("child_profile_id")), affId = parseLong(r.q("affiliation_id"));
        for (JsonObject c : childrenOf(p)) {
            for (JsonObject a : objects(c, "affiliations")) {
                if ((childId == 0 || l(c, "id") == childId) && (affId == 0 || l(a, "id") == affId)) tenantIds.add(l(a, "tenant_id"));
            }
        }
        int page = (int) Math.max(1, parseLong(r.q("page"))), size = (int) Math.max(1, parseLong(r.q("size")));
        return obj("ok", true, "items", noticeDtos(tenantIds, (page - 1) * size, size), "page", page, "size", size,
                "has_more", noticeDtos(tenantIds, page * size, 1).size() > 0);
    }

    private JsonArray noticeDtos(Set<Long> tenantIds, int skip, int limit) {
        List<JsonObject> list = newestFirst(notices, n -> tenantIds.contains(l(n, "tenant_id")));
        JsonArray out = new JsonArray();
        String recent = LocalDate.now().minusDays(3).toString();
        for (JsonObject n : list.subList(Math.min(skip, list.size()), Math.min(skip + limit, list.size()))) {
            String content = s(n, "content").replace('\n', ' ');
            out.add(put(copy(n, "id title category content image_url views created_at"), "updated_at", s(n, "created_at"),
                    "excerpt", content.substring(0, Math.min(60, content.length())),
                    "is_new", s(n, "created_at").compareTo(recent) >= 0 ? 1 : 0));
        }
        return out;
    }

    // ---- news, device token ----

    private JsonObject newsFeed(JsonObject p, StubServer.Req r) {
        List<JsonObject> mine = newestFirst(news, n -> l(n, "parent_id") == l(p, "id"));
        JsonArray items = new JsonArray(), todayItems = new JsonArray(), pastItems = new JsonArray(), events = new JsonArray();
        int page = (int) Math.max(1, parseLong(r.q("page"))), size = (int) Math.max(1, parseLong(r.q("size"))), unread = 0;
        for (int k = 0; k < mine.size(); k++) {
            JsonObject n = mine.get(k);
            String kind = s(n, "kind");
            boolean today = s(n, "created_at").startsWith(LocalDate.now().toString());
            JsonObject dto = put(copy(n, "id kind title body image_url link_url event_at created_at is_read clicked notice_id "
                            + "target_id child_profile_id affiliation_id"), "bucket", today ? "today" : "past",
                    "kind_label", NEWS_LABELS.getOrDefault(kind, "알림"), "target_route", NEWS_ROUTES.getOrDefault(kind, ""));
            if (l(n, "is_read") != 1) unread++;
            if (k >= (page - 1) * size && k < page * size) items.add(dto);
            (today ? todayItems : pastItems).add(dto);
            if (kind.equals("EVENT")) events.add(dto);
        }
        return obj("ok", true, "unread_count", unread, "has_ad", 0, "items", items, "today_items", todayItems,
                "past_items", pastItems, "event_items", events);
    }

    /** Marks read the news items in "ids", or else the one "notification_id". */
    private JsonObject newsRead(JsonObject p, JsonObject b) {
        Set<Long> ids = new HashSet<>();
        if (b.get("ids") instanceof JsonArray a) a.forEach(e -> ids.add(e.getAsLong()));
        if (ids.isEmpty()) ids.add(l(b, "notification_id"));
        int count = 0;
        for (JsonObject n : news) {
            if (l(n, "parent_id") != l(p, "id") || !ids.contains(l(n, "id"))) continue;
            put(n, "is_read", 1, "clicked", Math.max(l(n, "clicked"), l(b, "clicked")));
            count++;
        }
        return obj("ok", true, "message", count + "건을 읽음 처리했습니다.");
    }

    private JsonObject deviceToken(JsonObject p, JsonObject b) {
        if (trim(s(b, "fcm_token")).isEmpty()) throw new Fail(400, "fcm_token_required", "fcm_token이 없습니다.");
        String device = first(s(b, "device_id"), s(b, "fcm_token"));
        devices.removeIf(d -> l(d, "parent_id") == l(p, "id") && device.equals(s(d, "device_id")));
        devices.add(put(copy(b, "fcm_token platform is_active app_version app_build device_model"),
                "parent_id", l(p, "id"), "device_id", device, "updated_at", now()));
        return obj("ok", true, "message", "기기 토큰이 저장되었습니다.");
    }

    // ---- family invite ----

    /** The family group the parent owns or belongs to, or null. */
    private JsonObject familyGroup(JsonObject p) {
        return find(families, f -> l(f, "owner_id") == l(p, "id") || byId(objects(f, "members"), l(p, "id")) != null);
    }

    /** Ids of the parents who share this parent's children: the family group, or the parent alone. */
    private JsonArray familyOf(JsonObject p) {
        JsonObject f = familyGroup(p);
        JsonArray ids = new JsonArray();
        ids.add(f == null ? l(p, "id") : l(f, "owner_id"));
        if (f != null) objects(f, "members").forEach(m -> ids.add(l(m, "id")));
        return ids;
    }

    /** Pending invites, of one group or (f null) of all; out-of-date ones become expired. */
    private List<JsonObject> pendingInvites(JsonObject f) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject inv : invites) {
            if ("pending".equals(s(inv, "status")) && s(inv, "expires_at").compareTo(now()) < 0) put(inv, "status", "expired");
            if ("pending".equals(s(inv, "status")) && (f == null || l(inv, "family_id") == l(f, "id"))) out.add(inv);
        }
        return out;
    }

    private JsonObject family(JsonObject p, String action, JsonObject b) {
        JsonObject f = familyGroup(p);
        String role = f == null ? "none" : l(f, "owner_id") == l(p, "id") ? "owner" : "member";
        int extra = f == null ? 0 : f.getAsJsonArray("members").size();
        List<JsonObject> pending = f == null ? List.of() : pendingInvites(f);
        switch (action) {
            case "status": {
                JsonArray members = new JsonArray(), inviteDtos = new JsonArray();
                if (f != null) {
                    JsonObject owner = byId(parents, l(f, "owner_id"));
                    members.add(put(copy(owner, "id name phone email"), "display_name", s(owner, "name"), "role", "owner"));
                    for (JsonObject m : objects(f, "members")) {
                        members.add(put(m.deepCopy(), "role", "member", "relationship_label", RELATIONSHIPS.get(s(m, "relationship"))));
                    }
                }
                for (JsonObject inv : pending) inviteDtos.add(copy(inv, "id status code_last4 invite_memo created_at expires_at"));
                return obj("ok", true, "has_family", f != null, "group_id", l(f, "id"), "my_role", role,
                        "can_create_invite", !role.equals("member") && extra + pending.size() < familyLimit,
                        "limit_extra_members", familyLimit, "active_extra_members", extra, "pending_invites", pending.size(),
                        "members", members, "invites", inviteDtos);
            }
            case "create": {
                if (role.equals("member")) throw new Fail(200, "not_owner", "가족 대표만 초대코드를 만들 수 있습니다.");
                if (extra + pending.size() >= familyLimit) throw new Fail(200, "limit_reached", "초대할 수 있는 가족 수를 모두 사용했습니다.");
                if (f == null) families.add(f = obj("id", newId(), "owner_id", l(p, "id"), "members", new JsonArray()));
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                while (inviteByCode(code) != null) code = String.format("%06d", RANDOM.nextInt(1_000_000));
                JsonObject inv = obj("id", newId(), "family_id", l(f, "id"), "code", code, "code_last4", code.substring(2),
                        "status", "pending", "invite_memo", s(b, "invite_memo"), "created_at", now(),
                        "expires_at", LocalDateTime.now().plusDays(7).format(TIME));
                invites.add(inv);
                return put(copy(inv, "code code_last4"), "ok", true, "message", "초대코드가 생성되었습니다.",
                        "invite_id", l(inv, "id"), "group_id", l(f, "id"), "expires_in_days", 7);
            }
            case "accept": {
                String relationship = String.valueOf(s(b, "relationship"));
                JsonObject inv = inviteByCode(digits(s(b, "code")));
                if (inv == null) throw new Fail(200, "invalid_code", "유효하지 않거나 만료된 초대코드입니다.");
                if (!RELATIONSHIPS.containsKey(relationship) || trim(s(b, "display_name")).isEmpty() || digits(s(b, "phone")).length() < 10) {
                    throw new Fail(200, "invalid_form", "가족관계, 이름, 휴대폰 번호를 확인해 주세요.");
                }
                JsonObject target = byId(families, l(inv, "family_id"));
                if (f != null) throw new Fail(200, "already_in_family", "이미 가족에 연결되어 있습니다.");
                target.getAsJsonArray("members").add(put(copy(p, "id name"), "relationship", relationship,
                        "display_name", trim(s(b, "display_name")), "phone", digits(s(b, "phone")), "email", trim(s(b, "email")),
                        "joined_at", now()));
                put(inv, "status", "accepted");
                int copied = 0;
                for (JsonObject c : children) {
                    JsonArray guardians = c.getAsJsonArray("guardians");
                    if (guardians.contains(target.get("owner_id")) && !guardians.contains(p.get("id"))) {
                        guardians.add(l(p, "id"));
                        copied += c.getAsJsonArray("affiliations").size();
                    }
                }
                return obj("ok", true, "message", "가족 연결이 완료되었습니다.", "group_id", l(target, "id"), "relationship", relationship,
                        "relationship_label", RELATIONSHIPS.get(relationship), "copied_affiliations", copied);
            }
            case "cancel": {
                JsonObject inv = role.equals("owner") ? find(pending, x -> l(x, "id") == l(b, "invite_id")) : null;
                if (inv == null) throw new Fail(200, "invite_not_found", "취소할 수 있는 초대가 없습니다.");
                put(inv, "status", "cancelled");
                return obj("ok", true, "message", "초대가 취소되었습니다.", "invite_id", l(inv, "id"), "affected", 1);
            }
            default:
                throw new Fail(404, "unknown_action", "없는 action입니다: " + action);
        }
    }

    private JsonObject inviteByCode(String code) {
        return find(pendingInvites(null), x -> code.equals(s(x, "code")));
    }

    // ---- CCTalk ----

    /** The room's messages, oldest first. */
    private List<JsonObject> messagesOf(JsonObject room) {
        List<JsonObject> out = new ArrayList<>(messages);
        out.removeIf(m -> l(m, "room_id") != l(room, "id"));
        out.sort(Comparator.comparingLong(m -> l(m, "id")));
        return out;
    }

    /** The parent's room; unless leaving, one the parent left answers 409 room_left_wait_invite. */
    private JsonObject room(JsonObject p, long id, boolean mustBeIn) {
        JsonObject room = find(rooms, x -> l(x, "id") == id && l(x, "parent_id") == l(p, "id"));
        if (room == null) throw new Fail(404, "room_not_found", "상담방을 찾을 수 없습니다.");
        if (mustBeIn && "left".equals(s(room, "parent_status"))) {
            throw new Fail(409, "room_left_wait_invite", "이 상담방에서 나간 상태입니다. 원장님이 다시 초대해야 입장할 수 있습니다.");
        }
        return room;
    }

    private JsonObject roomDto(JsonObject room) {
        JsonObject t = byId(tenants, l(room, "tenant_id"));
        List<JsonObject> ms = messagesOf(room);
        JsonObject last = ms.isEmpty() ? room : ms.get(ms.size() - 1);
        String type = String.valueOf(s(last, "message_type"));
        ms.removeIf(m -> !"owner".equals(s(m, "sender_type")) || l(m, "id") <= l(room, "parent_last_read"));
        return put(copy(room, "id tenant_id status"), "title", s(t, "name"), "subtitle", s(t, "owner_name") + " 원장님", "fallback_phone", s(t, "phone"),
                "last_message", type.equals("image") ? "사진" : type.equals("file") ? "파일: " + s(last, "file_name") : s(last, "body"),
                "last_message_at", s(last, "created_at"), "last_message_type", s(last, "message_type"), "unread_count", ms.size());
    }

    private JsonObject roomList(JsonObject p, String sort) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject room : rooms) {
            if (l(room, "parent_id") == l(p, "id") && !"left".equals(s(room, "parent_status"))) list.add(roomDto(room));
        }
        Comparator<JsonObject> latest = Comparator.comparing((JsonObject x) -> s(x, "last_message_at")).reversed();
        list.sort("unread".equals(sort) ? Comparator.comparingLong((JsonObject x) -> -l(x, "unread_count")).thenComparing(latest) : latest);
        return obj("ok", true, "rooms", list);
    }

    private JsonObject ensureRoom(JsonObject p, long tenantId) {
        if (find(childrenOf(p), c -> find(objects(c, "affiliations"), a -> l(a, "tenant_id") == tenantId) != null) == null) {
            throw new Fail(404, "tenant_not_linked", "소속된 학원이 아닙니다.");
        }
        JsonObject room = find(rooms, x -> l(x, "tenant_id") == tenantId && l(x, "parent_id") == l(p, "id"));
        if (room == null) {
            rooms.add(room = obj("id", newId(), "tenant_id", tenantId, "parent_id", l(p, "id"), "status", "active",
                    "parent_status", "active", "owner_status", "active", "parent_last_read", 0, "owner_last_read", 0, "created_at", now()));
        }
        return obj("ok", true, "room", roomDto(room(p, l(room, "id"), true)));
    }

    private JsonObject roomAction(JsonObject p, long id, String action, StubServer.Req r, JsonObject b) {
        JsonObject room = room(p, id, !action.equals("leave"));
        List<JsonObject> ms = messagesOf(room);
        long lastId = ms.isEmpty() ? 0 : l(ms.get(ms.size() - 1), "id");
        switch (action) {
            case "messages": { // the latest `limit` messages, or with target_date a window starting at that day
                long limit = Math.min(500, parseLong(first(r.q("limit"), "300")));
                int from = (int) Math.max(0, ms.size() - limit);
                String target = date(r.q("target_date")) == null ? null : r.q("target_date");
                for (int k = 0; target != null && k < from; k++) if (s(ms.get(k), "created_at").compareTo(target) >= 0) from = k;
                JsonArray out = new JsonArray();
                Set<String> dates = new TreeSet<>();
                for (JsonObject m : ms) dates.add(s(m, "created_at").substring(0, 10));
                ms.subList(from, (int) Math.min(ms.size(), from + limit)).forEach(out::add);
                return obj("ok", true, "messages", out, "message_dates", dates, "room", put(copy(room, "id tenant_id status"),
                        "my_user_type", "parent", "peer_member_status", s(room, "owner_status"),
                        "peer_last_read_message_id", l(room, "owner_last_read"), "focused_date", target));
            }
            case "read":
            case "read-all":
                long read = action.equals("read") ? Math.min(lastId, l(b, "last_read_message_id")) : lastId;
                put(room, "parent_last_read", Math.max(l(room, "parent_last_read"), read));
                return obj("ok", true, "last_read_message_id", l(room, "parent_last_read"));
            case "leave":
                if (!"left".equals(s(room, "parent_status"))) {
                    put(room, "parent_status", "left");
                    addMessage(room, obj("sender_type", "system", "message_type", "system_leave", "body", "학부모님이 상담방을 나갔습니다."));
                }
                return obj("ok", true, "message", "채팅방에서 나갔습니다.");
            default: // invite: the parent can only invite the academy owner back
                if (!"owner".equals(s(b, "target_user_type"))) throw new Fail(400, "invalid_target", "초대할 수 없는 대상입니다.");
                if ("left".equals(s(room, "owner_status"))) {
                    put(room, "owner_status", "active");
                    addMessage(room, obj("sender_type", "system", "message_type", "system_invite", "body", "원장님을 다시 초대했습니다."));
                }
                return obj("ok", true, "message", "상대방을 다시 초대했습니다.");
        }
    }

    private JsonObject addMessage(JsonObject room, JsonObject m) {
        messages.add(put(m, "id", newId(), "room_id", l(room, "id"), "created_at", now()));
        return m;
    }

    private JsonObject sendMessage(JsonObject p, JsonObject b) {
        JsonObject room = room(p, l(b, "room_id"), true);
        if ("closed".equals(s(room, "status"))) throw new Fail(409, "room_closed", "종료된 채팅방입니다.");
        if ("left".equals(s(room, "owner_status"))) {
            throw new Fail(409, "peer_left_reinvite_required", "상대방이 상담방을 나간 상태입니다. 다시 초대 후 메시지를 보낼 수 있어요.");
        }
        String type = first(s(b, "message_type"), "text");
        JsonObject m = put(copy(b, "client_message_id"), "sender_type", "parent", "message_type", type, "body", trim(s(b, "body")));
        if (type.equals("image") || type.equals("file")) {
            if (trim(s(b, "file_url")).isEmpty()) throw new Fail(400, "file_required", "첨부 파일이 없습니다.");
            put(m, "file_url", s(b, "file_url"), "file_name", s(b, "file_name"), "mime_type", s(b, "mime_type"), "file_size", l(b, "file_size"));
        } else if (!type.equals("text") || s(m, "body").isEmpty()) {
            throw new Fail(400, "invalid_message", "보낼 수 없는 메시지입니다.");
        }
        addMessage(room, m);
        put(room, "parent_last_read", l(m, "id"));
        return obj("ok", true, "message", m);
    }

    private JsonObject upload(JsonObject p, Map<String, StubServer.Part> parts) {
        StubServer.Part roomId = parts.get("room_id"), file = parts.get("file");
        room(p, roomId == null ? 0 : parseLong(roomId.text()), true);
        if (file == null || file.data().length == 0) throw new Fail(400, "file_required", "첨부 파일이 없습니다.");
        String name = first(file.filename(), "file");
        return obj("ok", true, "file", obj("url", storeFile(name, file), "name", name,
                "mime_type", first(file.type(), "application/octet-stream"), "size", file.data().length));
    }

    // ---- tuition ----

    private JsonObject invoice(JsonObject p, long id) {
        JsonObject inv = find(invoices, x -> l(x, "id") == id && l(x, "parent_id") == l(p, "id"));
        if (inv == null) throw new Fail(404, "invoice_not_found", "청구서를 찾을 수 없습니다.");
        return inv;
    }

    private JsonObject invoiceDto(JsonObject inv) {
        JsonObject parent = byId(parents, l(inv, "parent_id"));
        long total = 0;
        for (JsonObject item : objects(inv, "items")) total += l(item, "qty") * l(item, "unit_price");
        return put(inv.deepCopy(), "items", null, "invoice_id", l(inv, "id"), "amount_total", total, "currency", "KRW",
                "parent_name", s(parent, "name"), "parent_phone", s(parent, "phone"),
                "student_name", s(byId(children, l(inv, "student_id")), "name"));
    }

    private JsonObject invoiceList(JsonObject p) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject inv : newestFirst(invoices, x -> l(x, "parent_id") == l(p, "id"))) items.add(invoiceDto(inv));
        return obj("ok", true, "parent_id", l(p, "id"), "items", items);
    }

    private JsonObject invoiceAnswer(JsonObject inv) {
        JsonObject dto = invoiceDto(inv);
        JsonArray items = new JsonArray();
        for (JsonObject item : objects(inv, "items")) {
            items.add(put(item.deepCopy(), "student_name", s(dto, "student_name"), "amount", l(item, "qty") * l(item, "unit_price")));
        }
        return obj("ok", true, "invoice_id", l(inv, "id"), "pay_url", "", "invoice", dto, "items", items);
    }

    /** notifications.php?action=view: by invoice_id, or else by the TUITION_INVOICE news item notification_id (marked read). */
    private JsonObject invoiceView(JsonObject p, String action, JsonObject b) {
        if (!"view".equals(action)) throw new Fail(404, "unknown_action", "없는 action입니다: " + action);
        JsonObject n = find(news, x -> l(x, "id") == l(b, "notification_id") && l(x, "parent_id") == l(p, "id"));
        long invoiceId = l(b, "invoice_id") > 0 ? l(b, "invoice_id") : l(n, "target_id");
        if (n != null) put(n, "is_read", 1);
        return put(invoiceAnswer(invoice(p, invoiceId)), "notification_id", l(b, "notification_id"));
    }

    /** Pays with the registered card: without one, answers 200 {ok:false, error:"payment_method_required"}. */
    private JsonObject pay(JsonObject p, JsonObject inv) {
        String status = s(inv, "invoice_status");
        if (status.equals("PAID") || status.equals("SETTLED")) {
            return obj("ok", true, "already_paid", true, "invoice_id", l(inv, "id"), "message", "이미 납부 완료된 청구서입니다.");
        }
        if (!p.has("card")) {
            return obj("ok", false, "error", "payment_method_required", "need_card_registration", true, "invoice_id", l(inv, "id"),
                    "message", "등록된 결제 카드가 없습니다.");
        }
        // No charge is made with the stored card or its billing key. The invoice is only marked
        // PAID with the current time, and the payment id is a fresh counter value that is not
        // stored anywhere.
        long paymentId = newId();
        put(inv, "invoice_status", "PAID", "paid_at", now());
        return obj("ok", true, "message", "결제가 완료되었습니다.", "invoice_id", l(inv, "id"), "payment_id", paymentId,
                "amount", l(invoiceDto(inv), "amount_total"), "paid_at", s(inv, "paid_at"));
    }

    private JsonObject paymentMethod(JsonObject p) {
        JsonObject method = p.has("card") ? put(p.getAsJsonObject("card").deepCopy(), "billing_key", null) : null;
        return obj("ok", true, "parent_id", l(p, "id"), "has_payment_method", method != null, "auto_charge_enabled", method != null,
                "method", method);
    }

    private JsonObject registerStart(JsonObject p) {
        return obj("ok", true, "mode", s(portone, "mode"), "provider_customer_key", "cust_parent_" + l(p, "id"),
                "customer_name", s(p, "name"), "customer_phone", s(p, "phone"), "customer_email", s(p, "email"),
                "portone", copy(portone, "store_id channel_key"));
    }

    private JsonObject registerComplete(JsonObject p, JsonObject b) {
        // Any non-blank billing_key is stored as given, with nothing checked with PortOne. From
        // then on, the parent counts as having a payment method, and pay succeeds.
        if (trim(s(b, "billing_key")).isEmpty()) throw new Fail(400, "billing_key_required", "빌링키가 없습니다.");
        String digits = digits(s(b, "card_number_masked"));
        String label = (first(trim(s(b, "card_company")), "등록 카드") + " " + digits.substring(Math.max(0, digits.length() - 4))).trim();
        p.add("card", put(copy(b, "billing_key card_company card_number_masked card_exp_month card_exp_year card_holder_name provider_method_key"),
                "id", newId(), "provider", "PORTONE", "method_type", "CARD", "status", "ACTIVE", "card_label", label,
                "issued_at", now(), "is_default", 1));
        return obj("ok", true, "message", "카드가 등록되었습니다.");
    }

    // ---- helpers ----

    private String storeFile(String name, StubServer.Part part) {
        String path = "/files/" + newId() + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, new StoredFile(first(part.type(), "application/octet-stream"), part.data()));
        return origin + path;
    }

    private long newId() {
        return nextId++;
    }

    private static String secret() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String hm(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static LocalDate date(String s) {
        try {
            return s == null || !s.matches("\\d{4}-\\d\\d-\\d\\d") ? null : LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Replaces the seed's relative dates ("@-3 15:30", "@+7") by absolute ones. */
    private static void resolveDates(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(Api::resolveDates);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            Matcher m = RELATIVE.matcher(en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : "");
            if (!m.matches()) {
                resolveDates(en.getValue());
                continue;
            }
            LocalDate d = LocalDate.now().plusDays(Integer.parseInt(m.group(1)));
            en.setValue(new JsonPrimitive(m.group(2) == null ? d.toString() : d + " " + m.group(2) + ":00"));
        }
    }

    /** A new JsonObject from key/value pairs. */
    static JsonObject obj(Object... kv) {
        return put(new JsonObject(), kv);
    }

    /** Sets key/value pairs on o (a null value removes the key) and returns o. */
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int k = 0; k < kv.length; k += 2) {
            if (kv[k + 1] == null) o.remove((String) kv[k]);
            else o.add((String) kv[k], StubServer.GSON.toJsonTree(kv[k + 1]));
        }
        return o;
    }

    /** A copy of the listed keys (space-separated) that src has. */
    private static JsonObject copy(JsonObject src, String keys) {
        JsonObject o = new JsonObject();
        for (String k : keys.split(" ")) if (src.has(k) && !src.get(k).isJsonNull()) o.add(k, src.get(k).deepCopy());
        return o;
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key)) o.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> list, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>(list);
        out.removeIf(test.negate());
        out.sort(Comparator.comparing((JsonObject x) -> s(x, "created_at")).reversed());
        return out;
    }

    private static <T> T find(List<T> list, Predicate<T> test) {
        for (T x : list) if (test.test(x)) return x;
        return null;
    }

    private static JsonObject byId(List<JsonObject> list, long id) {
        return find(list, x -> l(x, "id") == id);
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static long l(JsonObject o, String key) {
        return parseLong(s(o, key));
    }

    private static boolean bool(JsonObject o, String key) {
        return Set.of("true", "1").contains(String.valueOf(s(o, key)));
    }

    private static long parseLong(String v) {
        try {
            return v == null ? 0 : new BigDecimal(v.trim()).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String trim(String v) {
        return v == null ? "" : v.trim();
    }

    /** The first value that is neither null nor "". */
    @SafeVarargs
    private static <T> T first(T... values) {
        for (T v : values) if (v != null && !"".equals(v)) return v;
        return null;
    }

    private static String digits(String v) {
        return v == null ? "" : v.replaceAll("\\D", "");
    }
}
