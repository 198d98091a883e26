// Stand-in for the app's backend server (the real one can't be had): its model and state. The
// catalogue (levels, units, books, pages, FM, medals, tasks, check-in rewards, config) comes from
// backend-seed.json on the class path; accounts, tokens, coins, records, works, medals, tasks,
// check-ins, shares, feedback and uploaded objects are kept in memory. All entry points are
// synchronized; a failure is thrown as ApiError(code, message).
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class BackendState {

    // Failure codes (the app reacts to 00000017, 00000011, 01220014, 440, 441, 442, 444).
    static final String BAD_PARAM = "00000002";
    static final String TOKEN_INVALID = "00000017";
    static final String NO_PERMISSION = "00000022";
    static final String WRONG_SMS_CODE = "00000011";
    static final String SMS_TOO_OFTEN = "01220014";
    static final String NEED_UNLOCK = "440";
    static final String TASK_NOT_DONE = "441";
    static final String ALREADY_UNLOCKED = "442";
    static final String TASK_CLAIMED = "444";

    static final String BUCKET = "kkpicbook-standin";
    /**
     * The OSS endpoint's host. It has no port, as a real OSS endpoint: the SDK's public URLs of
     * uploads drop the port, and it takes a numeric host only with an ipWithHeader setting (the
     * host's InetAddressUtils counts any name that resolves as numeric). The name never resolves
     * (.invalid); BackendServer routes it to this server.
     */
    static final String OSS_HOST = "oss.kkpicbook-standin.invalid";
    private static final int PAGE_AUDIO_MS = 800;

    static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- seed model (field names = JSON keys of backend-seed.json) ----
    static final class Seed {
        int newUserGold;
        Rewards rewards;
        List<Integer> checkInRewards;
        List<Level> levels;
        List<Medal> specialMedals;
        List<Task> tasks;
        List<Fm> fm;
        List<Config> config;
    }

    static final class Rewards {
        int firstListen, firstRepeat, perfectScore, seniorScore;
    }

    static final class Level {
        int level;
        String name;
        List<Unit> units;
    }

    static final class Unit {
        int unitId, unitReward, shareGoldReward;
        String unitName;
        Medal medal;
        List<Book> books;
    }

    static final class Medal {
        int medalId;
        String name, key;
        transient Unit unit;
    }

    static final class Book {
        int bookId, goldAmount;
        String name;
        List<Page> pages;
        transient Unit unit;
        transient int words;
    }

    static final class Page {
        String fileName, messageEn, messageCh;
    }

    static final class Task {
        int id, rewardNum;
        String kind, title, desc, redirectSlot;
        boolean daily;
    }

    static final class Fm {
        int id, seconds;
        String fmName, uploadUserName;
    }

    static final class Config {
        String configKey;
        JsonElement configValue;
    }

    // ---- per-user state ----
    static final class User {
        final long userId;
        final long createdAt = now();
        String phone, deviceUid, openId, nickname, portrait;
        boolean registered;
        int gender = -1, birthday, gold, goldIncrease, goldDecrease;
        final Set<Integer> unlockedBooks = new HashSet<>();
        final Set<Integer> collectedBooks = new LinkedHashSet<>();
        final Set<Integer> collectedFm = new LinkedHashSet<>();
        final List<Record> records = new ArrayList<>();
        final List<Share> shares = new ArrayList<>();
        final Map<Integer, Long> medals = new HashMap<>();        // medalId -> acquired at
        final Map<Integer, Long> seniorMedals = new HashMap<>();  // unit medalId -> senior at
        final Set<Integer> reportedUnits = new HashSet<>();
        final Set<Integer> sharedUnits = new HashSet<>();
        final Map<Integer, String> taskClaims = new HashMap<>();  // taskId -> period claimed
        LocalDate lastCheckIn;
        int streak, checkInDays;

        User(long userId) {
            this.userId = userId;
        }
    }

    static final class Record {
        int histId, bookId, type, score;   // type 0 listen, 1 read-along
        String zipUrl;
        long time;
        boolean deleted;                    // a deleted work; the progress it made stays
    }

    static final class Share {
        String type;
        int bookId;
        long time;
    }

    private final String base;
    private final Seed seed;
    private final Map<Integer, Unit> units = new LinkedHashMap<>();
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<Integer, Medal> medals = new LinkedHashMap<>();
    private final Map<String, Medal> specialMedals = new HashMap<>();
    private final Map<Integer, Integer> unitLevel = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();   // phone -> {code, sentAtMillis}
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();      // OSS object key -> content
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Random random = new Random();
    private long nextUserId = 10001;
    private int nextHistId = 1;

    BackendState(String baseUrl) {
        this.base = baseUrl;
        InputStream in = BackendState.class.getResourceAsStream("/backend-seed.json");
        if (in == null) {
            throw new IllegalStateException("backend-seed.json is not on the class path");
        }
        seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (Level level : seed.levels) {
            for (Unit unit : level.units) {
                units.put(unit.unitId, unit);
                unitLevel.put(unit.unitId, level.level);
                unit.medal.unit = unit;
                medals.put(unit.medal.medalId, unit.medal);
                for (Book book : unit.books) {
                    book.unit = unit;
                    for (Page page : book.pages) {
                        book.words += page.messageEn.trim().split("\\s+").length;
                    }
                    books.put(book.bookId, book);
                }
            }
        }
        for (Medal medal : seed.specialMedals) {
            medals.put(medal.medalId, medal);
            specialMedals.put(medal.key, medal);
        }
    }

    // ---- URLs of the files this server hands out ----
    String coverUrl(Book b) {
        return base + "files/book/" + b.bookId + "/cover.png";
    }

    String imageZipUrl(Book b) {
        return base + "files/book/" + b.bookId + "/images.zip";
    }

    private String medalIcon(Medal m, int level) {
        return base + "files/medal/" + m.medalId + "-" + level + ".png";
    }

    private String fmUrl(Fm f) {
        return base + "files/fm/" + f.id + ".wav";
    }

    // ---- files ----
    synchronized Book book(int bookId) {
        return books.get(bookId);
    }

    synchronized Fm fm(int fmId) {
        for (Fm f : seed.fm) {
            if (f.id == fmId) {
                return f;
            }
        }
        return null;
    }

    static int bookAudioMillis(Book b) {
        return b.pages.size() * PAGE_AUDIO_MS;
    }

    static int pageAudioMillis() {
        return PAGE_AUDIO_MS;
    }

    /** OSS stand-in: the key of an object path ("//key", "/bucket/key" and "/key" all name "key"). */
    static String objectKey(String path) {
        String key = path.replaceAll("/+", "/");
        if (key.startsWith("/")) {
            key = key.substring(1);
        }
        if (key.startsWith(BUCKET + "/")) {
            key = key.substring(BUCKET.length() + 1);
        }
        return key;
    }

    synchronized void putObject(String path, byte[] content) {
        objects.put(objectKey(path), content);
    }

    synchronized byte[] getObject(String path) {
        return objects.get(objectKey(path));
    }

    /**
     * A URL naming an object stored here (the OSS SDK's public URL, http://OSS_HOST/key) is turned
     * into this server's URL of it; any other URL is kept.
     */
    private String storedUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        try {
            path = java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String key = objectKey(path);
        return objects.containsKey(key) ? base + key : url;
    }

    // ---- accounts ----
    private User newUser() {
        User u = new User(nextUserId++);
        u.gold = seed.newUserGold;
        u.goldIncrease = seed.newUserGold;
        u.portrait = base + "files/portrait/default.png";
        users.put(u.userId, u);
        return u;
    }

    private Map<String, Object> issueToken(User u) {
        tokens.values().removeIf(id -> id == u.userId);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.userId);
        return obj("token", token, "userId", u.userId);
    }

    /** The user a token belongs to; an empty or unknown token is 00000017 (the app logs out). */
    synchronized User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        if (id == null) {
            throw new ApiError(TOKEN_INVALID, "登录已失效，请重新登录");
        }
        return users.get(id);
    }

    synchronized Object sendSms(String phone, int smsType) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new ApiError(BAD_PARAM, "手机号格式不正确");
        }
        String[] last = smsCodes.get(phone);
        if (last != null && now() - Long.parseLong(last[1]) < 60_000) {
            throw new ApiError(SMS_TOO_OFTEN, "验证码发送太频繁，请一分钟后再试");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new String[]{code, String.valueOf(now())});
        lastSms.put(phone, code);
        // No text message is sent here, unlike a real SMS gateway, which delivers the code to the
        // phone: the code is only printed to standard output, and lastSmsCode can read it back.
        System.out.println("[stand-in backend] SMS code for " + phone + " (type " + smsType + "): " + code);
        return obj();
    }

    synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    synchronized Object loginViaPhone(String phone, String code) {
        String[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(code)
                || now() - Long.parseLong(sent[1]) > 5 * 60_000) {
            throw new ApiError(WRONG_SMS_CODE, "验证码错误");
        }
        smsCodes.remove(phone);
        User u = find(x -> phone.equals(x.phone));
        if (u == null) {
            u = newUser();
            u.phone = phone;
            u.nickname = "用户" + phone.substring(7);
        }
        return issueToken(u);
    }

    synchronized Object loginViaDevice(String deviceUid) {
        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            throw new ApiError(BAD_PARAM, "设备号不能为空");
        }
        User u = find(x -> deviceUid.equals(x.deviceUid));
        if (u == null) {
            u = newUser();
            u.deviceUid = deviceUid;
            u.nickname = "游客" + u.userId;
        }
        return issueToken(u);
    }

    synchronized Object regist(String accessToken, String openId) {
        if (accessToken == null || accessToken.isEmpty() || openId == null || openId.isEmpty()) {
            throw new ApiError(BAD_PARAM, "授权信息不完整");
        }
        User u = find(x -> openId.equals(x.openId));
        if (u == null) {
            u = newUser();
            u.openId = openId;
            u.nickname = "微信用户" + u.userId;
        }
        return issueToken(u);
    }

    synchronized Object refreshToken(User u) {
        Map<String, Object> t = issueToken(u);
        return obj("token", t.get("token"));
    }

    synchronized Object statusWithNew(User u) {
        return obj("registered", u.registered);
    }

    private interface UserTest {
        boolean test(User u);
    }

    private User find(UserTest test) {
        for (User u : users.values()) {
            if (test.test(u)) {
                return u;
            }
        }
        return null;
    }

    // ---- profile and coins ----
    synchronized Object updateUserInfo(User u, String nickname, int gender, int birthday, String portrait) {
        String name = nickname == null ? "" : nickname.trim();
        if (name.length() < 2 || name.length() > 10) {
            throw new ApiError(BAD_PARAM, "昵称需要2-10个字");
        }
        if (gender != 0 && gender != 1) {
            throw new ApiError(BAD_PARAM, "性别不正确");
        }
        LocalDate date = birthdayDate(birthday);
        if (date == null || date.isAfter(LocalDate.now())) {
            throw new ApiError(BAD_PARAM, "生日不正确");
        }
        u.nickname = name;
        u.gender = gender;
        u.birthday = birthday;
        if (portrait != null && !portrait.isEmpty()) {
            u.portrait = storedUrl(portrait);
        }
        u.registered = true;
        return obj();
    }

    private static LocalDate birthdayDate(int yyyymmdd) {
        try {
            return LocalDate.of(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100);
        } catch (RuntimeException e) {
            return null;
        }
    }

    synchronized Object userInfo(User u) {
        LocalDate birth = birthdayDate(u.birthday);
        int age = birth == null ? 0 : java.time.Period.between(birth, LocalDate.now()).getYears();
        Set<Integer> repeated = new HashSet<>();
        for (Record r : u.records) {
            if (r.type == 1) {
                repeated.add(r.bookId);
            }
        }
        boolean canReward = false;
        for (Task t : seed.tasks) {
            canReward |= taskStatus(u, t) == 1;
        }
        long days = (now() - u.createdAt) / 86_400_000L + 1;
        return obj("userId", u.userId, "nickname", u.nickname, "portrait", u.portrait, "age", age,
                "gender", u.gender, "birthday", u.birthday, "goldAmount", u.gold,
                "goldIncreaseTotal", u.goldIncrease, "goldDecreaseTotal", u.goldDecrease,
                "medalAcquiredNum", u.medals.size(), "registDays", days,
                "bookRepeatedNumber", repeated.size(), "canReward", canReward);
    }

    private void addGold(User u, int amount) {
        u.gold += amount;
        u.goldIncrease += amount;
    }

    synchronized Object feedback(User u, String message, String contact) {
        String text = message == null ? "" : message.trim();
        if (text.isEmpty() || text.length() > 250) {
            throw new ApiError(BAD_PARAM, "反馈内容需要1-250个字");
        }
        feedback.add(obj("userId", u.userId, "message", text, "contactNumber", contact,
                "time", now()));
        return obj("count", feedback.size());
    }

    // ---- books and units ----
    private Book requireBook(int bookId) {
        Book b = books.get(bookId);
        if (b == null) {
            throw new ApiError(BAD_PARAM, "绘本不存在");
        }
        return b;
    }

    private Unit requireUnit(long unitId) {
        Unit unit = units.get((int) unitId);
        if (unit == null) {
            throw new ApiError(BAD_PARAM, "单元不存在");
        }
        return unit;
    }

    private boolean unlocked(User u, Book b) {
        return b.goldAmount == 0 || u.unlockedBooks.contains(b.bookId);
    }

    private boolean did(User u, Book b, int type) {
        for (Record r : u.records) {
            if (r.bookId == b.bookId && r.type == type) {
                return true;
            }
        }
        return false;
    }

    private int bestScore(User u, Book b) {
        int best = 0;
        for (Record r : u.records) {
            if (r.bookId == b.bookId && r.type == 1) {
                best = Math.max(best, r.score);
            }
        }
        return best;
    }

    private int medalLevel(User u, Medal m) {
        return u.seniorMedals.containsKey(m.medalId) ? 3 : u.medals.containsKey(m.medalId) ? 2 : 1;
    }

    synchronized Object unitList(User u, long level) {
        // Levels are numbered from 1; a level without units (none in the catalogue) has an empty list.
        if (level < 1) {
            throw new ApiError(BAD_PARAM, "参数 level 不正确");
        }
        List<Object> list = new ArrayList<>();
        for (Level l : seed.levels) {
            if (l.level != level) {
                continue;
            }
            for (Unit unit : l.units) {
                List<Object> bookList = new ArrayList<>();
                for (Book b : unit.books) {
                    bookList.add(obj("bookId", b.bookId, "name", b.name, "imageUrl", coverUrl(b),
                            "unlocked", unlocked(u, b), "listened", did(u, b, 0), "repeated", did(u, b, 1),
                            "score", bestScore(u, b), "goldAmount", b.goldAmount));
                }
                list.add(obj("unitId", unit.unitId, "unitName", unit.unitName,
                        "unitImageUrl", base + "files/unit/" + unit.unitId + ".png", "bookForListDTOS", bookList));
            }
        }
        return list;
    }

    synchronized Object unitDetail(User u, long unitId) {
        Unit unit = requireUnit(unitId);
        List<Object> unlockedList = new ArrayList<>();
        List<Object> lockedList = new ArrayList<>();
        int price = 0, listened = 0, repeated = 0;
        for (Book b : unit.books) {
            boolean open = unlocked(u, b);
            listened += did(u, b, 0) ? 1 : 0;
            repeated += did(u, b, 1) ? 1 : 0;
            if (!open) {
                price += b.goldAmount;
            }
            (open ? unlockedList : lockedList).add(obj("bookId", b.bookId, "name", b.name, "imageUrl", coverUrl(b),
                    "locked", !open, "listened", did(u, b, 0), "repeated", did(u, b, 1), "score", bestScore(u, b)));
        }
        int level = medalLevel(u, unit.medal);
        // The unit's medal is "reported" (shown with its reward animation) once after it is won.
        boolean needReported = level >= 2 && u.reportedUnits.add(unit.unitId);
        return obj("goldAmount", price, "listenedCount", listened, "repeatedCount", repeated,
                "totalCount", unit.books.size(), "medalId", unit.medal.medalId, "medalName", unit.medal.name,
                "medalIconLevel", level, "medalIconUrl", medalIcon(unit.medal, level), "needReported", needReported,
                "unLockedList", unlockedList, "lockedList", lockedList);
    }

    synchronized Object unitReport(User u, long unitId) {
        Unit unit = requireUnit(unitId);
        int words = 0;
        for (Book b : unit.books) {
            words += b.words;
        }
        return obj("unitName", unit.unitName, "unitPic", base + "files/unit/" + unit.unitId + ".png",
                "wordNum", words, "shareGoldReward", u.sharedUnits.contains(unit.unitId) ? 0 : unit.shareGoldReward);
    }

    /** Unlocks a book, or every locked book of a unit (the app sends both kinds of id; they don't overlap). */
    synchronized Object unlock(User u, long id) {
        List<Book> targets = new ArrayList<>();
        Book book = books.get((int) id);
        if (book != null) {
            if (!unlocked(u, book)) {
                targets.add(book);
            }
        } else {
            for (Book b : requireUnit(id).books) {
                if (!unlocked(u, b)) {
                    targets.add(b);
                }
            }
        }
        if (targets.isEmpty()) {
            throw new ApiError(ALREADY_UNLOCKED, "已经解锁过了");
        }
        int price = 0;
        for (Book b : targets) {
            price += b.goldAmount;
        }
        if (u.gold < price) {
            return obj("unLock", false, "goldOwe", price - u.gold);
        }
        u.gold -= price;
        u.goldDecrease += price;
        for (Book b : targets) {
            u.unlockedBooks.add(b.bookId);
        }
        return obj("unLock", true, "goldOwe", 0);
    }

    synchronized Object bookDetail(User u, int bookId, int histId) {
        Book b = requireBook(bookId);
        int score = 0;
        if (histId > 0) {
            score = requireRecord(u, histId).score;
        }
        List<Object> materials = new ArrayList<>();
        for (Page p : b.pages) {
            materials.add(obj("fileName", p.fileName, "messageEn", p.messageEn, "messageCh", p.messageCh, "score", score));
        }
        return obj("bookId", b.bookId, "pictureName", b.name, "imageUrl", coverUrl(b), "wordAmount", b.words,
                "goldAmount", b.goldAmount, "unlocked", unlocked(u, b), "collected", u.collectedBooks.contains(b.bookId),
                "copyright", base + "h5/copyright?bookId=" + b.bookId, "imageZipUrl", imageZipUrl(b),
                "audioZipUrl", base + "files/book/" + b.bookId + "/audio.zip", "materialList", materials);
    }

    synchronized Object collect(User u, int bookId, boolean collect) {
        Book b = requireBook(bookId);
        if (collect && !unlocked(u, b)) {
            throw new ApiError(NEED_UNLOCK, "请先解锁绘本");
        }
        if (collect) {
            u.collectedBooks.add(bookId);
        } else {
            u.collectedBooks.remove(bookId);
        }
        return obj("isCollected", u.collectedBooks.contains(bookId));
    }

    synchronized Object collectedBooks(User u) {
        List<Object> list = new ArrayList<>();
        for (int id : u.collectedBooks) {
            Book b = books.get(id);
            list.add(obj("bookId", id, "name", b.name, "imageUrl", coverUrl(b), "listened", did(u, b, 0),
                    "repeated", did(u, b, 1), "score", bestScore(u, b)));
        }
        Collections.reverse(list);
        return list;
    }

    synchronized Object bookPlayers(User u, int levelId) {
        List<Object> list = new ArrayList<>();
        for (Book b : books.values()) {
            if (unitLevel.get(b.unit.unitId) != levelId) {
                continue;
            }
            int seconds = (bookAudioMillis(b) + 999) / 1000;
            list.add(obj("bookId", b.bookId, "imageUrl", coverUrl(b), "bookName", b.name,
                    "audioLength", String.format("%02d:%02d", seconds / 60, seconds % 60),
                    "conditionUnitId", b.unit.unitId, "conditionUnitName", b.unit.unitName,
                    "fullAudioUrl", base + "files/book/" + b.bookId + "/full.wav",
                    "unlocked", unlocked(u, b), "unlockGoldNum", b.goldAmount));
        }
        return list;
    }

    // ---- listen / read-along records, medals, works ----
    synchronized Object recordBookComplete(User u, int bookId, int type, int score, String zipUrl) {
        Book b = requireBook(bookId);
        if (type != 0 && type != 1) {
            throw new ApiError(BAD_PARAM, "记录类型不正确");
        }
        if (!unlocked(u, b)) {
            throw new ApiError(NO_PERMISSION, "绘本还未解锁");
        }
        boolean firstBook = u.records.isEmpty();
        int bookReward = did(u, b, type) ? 0 : type == 0 ? seed.rewards.firstListen : seed.rewards.firstRepeat;
        Record r = new Record();
        r.histId = nextHistId++;
        r.bookId = bookId;
        r.type = type;
        r.score = type == 1 ? Math.max(0, Math.min(100, score)) : 0;
        r.zipUrl = type == 1 ? storedUrl(zipUrl) : null;
        r.time = now();
        u.records.add(r);

        Medal perfect = specialMedals.get("firstPerfect");
        boolean firstPerfect = type == 1 && r.score >= seed.rewards.perfectScore && perfect != null
                && award(u, perfect);
        Unit unit = b.unit;
        boolean complete = true, senior = true;
        for (Book x : unit.books) {
            complete &= did(u, x, 0) && did(u, x, 1);
            senior &= bestScore(u, x) >= seed.rewards.seniorScore;
        }
        boolean firstUnit = complete && award(u, unit.medal);
        int unitReward = firstUnit ? unit.unitReward : 0;
        if (firstUnit && specialMedals.containsKey("firstUnit")) {
            award(u, specialMedals.get("firstUnit"));
        }
        if (complete && senior && !u.seniorMedals.containsKey(unit.medal.medalId)) {
            u.seniorMedals.put(unit.medal.medalId, r.time);
        }
        addGold(u, bookReward + unitReward);

        Medal shown = firstUnit || !firstPerfect ? unit.medal : perfect;
        int level = medalLevel(u, shown);
        return obj("histId", r.histId, "bookReward", bookReward, "unitReward", unitReward,
                "medalIconUrl", medalIcon(shown, level), "medalName", shown.name,
                "medalIconLevel", medalLevel(u, unit.medal), "userFirstBook", firstBook,
                "userFirstPerfect", firstPerfect, "userFirstUnit", firstUnit);
    }

    private boolean award(User u, Medal m) {
        if (u.medals.containsKey(m.medalId)) {
            return false;
        }
        u.medals.put(m.medalId, now());
        return true;
    }

    private Record requireRecord(User u, long histId) {
        for (Record r : u.records) {
            if (r.histId == histId) {
                return r;
            }
        }
        throw new ApiError(BAD_PARAM, "记录不存在");
    }

    synchronized Object readReward(User u, long histId) {
        requireRecord(u, histId);
        return obj("listenedSharedReward", shareReward(u));
    }

    synchronized Object repeatReward(User u, long histId) {
        requireRecord(u, histId);
        return obj("repeatedSharedReward", shareReward(u));
    }

    /** Sharing a book or work earns the share task's reward while that task is still to do. */
    private int shareReward(User u) {
        for (Task t : seed.tasks) {
            if ("share".equals(t.kind)) {
                return taskStatus(u, t) == 0 ? t.rewardNum : 0;
            }
        }
        return 0;
    }

    synchronized Object myWorks(User u) {
        List<Object> list = new ArrayList<>();
        for (Record r : u.records) {
            if (r.type != 1 || r.deleted) {
                continue;
            }
            Book b = books.get(r.bookId);
            list.add(obj("histId", r.histId, "repeatImageUrl", imageZipUrl(b), "repeatAudioUrl", r.zipUrl,
                    "repeatScore", r.score, "bookId", b.bookId, "bookImageUrl", coverUrl(b), "bookName", b.name,
                    "repeatDateTime", r.time, "shareReward", shareReward(u), "unitName", b.unit.unitName));
        }
        Collections.reverse(list);
        return list;
    }

    synchronized Object deleteWork(User u, long histId) {
        Record r = requireRecord(u, histId);
        if (r.type != 1 || r.deleted) {
            throw new ApiError(BAD_PARAM, "作品不存在");
        }
        r.deleted = true;
        return obj();
    }

    synchronized Object mineMedals(User u) {
        List<Object> groups = new ArrayList<>();
        groups.add(medalGroup(u, seed.specialMedals));
        for (Level l : seed.levels) {
            List<Medal> list = new ArrayList<>();
            for (Unit unit : l.units) {
                list.add(unit.medal);
            }
            groups.add(medalGroup(u, list));
        }
        return groups;
    }

    private Object medalGroup(User u, List<Medal> list) {
        List<Object> items = new ArrayList<>();
        int acquired = 0;
        for (Medal m : list) {
            int level = medalLevel(u, m);
            acquired += level >= 2 ? 1 : 0;
            items.add(obj("medalId", m.medalId, "name", m.name, "iconUrl", medalIcon(m, level), "status", level));
        }
        return obj("acquiredCount", acquired, "totalCount", list.size(), "medals", items);
    }

    synchronized Object homeMedals(User u) {
        List<Object> items = new ArrayList<>();
        for (Medal m : medals.values()) {
            if (u.medals.containsKey(m.medalId)) {
                int level = medalLevel(u, m);
                items.add(obj("medalId", m.medalId, "name", m.name, "iconUrl", medalIcon(m, level), "status", level));
            }
        }
        return items;
    }

    synchronized Object medalInfo(User u, long medalId) {
        Medal m = medals.get((int) medalId);
        if (m == null) {
            throw new ApiError(BAD_PARAM, "勋章不存在");
        }
        int owners = 0;
        for (User x : users.values()) {
            owners += x.medals.containsKey(m.medalId) ? 1 : 0;
        }
        int level = medalLevel(u, m);
        Long at = u.medals.get(m.medalId);
        String date = at == null ? "" : DateTimeFormatter.ofPattern("yyyy-MM-dd")
                .format(java.time.Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()));
        return obj("conditionUnitId", m.unit == null ? 0 : m.unit.unitId,
                "conditionUnitName", m.unit == null ? "" : m.unit.unitName,
                "detailIconUrl", medalIcon(m, level), "unlockDate", date,
                "unlockRate", 100f * owners / users.size(), "status", level);
    }

    // ---- shares ----
    private void addShare(User u, String type, int bookId) {
        Share s = new Share();
        s.type = type;
        s.bookId = bookId;
        s.time = now();
        u.shares.add(s);
    }

    private boolean shareTaskClaimable(User u) {
        for (Task t : seed.tasks) {
            if ("share".equals(t.kind) && taskStatus(u, t) == 1) {
                return true;
            }
        }
        return false;
    }

    synchronized Object shareBook(User u, int bookId, String type) {
        requireBook(bookId);
        if (!"LISTEN_SHARE".equals(type) && !"REPEAT_SHARE".equals(type)) {
            throw new ApiError(BAD_PARAM, "分享类型不正确");
        }
        addShare(u, type, bookId);
        return obj("canReward", shareTaskClaimable(u));
    }

    synchronized Object share(User u, String type) {
        if (!"REPORT_SHARE".equals(type) && !"LISTEN_SHARE".equals(type) && !"REPEAT_SHARE".equals(type)) {
            throw new ApiError(BAD_PARAM, "分享类型不正确");
        }
        addShare(u, type, 0);
        return obj("canReward", shareTaskClaimable(u));
    }

    synchronized Object shareRepeat(User u, int bookId) {
        requireBook(bookId);
        addShare(u, "REPEAT_SHARE", bookId);
        return obj("canReward", shareTaskClaimable(u));
    }

    /** The unit's share reward is paid once, after the unit's medal is won. */
    synchronized Object shareUnit(User u, long unitId) {
        Unit unit = requireUnit(unitId);
        if (!u.medals.containsKey(unit.medal.medalId)) {
            throw new ApiError(NO_PERMISSION, "单元还未完成");
        }
        addShare(u, "UNIT_SHARE", 0);
        int reward = u.sharedUnits.add(unit.unitId) ? unit.shareGoldReward : 0;
        addGold(u, reward);
        return obj("shareGoldReward", reward);
    }

    // ---- tasks and check-in ----
    private String period(Task t) {
        return t.daily ? LocalDate.now().toString() : "once";
    }

    private boolean inPeriod(Task t, long time) {
        return !t.daily || day(time).equals(LocalDate.now());
    }

    private static LocalDate day(long time) {
        return java.time.Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 0 to do, 1 done and not claimed, 2 claimed (in this task's period: today, or ever). */
    private int taskStatus(User u, Task t) {
        if (period(t).equals(u.taskClaims.get(t.id))) {
            return 2;
        }
        int count = 0;
        if ("listen".equals(t.kind) || "repeat".equals(t.kind)) {
            for (Record r : u.records) {
                count += r.type == ("listen".equals(t.kind) ? 0 : 1) && inPeriod(t, r.time) ? 1 : 0;
            }
        } else if ("share".equals(t.kind)) {
            for (Share s : u.shares) {
                count += inPeriod(t, s.time) ? 1 : 0;
            }
        } else if ("unit".equals(t.kind)) {
            for (Medal m : medals.values()) {
                Long at = u.medals.get(m.medalId);
                count += m.unit != null && at != null && inPeriod(t, at) ? 1 : 0;
            }
        }
        return count > 0 ? 1 : 0;
    }

    synchronized Object tasks(User u) {
        List<Object> list = new ArrayList<>();
        for (Task t : seed.tasks) {
            list.add(obj("histId", t.id, "iconUrl", base + "files/task/" + t.id + ".png", "title", t.title,
                    "desc", t.desc, "rewardNum", t.rewardNum, "status", taskStatus(u, t), "redirectSlot", t.redirectSlot));
        }
        return list;
    }

    synchronized Object claimTask(User u, long taskId) {
        for (Task t : seed.tasks) {
            if (t.id == taskId) {
                int status = taskStatus(u, t);
                if (status == 0) {
                    throw new ApiError(TASK_NOT_DONE, "任务还未完成");
                }
                if (status == 2) {
                    throw new ApiError(TASK_CLAIMED, "奖励已经领取过了");
                }
                u.taskClaims.put(t.id, period(t));
                addGold(u, t.rewardNum);
                return obj("isAchieved", true);
            }
        }
        throw new ApiError(BAD_PARAM, "任务不存在");
    }

    /** Checks in once a day (a repeat call the same day only reports); the streak breaks on a missed day. */
    synchronized Object checkIn(User u) {
        LocalDate today = LocalDate.now();
        boolean firstLogin = u.lastCheckIn == null;
        int reward = 0;
        if (!today.equals(u.lastCheckIn)) {
            u.streak = u.lastCheckIn != null && u.lastCheckIn.plusDays(1).equals(today) ? u.streak + 1 : 1;
            u.lastCheckIn = today;
            u.checkInDays++;
            reward = seed.checkInRewards.get((u.streak - 1) % seed.checkInRewards.size());
            addGold(u, reward);
        } else {
            firstLogin = false;
        }
        Medal medal = specialMedals.get("firstLogin");
        if (firstLogin && medal != null) {
            award(u, medal);
        }
        int done = (u.streak - 1) % 7 + 1;
        List<Object> rewards = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rewards.add(obj("rewardNum", String.valueOf(seed.checkInRewards.get(i % seed.checkInRewards.size())),
                    "finished", i < done, "day", "第" + (i + 1) + "天"));
        }
        return obj("firstLoginMedalName", medal == null ? "" : medal.name,
                "firstLoginMedalUrl", medal == null ? "" : medalIcon(medal, 2), "firstLogin", firstLogin,
                "goldReward", reward, "loginDays", u.checkInDays, "consecutiveLoginDays", u.streak,
                "consecutiveRewards", rewards);
    }

    // ---- reading report ----
    synchronized Object report(User u, int num, String type) {
        if (!"week".equals(type) && !"month".equals(type)) {
            throw new ApiError(BAD_PARAM, "报告类型不正确");
        }
        if (num > 0) {
            throw new ApiError(BAD_PARAM, "不能查看未来的报告");
        }
        boolean week = "week".equals(type);
        LocalDate now = LocalDate.now();
        LocalDate current = week ? now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) : now.withDayOfMonth(1);
        LocalDate start = week ? current.plusWeeks(num) : current.plusMonths(num);
        LocalDate end = week ? start.plusWeeks(1) : start.plusMonths(1);
        LocalDate prevStart = week ? start.minusWeeks(1) : start.minusMonths(1);
        int[] cur = periodCounts(u, millis(start), millis(end));
        int[] prev = periodCounts(u, millis(prevStart), millis(start));
        return obj("newUnitNum", cur[0], "bookReadedNum", cur[1], "bookRepeatedNum", cur[2],
                "wordReadedNum", cur[3], "wordRepeatedNum", cur[4],
                "newUnitNumRose", cur[0] - prev[0], "bookReadedNumRose", cur[1] - prev[1],
                "bookRepeatedNumRose", cur[2] - prev[2], "wordReadedNumRose", cur[3] - prev[3],
                "wordRepeatedNumRose", cur[4] - prev[4],
                "hasNext", num < 0, "hasPre", millis(start) > u.createdAt,
                "queryStart", millis(start), "queryEnd", millis(end) - 1);
    }

    private static long millis(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** {new units, books listened, books read along, words listened, words read along} in [from, to). */
    private int[] periodCounts(User u, long from, long to) {
        int[] c = new int[5];
        Set<Integer> listened = new HashSet<>();
        Set<Integer> repeated = new HashSet<>();
        for (Record r : u.records) {
            if (r.time >= from && r.time < to) {
                (r.type == 0 ? listened : repeated).add(r.bookId);
            }
        }
        for (Medal m : medals.values()) {
            Long at = u.medals.get(m.medalId);
            c[0] += m.unit != null && at != null && at >= from && at < to ? 1 : 0;
        }
        c[1] = listened.size();
        c[2] = repeated.size();
        for (int id : listened) {
            c[3] += books.get(id).words;
        }
        for (int id : repeated) {
            c[4] += books.get(id).words;
        }
        return c;
    }

    // ---- FM ----
    private List<Fm> fmList(User u, boolean mine) {
        if (!mine) {
            return seed.fm;
        }
        List<Fm> list = new ArrayList<>();
        for (int id : u.collectedFm) {
            list.add(fm(id));
        }
        return list;
    }

    private Map<String, Object> fmItem(User u, Fm f) {
        return obj("id", f.id, "fmName", f.fmName, "fmUrl", fmUrl(f), "fmCoverUrl", base + "files/fm/" + f.id + ".png",
                "uploadUserName", f.uploadUserName, "fmLength", String.format("%02d:%02d", f.seconds / 60, f.seconds % 60),
                "fmStatus", u.collectedFm.contains(f.id) ? 1 : 0);
    }

    /** One track per page, pages 1..n, wrapping at both ends. */
    synchronized Object fmByPage(User u, int page, boolean isFirst, boolean mine) {
        List<Fm> list = fmList(u, mine);
        if (list.isEmpty()) {
            throw new ApiError(BAD_PARAM, "暂无FM");
        }
        int n = list.size();
        int p = isFirst ? 1 : Math.floorMod(page - 1, n) + 1;
        Map<String, Object> item = fmItem(u, list.get(p - 1));
        item.put("currentPage", p);
        item.put("frontPage", p == 1 ? n : p - 1);
        item.put("nextPage", p == n ? 1 : p + 1);
        return item;
    }

    synchronized Object fmById(User u, int fmId, boolean mine) {
        Fm f = fm(fmId);
        if (f == null) {
            throw new ApiError(BAD_PARAM, "FM不存在");
        }
        boolean inMine = mine && u.collectedFm.contains(fmId);
        return fmByPage(u, fmList(u, inMine).indexOf(f) + 1, false, inMine);
    }

    synchronized Object updateFm(User u, int fmId, int operate) {
        if (fm(fmId) == null) {
            throw new ApiError(BAD_PARAM, "FM不存在");
        }
        if (operate == 1) {
            u.collectedFm.add(fmId);
        } else if (operate == 2) {
            u.collectedFm.remove(fmId);
        } else {
            throw new ApiError(BAD_PARAM, "操作不正确");
        }
        return obj("fmStatus", u.collectedFm.contains(fmId) ? 1 : 0);
    }

    synchronized Object myFm(User u) {
        List<Object> list = new ArrayList<>();
        for (Fm f : fmList(u, true)) {
            list.add(fmItem(u, f));
        }
        return list;
    }

    // ---- config and uploads ----
    synchronized Object configList(String parentGuid) {
        List<Object> list = new ArrayList<>();
        if (parentGuid == null || "pictureConfig".equals(parentGuid)) {
            for (Config c : seed.config) {
                String value = c.configValue.isJsonPrimitive() ? c.configValue.getAsString() : c.configValue.toString();
                list.add(obj("configKey", c.configKey, "configValue", value.replace("{base}", base)));
            }
        }
        return obj("configInfoList", list);
    }

    synchronized Object aliyunToken(User u, int fileType) {
        String key;
        if (fileType == 1) {
            key = "portrait/" + u.userId + "/" + UUID.randomUUID() + ".jpg";
        } else if (fileType == 2) {
            key = "works/" + u.userId + "/" + UUID.randomUUID() + ".zip";
        } else {
            throw new ApiError(BAD_PARAM, "文件类型不正确");
        }
        // The key id, key secret and security token are made up here, not temporary credentials
        // from Aliyun STS, which the real OSS service checks on every request; these pass only
        // because uploads go to this server's in-memory objects map.
        return obj("accessKeyId", "STS.standin" + u.userId, "accessKeySecret", UUID.randomUUID().toString(),
                "securityToken", UUID.randomUUID().toString(), "endpoint", "http://" + OSS_HOST,
                "bucketName", BUCKET, "savePath", key);
    }

    /**
     * The time, read from the same clock as LocalDate.now() (under Robolectric a call to
     * System.currentTimeMillis() in loaded code answers the test's fake clock instead).
     */
    static long now() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** An insertion-ordered JSON object from key/value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
