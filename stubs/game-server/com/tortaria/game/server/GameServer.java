/*
 * Stand-in for the game's server (the HTTP API under R.string.server_url) and for the two WeChat
 * OAuth web calls (under R.string.wechat_api_url). Written from the app's callers (Global's requests
 * and the replies its callers read); the real server is not rebuilt. Compiled with the tests only.
 */
package com.tortaria.game.server;

import static com.tortaria.game.server.Seed.arr;
import static com.tortaria.game.server.Seed.obj;
import static com.tortaria.game.server.Seed.put;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tortaria.game.server.Seed.Checkpoint;
import com.tortaria.game.server.Seed.Country;
import com.tortaria.game.server.Seed.Ethnic;
import com.tortaria.game.server.Seed.Island;
import com.tortaria.game.server.Seed.Mission;
import com.tortaria.game.server.Seed.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in game server: plain HTTP on 127.0.0.1:{@value #PORT} (paths /api/&lt;purpose&gt; and
 * /wechat/sns/..., and /files/video/... for the videos it hands out, from stubs/game-server/files),
 * state in memory, every request served under one lock.
 *
 * <h2>API for tests</h2>
 * <ul>
 * <li>{@code GameServer.start()} binds the port with a fresh seeded state and returns the
 *     instance; a server still running in this JVM (even from another class loader) is stopped
 *     first; a port held by another process fails with IllegalStateException. {@code stop()}
 *     releases the port (idempotent).</li>
 * <li>{@code setWechatOrderPaid(boolean)}: check_wechat_order answers "Order not paid" until this
 *     is set to true.</li>
 * <li>{@code delayNextReply(path, millis)}: the next request to path is served at once and its
 *     reply sent millis later.</li>
 * <li>{@code player(sn)}: a JSON view of a player's state, or null: sn, uid, name, avatar,
 *     diamond, HP, max_hp, id_token, facebook_uid, wechat_uid, alert, bag (card_sn list), friends,
 *     requests_sent, requests_received, hp_sent_to, gifts (uncollected gift sns), login_bonus,
 *     passed and enabled (progress keys "i"+island, "e"+ethnic, "c"+checkpoint, "l"+level sn),
 *     missions (sn → status), read_announcements.</li>
 * <li>{@code playerByUid(uid)}, {@code playerBySocialId(id)}: a player's sn, or null.</li>
 * <li>{@code setHp, setDiamond, setAlert, setLoginBonus(sn, days...)} change a player;
 *     {@code advanceTime(seconds)} moves the server clock (HP recovery); {@code expireTokens()}
 *     makes every access token "INVALID".</li>
 * <li>{@code requests()}: every request so far, [{path, params: {name: [values]}}];
 *     {@code requestCount(path)}; {@code trackLogs()}: the track_log entries.</li>
 * <li>{@code stage(sn)}: a level (or boss checkpoint) as get_checkpoint_info returns it, {body,
 *     question}. {@code GameServer.answerPlan(question)}: the keys that answer a checkpoint
 *     question. {@code GameServer.assetPaths()}: every asset path the data can lead the app to
 *     open (all exist in src/main/assets).</li>
 * </ul>
 *
 * <h2>Seeded players</h2>
 * {@link #PLAYER_SN} "1001" (uid 880001, id token {@link #PLAYER_ID_TOKEN}) is the registered
 * player tests put into local storage: "Tester", avatar card 1, bag cards 1,2,3,4,5,7, 100
 * diamonds, 90/100 HP, nothing bound, no login bonus pending (setLoginBonus adds some).
 * Friends: Alice 1002 (uid 880002, origin "facebook", can be sent HP) and Bob 1003 (uid 880003,
 * already sent HP today: enabled 0). Carol 1004 (uid 880004) asked the player to be friends; the
 * player asked Dave 1005 (uid 880005); Erin 1006 (uid 880006) is a stranger to add by uid. HP
 * gifts for the player: sn "1" from Alice, sn "2" from Bob. Alice is bound to Facebook id
 * "fb_alice" and WeChat uid "wx_alice" (WeChat code "alice"; a code c gives openid/unionid
 * "wx_"+c). A new account (add_player) gets 50 diamonds, 100 HP, its avatar card, login day 1
 * to claim, and the same world progress as the seeded player.
 *
 * <h2>Seeded world</h2>
 * Countries 1, 2, 3, all enabled. Level n (0..3) of checkpoint C has sn C+(n+1), 3 questions,
 * time 30/20/15/0 s (level 3: no timer), alphabet_mode ""/lowercase/capital/"", and gives
 * 5+5n diamonds a pass (card "6" on the first pass of level 1). A boss stage is a checkpoint of
 * its own (level_sn "" or ignored): 4 questions, 20 s, capital letters, body.host = card 5..10,
 * 20 diamonds a pass, card "9" on the first. Levels: P passed, E enabled, S enabled and
 * skippable, L locked.
 * <pre>
 * country 1
 *   island 11 (enabled)
 *     ethnic 111  enabled, hint video FILES_URL + video/hint_1.mp4
 *       checkpoint 1111 enabled  levels P E S L  jump pass 5 / fail 5
 *                       11112 = score stage whose pass returns FILES_URL + video/transfer_1.mp4
 *       checkpoint 1112 enabled  levels E E E E  jump 4 / 5; 11123 = score stage, no video
 *       checkpoint 1113 locked   levels E L L L  jump 5 / 5
 *     ethnic 112  enabled, passed, no hint video, HalfHP event (5400 s; its stages cost half HP)
 *       checkpoint 1121 enabled, passed  levels P P P P  jump 3 / 4
 *       checkpoint 1122 enabled          levels E L L L  jump 2 / 3
 *     ethnic 113  enabled, body.is_boss 1: its 3 checkpoints are the boss list, jump 4 / 4
 *       1131 enabled, passed (host 5); 1132 enabled (host 6); 1133 locked (host 7)
 *   island 12 (enabled, is_castle 1): its 3 ethnics are the boss list, one boss checkpoint
 *     each, jump 3 / 3: ethnic 121 enabled, passed → 1211 (host 8); 122 enabled → 1221
 *     (host 9); 123 locked → 1231 (host 10)
 *   island 13 (locked): ethnic 131 → checkpoint 1311 levels E L L L
 * country 2: island 21 (enabled): ethnic 211 → checkpoint 2111 levels E E L L, jump 2 / 5
 *            island 22 (locked):  ethnic 221 → checkpoint 2211 levels E L L L
 * country 3: island 31 (enabled): ethnic 311 → checkpoint 3111 levels E E L L, jump 1 / 5
 * </pre>
 * A pass (or a skip) marks the stage passed and enables the next level; once all levels (or the
 * boss) of a checkpoint are passed, the checkpoint is passed and the next one enabled, and so on
 * up to ethnic groups and islands. Locked entries can still be played (free-enter debug mode).
 *
 * <h2>Questions</h2>
 * {text, word, kk[], keyboard[] (at most 18 keys, fixed order), sound, answer, options[]}. A kk
 * column is a split line (kk "-", kk_img "", tone_img files/kk/split.png), a kk-only column
 * (tone_img "") or a kk-and-tone column (kk_img and tone_img both set). Its kk block takes, in
 * order, the keys whose values are the elements of kk_element_code_array[0] when
 * kk_is_combination is 1 and answer_mode "combine"; otherwise the one non-tone key whose value
 * equals kk. Its tone block takes the "tone" key whose value equals tone. Blocks with
 * kk_answered / tone_answered 1 are given. {@link #answerPlan} lists these keys.
 *
 * <h2>Costs and amounts</h2>
 * Stage start {@value #STAGE_HP_COST} HP, candle tip {@value #TIP_HP_COST} HP (both "HP is not
 * enough" when short), HP refill to max {@value #RESTORE_HP_COST} diamonds, level skip
 * {@value #SKIP_COST} diamonds, card draw {@value #DRAW_COST} diamonds (cards 1, 2, ... 10, 1 in
 * turn), all "Diamond is not enough" when short; a gift gives {@value #GIFT_HP} HP (may pass
 * max); +1 HP every {@value #HP_RECOVER_SECONDS} s below max; a mission pass
 * {@value #MISSION_DIAMOND} diamonds. Login bonus of day d: {@link #BONUS_DIAMOND}[d-1] diamonds
 * and {@link #BONUS_CARDS}[d-1] card ({@link #BONUS_CARD}[d-1]), to match the app's
 * R.array.bonus_diamond / bonus_cards.
 */
public final class GameServer {
    public static final int PORT = 38761;
    public static final String API_URL = "http://127.0.0.1:" + PORT + "/api/";
    public static final String WECHAT_URL = "http://127.0.0.1:" + PORT + "/wechat/";
    /** Where the server serves the videos it hands out (stubs/game-server/files). */
    public static final String FILES_URL = "http://127.0.0.1:" + PORT + "/files/";

    public static final String PLAYER_SN = "1001";
    public static final String PLAYER_UID = "880001";
    public static final String PLAYER_ID_TOKEN = "id-token-1001";
    public static final String PLAYER_NAME = "Tester";
    public static final String FRIEND_SN = "1002";
    public static final String FRIEND_UID = "880002";
    public static final String FRIEND_NAME = "Alice";
    public static final String FRIEND2_SN = "1003";
    public static final String FRIEND2_NAME = "Bob";
    public static final String REQUEST_FROM_SN = "1004";
    public static final String REQUEST_FROM_NAME = "Carol";
    public static final String REQUEST_TO_SN = "1005";
    public static final String REQUEST_TO_NAME = "Dave";
    public static final String STRANGER_SN = "1006";
    public static final String STRANGER_UID = "880006";
    public static final String STRANGER_NAME = "Erin";
    public static final String GIFT_FROM_FRIEND = "1";
    public static final String GIFT_FROM_FRIEND2 = "2";
    public static final String FACEBOOK_UID_BOUND = "fb_alice";
    public static final String WECHAT_CODE_BOUND = "alice";
    public static final String WECHAT_UID_BOUND = "wx_alice";

    public static final String ETHNIC_HINT_VIDEO = "111";
    public static final String CHECKPOINT_FIRST = "1111";
    public static final String LEVEL_ABILITY = "11111";
    public static final String LEVEL_SCORE_VIDEO = "11112";
    public static final String LEVEL_SKIP = "11113";
    public static final String LEVEL_NO_TIMER = "11124";
    public static final String LEVEL_SCORE = "11123";
    public static final String ETHNIC_BOSS = "113";
    public static final String ISLAND_CASTLE = "12";

    public static final int STAGE_HP_COST = 10;
    public static final int TIP_HP_COST = 20;
    public static final int RESTORE_HP_COST = 10;
    public static final int SKIP_COST = 10;
    public static final int DRAW_COST = 5;
    public static final int GIFT_HP = 10;
    public static final int MAX_HP = 100;
    public static final int HP_RECOVER_SECONDS = 300;
    public static final int MISSION_DIAMOND = 5;
    public static final int DAILY_HP_GIFTS = 3;
    public static final int[] BONUS_DIAMOND = {10, 20, 30};
    public static final int[] BONUS_CARDS = {1, 0, 1};
    public static final String[] BONUS_CARD = {"6", "", "10"};

    /** Requests that need no access_token. */
    private static final Set<String> NO_TOKEN = new HashSet<>(Arrays.asList(
            "get_player_access_token", "check_player", "add_player", "get_initial_cards", "track_log"));

    /**
     * The running server's stop action, kept in the system properties (a JVM-wide table of
     * java.lang objects) so that a server started from another class loader, such as another
     * Robolectric sandbox, is stopped too.
     */
    private static final String RUNNING_KEY = "com.tortaria.game.server.GameServer.stop";

    private final Seed.World world = Seed.world();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Friend requests as "from>to". */
    private final Set<String> friendRequests = new LinkedHashSet<>();
    private final Map<String, Gift> gifts = new LinkedHashMap<>();
    /** Best result per stage key and player: {score, star}. */
    private final Map<String, Map<String, int[]>> results = new LinkedHashMap<>();
    private final Set<String> googleOrders = new HashSet<>();
    private final Map<String, String[]> wechatOrders = new LinkedHashMap<>();
    private final JSONArray requests = new JSONArray();
    private final JSONArray trackLogs = new JSONArray();
    private boolean wechatOrderPaid;
    private String delayedPath;
    private long delayMillis;
    private long clockOffset;
    private int nextPlayer = 2001;
    private int nextGift = 3;
    private int nextToken = 1;
    private int nextDraw;
    private int nextOrder = 1;
    private HttpServer http;
    private ExecutorService executor;

    private static final class Player {
        String sn;
        String uid;
        String idToken;
        String name;
        String avatar;
        int diamond;
        int hp;
        int maxHp = MAX_HP;
        /** Server time the running HP countdown started, 0 when HP is full. */
        long recoverStart;
        String facebookUid = "";
        String facebookName = "";
        String wechatUid = "";
        String wechatName = "";
        String alert = "";
        final List<String> bag = new ArrayList<>();
        final List<Integer> loginBonus = new ArrayList<>();
        int loginDays;
        boolean loggedInToday;
        final Set<String> enabled = new HashSet<>();
        final Set<String> passed = new HashSet<>();
        final Map<String, String> missions = new LinkedHashMap<>();
        final Set<String> readAnnouncements = new HashSet<>();
        /** Friend sn → origin ("facebook" or ""). */
        final Map<String, String> friends = new LinkedHashMap<>();
        final Set<String> hpSentTo = new LinkedHashSet<>();
    }

    private static final class Gift {
        String sn;
        String from;
        String to;
    }

    private GameServer() {
        seed();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts a server with fresh seeded state on 127.0.0.1:38761, stopping one still running. */
    public static synchronized GameServer start() {
        Object previous = System.getProperties().get(RUNNING_KEY);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        GameServer server = new GameServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        } catch (BindException e) {
            throw new IllegalStateException("Port " + PORT + " is taken (another game server, "
                    + "perhaps in another JVM?)", e);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the game server", e);
        }
        server.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/api/", server::handleApi);
        server.http.createContext("/wechat/", server::handleWechat);
        server.http.createContext("/files/", GameServer::handleFile);
        server.http.createContext("/", ex -> send(ex, 404, error("NOT FOUND", "No such path")));
        server.http.start();
        System.getProperties().put(RUNNING_KEY, server.stopAction);
        return server;
    }

    private final Runnable stopAction = this::stop;

    /** Stops the server and releases the port. */
    public void stop() {
        synchronized (GameServer.class) {
            if (http != null) {
                http.stop(0);
                executor.shutdownNow();
                http = null;
            }
            System.getProperties().remove(RUNNING_KEY, stopAction);
        }
    }

    // ---------------------------------------------------------------- test hooks

    public synchronized void setWechatOrderPaid(boolean paid) {
        wechatOrderPaid = paid;
    }

    /** The next request to path is served at once, but its reply is held back for millis. */
    public synchronized void delayNextReply(String path, long millis) {
        delayedPath = path;
        delayMillis = millis;
    }

    /** A JSON view of a player's state, or null. */
    public synchronized JSONObject player(String sn) {
        Player p = players.get(sn);
        if (p == null) {
            return null;
        }
        refreshHp(p);
        JSONObject missions = new JSONObject();
        for (Map.Entry<String, String> m : p.missions.entrySet()) {
            put(missions, m.getKey(), m.getValue());
        }
        List<String> sent = new ArrayList<>();
        List<String> received = new ArrayList<>();
        for (String r : friendRequests) {
            String[] ft = r.split(">");
            if (ft[0].equals(sn)) {
                sent.add(ft[1]);
            }
            if (ft[1].equals(sn)) {
                received.add(ft[0]);
            }
        }
        List<String> giftSns = new ArrayList<>();
        for (Gift g : gifts.values()) {
            if (g.to.equals(sn)) {
                giftSns.add(g.sn);
            }
        }
        return obj("sn", p.sn, "uid", p.uid, "name", p.name, "avatar", p.avatar,
                "diamond", p.diamond, "HP", p.hp, "max_hp", p.maxHp, "id_token", p.idToken,
                "facebook_uid", p.facebookUid, "wechat_uid", p.wechatUid, "alert", p.alert,
                "bag", arr(p.bag), "friends", arr(p.friends.keySet()), "requests_sent", arr(sent),
                "requests_received", arr(received), "hp_sent_to", arr(p.hpSentTo),
                "gifts", arr(giftSns), "login_bonus", arr(p.loginBonus),
                "passed", arr(new TreeSet<>(p.passed)), "enabled", arr(new TreeSet<>(p.enabled)),
                "missions", missions,
                "read_announcements", arr(p.readAnnouncements));
    }

    public synchronized String playerByUid(String uid) {
        Player p = byUid(uid);
        return p == null ? null : p.sn;
    }

    public synchronized String playerBySocialId(String socialId) {
        for (Player p : players.values()) {
            if (socialId.equals(p.facebookUid) || socialId.equals(p.wechatUid)) {
                return p.sn;
            }
        }
        return null;
    }

    public synchronized void setHp(String sn, int hp) {
        Player p = players.get(sn);
        p.hp = hp;
        p.recoverStart = hp < p.maxHp ? now() : 0;
    }

    public synchronized void setDiamond(String sn, int diamond) {
        players.get(sn).diamond = diamond;
    }

    /** The one-shot message get_player_info hands out next (then clears). */
    public synchronized void setAlert(String sn, String alert) {
        players.get(sn).alert = alert;
    }

    /** The login-bonus days add_player_login reports as still to claim. */
    public synchronized void setLoginBonus(String sn, int... days) {
        Player p = players.get(sn);
        p.loginBonus.clear();
        for (int d : days) {
            p.loginBonus.add(d);
        }
    }

    /** Forgets every access token: the next request with one gets "INVALID". */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public synchronized void advanceTime(long seconds) {
        clockOffset += seconds * 1000;
    }

    /** Every request so far, oldest first: {path, params: {name: [values]}}. */
    public synchronized JSONArray requests() {
        return Seed.copy(obj("r", requests)).optJSONArray("r");
    }

    public synchronized int requestCount(String path) {
        int n = 0;
        for (int i = 0; i < requests.length(); i++) {
            if (requests.optJSONObject(i).optString("path").equals(path)) {
                n++;
            }
        }
        return n;
    }

    public synchronized JSONArray trackLogs() {
        return Seed.copy(obj("r", trackLogs)).optJSONArray("r");
    }

    public static Set<String> assetPaths() {
        return Seed.assetPaths();
    }

    /** Keys answering a checkpoint question: [{column, tone (boolean), value}] in column order. */
    public static JSONArray answerPlan(JSONObject question) {
        return Seed.answerPlan(question);
    }

    /** A stage as get_checkpoint_info returns it (without HP): {body, question}; null if none. */
    public synchronized JSONObject stage(String sn) {
        Stage s = world.levelBySn.get(sn);
        if (s == null && world.checkpointBySn.containsKey(sn)) {
            s = world.checkpointBySn.get(sn).boss;
        }
        return s == null ? null : Seed.copy(obj("body", Seed.stageBody(s), "question", s.questions));
    }

    // ---------------------------------------------------------------- seed state

    private void seed() {
        Player me = addPlayer(PLAYER_SN, PLAYER_UID, PLAYER_ID_TOKEN, PLAYER_NAME, "1", 100);
        me.hp = 90;
        me.recoverStart = now();
        me.bag.addAll(Arrays.asList("2", "3", "4", "5", "7"));
        me.loginDays = 3;
        me.loggedInToday = true;
        Player alice = addPlayer(FRIEND_SN, FRIEND_UID, "id-token-1002", FRIEND_NAME, "2", 300);
        alice.facebookUid = FACEBOOK_UID_BOUND;
        alice.facebookName = "Alice FB";
        alice.wechatUid = WECHAT_UID_BOUND;
        alice.wechatName = "Alice WX";
        Player bob = addPlayer(FRIEND2_SN, "880003", "id-token-1003", FRIEND2_NAME, "3", 20);
        addPlayer(REQUEST_FROM_SN, "880004", "id-token-1004", REQUEST_FROM_NAME, "4", 20);
        addPlayer(REQUEST_TO_SN, "880005", "id-token-1005", REQUEST_TO_NAME, "5", 20);
        addPlayer(STRANGER_SN, STRANGER_UID, "id-token-1006", STRANGER_NAME, "6", 20);
        befriend(me, alice, "facebook");
        befriend(me, bob, "");
        me.hpSentTo.add(FRIEND2_SN);
        friendRequests.add(REQUEST_FROM_SN + ">" + PLAYER_SN);
        friendRequests.add(PLAYER_SN + ">" + REQUEST_TO_SN);
        addGift(GIFT_FROM_FRIEND, FRIEND_SN, PLAYER_SN);
        addGift(GIFT_FROM_FRIEND2, FRIEND2_SN, PLAYER_SN);
        // Friends' results on every stage, so that the friend-score list is never empty.
        int i = 0;
        for (Stage s : world.stages) {
            record(s.key(), FRIEND_SN, 60 + (i * 7) % 40, 2 + i % 2);
            record(s.key(), FRIEND2_SN, 30 + (i * 11) % 50, 1 + i % 3);
            i++;
        }
    }

    private Player addPlayer(String sn, String uid, String idToken, String name, String avatar, int diamond) {
        Player p = new Player();
        p.sn = sn;
        p.uid = uid;
        p.idToken = idToken;
        p.name = name;
        p.avatar = avatar;
        p.diamond = diamond;
        p.hp = MAX_HP;
        p.bag.add(avatar);
        for (Country c : world.countries) {
            for (Island i : c.islands) {
                flag(p, "i" + i.sn, i.enabled, false);
                for (Ethnic e : i.ethnics) {
                    flag(p, "e" + e.sn, e.enabled, e.passed);
                    for (Checkpoint cp : e.checkpoints) {
                        flag(p, "c" + cp.sn, cp.enabled, cp.passed);
                        for (Stage s : cp.levels) {
                            flag(p, "l" + s.sn, s.enabled, s.passed);
                        }
                    }
                }
            }
        }
        for (Mission m : Seed.MISSIONS) {
            p.missions.put(m.sn, m.status);
        }
        for (String[] a : Seed.ANNOUNCEMENTS) {
            if (a[4].equals("1")) {
                p.readAnnouncements.add(a[0]);
            }
        }
        players.put(sn, p);
        return p;
    }

    private static void flag(Player p, String key, boolean enabled, boolean passed) {
        if (enabled) {
            p.enabled.add(key);
        }
        if (passed) {
            p.passed.add(key);
        }
    }

    private static void befriend(Player a, Player b, String origin) {
        a.friends.put(b.sn, origin);
        b.friends.put(a.sn, origin);
    }

    private void addGift(String sn, String from, String to) {
        Gift g = new Gift();
        g.sn = sn;
        g.from = from;
        g.to = to;
        gifts.put(sn, g);
    }

    private void record(String key, String playerSn, int score, int star) {
        Map<String, int[]> byPlayer = results.computeIfAbsent(key, k -> new LinkedHashMap<>());
        int[] old = byPlayer.get(playerSn);
        if (old == null || score > old[0]) {
            byPlayer.put(playerSn, new int[] {score, star});
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        JSONObject reply;
        long hold = 0;
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, List<String>> params = params(ex);
            synchronized (this) {
                log(path, params);
                reply = api(path, new Req(params));
                if (path.equals(delayedPath)) {
                    hold = delayMillis;
                    delayedPath = null;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error("SERVER ERROR", String.valueOf(e));
        }
        try {
            Thread.sleep(hold);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(ex, 200, reply);
    }

    private void log(String path, Map<String, List<String>> params) {
        JSONObject logged = new JSONObject();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            put(logged, e.getKey(), arr(e.getValue()));
        }
        requests.put(obj("path", path, "params", logged));
    }

    /** The two WeChat OAuth calls; replies follow WeChat's shapes ({errcode, errmsg} on error). */
    private void handleWechat(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/wechat/".length());
        Req r = new Req(params(ex));
        JSONObject reply;
        synchronized (this) {
            log("wechat/" + path, r.params);
            if (path.equals("sns/oauth2/access_token")) {
                String code = r.get("code");
                reply = code.isEmpty() ? obj("errcode", 40029, "errmsg", "invalid code")
                        : obj("access_token", "wxat_" + code, "expires_in", 7200,
                        "refresh_token", "wxrt_" + code, "openid", "wx_" + code,
                        "scope", "snsapi_userinfo", "unionid", "wx_" + code);
            } else if (path.equals("sns/userinfo")) {
                String openid = r.get("openid");
                if (openid.isEmpty() || r.get("access_token").isEmpty()) {
                    reply = obj("errcode", 41009, "errmsg", "missing access_token or openid");
                } else {
                    String nickname = "WeChat " + openid.replaceFirst("^wx_", "");
                    for (Player p : players.values()) {
                        if (openid.equals(p.wechatUid)) {
                            nickname = p.wechatName;
                        }
                    }
                    reply = obj("openid", openid, "unionid", openid, "nickname", nickname,
                            "headimgurl", "");
                }
            } else {
                reply = obj("errcode", 40001, "errmsg", "unknown path " + path);
            }
        }
        send(ex, 200, reply);
    }

    /** A file under stubs/game-server/files (on the test class path) with a video content type. */
    private static void handleFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        InputStream in = GameServer.class.getResourceAsStream(path);
        if (in == null) {
            send(ex, 404, error("NOT FOUND", "No such file"));
            return;
        }
        try (InputStream file = in) {
            send(ex, 200, "video/mp4", file.readAllBytes());
        }
    }

    /** Form parameters of the query string and an x-www-form-urlencoded body; repeats kept. */
    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject reply) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Req {
        final Map<String, List<String>> params;
        Player me;

        Req(Map<String, List<String>> params) {
            this.params = params;
        }

        String get(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0).trim();
        }

        List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? new ArrayList<>() : v;
        }
    }

    private static JSONObject ok(Object... kv) {
        JSONObject o = obj(kv);
        put(o, "status", "success");
        return o;
    }

    private static JSONObject error(String code, String message) {
        return obj("status", "error", "code", code, "message", message);
    }

    /** An error whose code is also its message (the codes callers compare are readable texts). */
    private static JSONObject error(String code) {
        return error(code, code);
    }

    // ---------------------------------------------------------------- dispatch

    private JSONObject api(String path, Req r) {
        if (!NO_TOKEN.contains(path)) {
            r.me = players.get(tokens.get(r.get("access_token")));
            if (r.me == null) {
                return error("INVALID", "Invalid or missing access token");
            }
            refreshHp(r.me);
        }
        switch (path) {
            case "get_player_access_token": return getAccessToken(r);
            case "check_player": return checkPlayer(r);
            case "add_player": return addPlayer(r);
            case "get_initial_cards": return ok("info", cards(Seed.STARTER_CARDS));
            case "track_log":
                trackLogs.put(obj("player_sn", r.get("player_sn"), "type", r.get("type"),
                        "info", r.get("info")));
                return ok();
            case "get_player_info": return ok("info", info(r.me));
            case "add_player_login": return addPlayerLogin(r.me);
            case "get_login_bonus": return getLoginBonus(r);
            case "bind_facebook_account": return bind(r, "facebook");
            case "bind_wechat_account": return bind(r, "wechat");
            case "get_badge_info": return badges(r.me);
            case "get_country_list": return countries();
            case "get_island_list": return islands(r);
            case "get_ethnic_list": return ethnics(r);
            case "get_checkpoint_list": return checkpoints(r);
            case "get_checkpoint_level_list": return levels(r);
            case "skip_checkpoint_level": return skipLevel(r);
            case "get_checkpoint_info": return checkpointInfo(r);
            case "get_checkpoint_tip": return checkpointTip(r);
            case "restore_player_hp": return restoreHp(r.me);
            case "send_checkpoint_result": return checkpointResult(r);
            case "get_checkpoint_pass_list": return passList(r);
            case "get_mission_list": return missions(r.me);
            case "get_mission_info": return missionInfo(r);
            case "send_mission_result": return missionResult(r);
            case "get_friend_list": return friends(r.me);
            case "get_friend_hp_list": return friendHpList(r.me);
            case "get_send_friend_request_list": return requestList(r.me, true);
            case "get_accept_friend_request_list": return requestList(r.me, false);
            case "get_accept_friend_request_badge": return ok("info", String.valueOf(received(r.me).size()));
            case "give_player_hp": return giveHp(r);
            case "get_player_hp": return collectGift(r);
            case "accept_friend_request": return answerRequest(r, true);
            case "skip_friend_request": return answerRequest(r, false);
            case "delete_friend_request": return deleteRequest(r);
            case "delete_friend": return deleteFriend(r);
            case "send_friend_request": return sendRequest(r);
            case "get_announcement_list": return announcements(r.me);
            case "get_announcement_info": return announcement(r);
            case "get_store_diamond_list": return ok("info", arr(Seed.STORE));
            case "draw_card": return drawCard(r.me);
            case "update_player_name": return rename(r);
            case "update_player_avatar": return changeAvatar(r);
            case "get_bag_list": return ok("info", cards(r.me.bag));
            case "delete_player": return deletePlayer(r.me);
            case "buy_diamond": return buyDiamond(r);
            case "create_wechat_order": return createWechatOrder(r);
            case "check_wechat_order": return checkWechatOrder(r);
            default: return error("NOT FOUND", "Unknown API: " + path);
        }
    }

    // ---------------------------------------------------------------- account

    private String newAccessToken(Player p) {
        String token = "at-" + (nextToken++) + "-" + UUID.randomUUID().toString().substring(0, 8);
        tokens.put(token, p.sn);
        return token;
    }

    private JSONObject getAccessToken(Req r) {
        Player p = players.get(r.get("player_sn"));
        if (p == null || !p.idToken.equals(r.get("id_token"))) {
            return error("INVALID", "Unknown player or id token");
        }
        return ok("access_token", newAccessToken(p));
    }

    private JSONObject checkPlayer(Req r) {
        String id = r.get("social_id");
        String type = r.get("type");
        for (Player p : players.values()) {
            String bound = type.equals("wechat") ? p.wechatUid : p.facebookUid;
            if (!id.isEmpty() && id.equals(bound)) {
                return ok("player_sn", p.sn, "id_token", p.idToken, "access_token", newAccessToken(p));
            }
        }
        return error("EMPTY PLAYER", "No account is bound to this " + type + " id");
    }

    private JSONObject addPlayer(Req r) {
        String name = r.get("name");
        String avatar = r.get("avatar");
        if (name.isEmpty()) {
            return error("EMPTY NAME");
        }
        if (!Seed.isCard(avatar)) {
            return error("ERROR Avatar", "Unknown avatar card " + avatar);
        }
        if (!r.get("facebook_uid").isEmpty() && playerBySocialId(r.get("facebook_uid")) != null) {
            return error("Facebook already bound");
        }
        if (!r.get("wechat_uid").isEmpty() && playerBySocialId(r.get("wechat_uid")) != null) {
            return error("WeChat already bound");
        }
        String sn = String.valueOf(nextPlayer++);
        String idToken = "id-token-" + sn + "-" + UUID.randomUUID().toString().substring(0, 8);
        Player p = addPlayer(sn, "88" + sn, idToken, name, avatar, 50);
        p.facebookUid = r.get("facebook_uid");
        p.facebookName = r.get("facebook_name");
        p.wechatUid = r.get("wechat_uid");
        p.wechatName = r.get("wechat_name");
        p.loginDays = 1;
        p.loggedInToday = true;
        p.loginBonus.add(1);
        return ok("player_sn", sn, "id_token", p.idToken, "access_token", newAccessToken(p), "info", info(p));
    }

    private JSONObject info(Player p) {
        refreshHp(p);
        String alert = p.alert;
        p.alert = "";
        return obj("sn", p.sn, "uid", p.uid, "name", p.name, "avatar", Integer.parseInt(p.avatar),
                "pic", Seed.head(p.avatar, false), "pic_pressed", Seed.head(p.avatar, true),
                "diamond", p.diamond, "HP", p.hp, "max_hp", p.maxHp,
                "hp_recover_second", recoverSeconds(p), "schedule", schedule(p),
                "facebook_bound", p.facebookUid.isEmpty() ? 0 : 1,
                "wechat_bound", p.wechatUid.isEmpty() ? 0 : 1, "alert", alert);
    }

    /** Passed levels over all levels, e.g. "3/36". */
    private String schedule(Player p) {
        int passed = 0;
        for (String key : world.levelBySn.keySet()) {
            if (p.passed.contains("l" + key)) {
                passed++;
            }
        }
        return passed + "/" + world.levelBySn.size();
    }

    private JSONObject addPlayerLogin(Player p) {
        if (!p.loggedInToday) {
            p.loggedInToday = true;
            p.loginDays++;
            if (p.loginDays <= 3 && !p.loginBonus.contains(p.loginDays)) {
                p.loginBonus.add(p.loginDays);
            }
        }
        return ok("login_bonus", arr(p.loginBonus), "login_days", p.loginDays);
    }

    private JSONObject getLoginBonus(Req r) {
        int day;
        try {
            day = Integer.parseInt(r.get("bonus_type"));
        } catch (NumberFormatException e) {
            day = 0;
        }
        Player p = r.me;
        if (!p.loginBonus.contains(day)) {
            return error("ERROR Bonus Type", "No login bonus of day " + r.get("bonus_type") + " to claim");
        }
        p.loginBonus.remove(Integer.valueOf(day));
        p.diamond += BONUS_DIAMOND[day - 1];
        String cardPic = "";
        String card = "";
        if (BONUS_CARDS[day - 1] > 0) {
            card = BONUS_CARD[day - 1];
            p.bag.add(card);
            cardPic = Seed.card(card).optString("pic");
        }
        return ok("get_diamond", BONUS_DIAMOND[day - 1], "get_card", card, "card_pic", cardPic,
                "diamond", p.diamond);
    }

    private JSONObject bind(Req r, String type) {
        boolean fb = type.equals("facebook");
        String uid = r.get(fb ? "facebook_uid" : "wechat_uid");
        String name = r.get(fb ? "facebook_name" : "wechat_name");
        if (uid.isEmpty()) {
            return error("EMPTY UID", "No " + type + " id given");
        }
        String owner = playerBySocialId(uid);
        if (owner != null && !owner.equals(r.me.sn)) {
            return error(fb ? "Facebook already bound" : "WeChat already bound");
        }
        if (fb) {
            r.me.facebookUid = uid;
            r.me.facebookName = name;
        } else {
            r.me.wechatUid = uid;
            r.me.wechatName = name;
        }
        return ok("info", info(r.me));
    }

    private JSONObject rename(Req r) {
        if (r.get("name").isEmpty()) {
            return error("EMPTY NAME");
        }
        r.me.name = r.get("name");
        return ok("info", info(r.me));
    }

    private JSONObject changeAvatar(Req r) {
        if (!r.me.bag.contains(r.get("card_sn"))) {
            return error("Card not found", "The player has no card " + r.get("card_sn"));
        }
        r.me.avatar = r.get("card_sn");
        return ok("info", info(r.me));
    }

    private JSONObject deletePlayer(Player p) {
        players.remove(p.sn);
        tokens.values().removeIf(sn -> sn.equals(p.sn));
        friendRequests.removeIf(fr -> Arrays.asList(fr.split(">")).contains(p.sn));
        gifts.values().removeIf(g -> g.from.equals(p.sn) || g.to.equals(p.sn));
        for (Player o : players.values()) {
            o.friends.remove(p.sn);
            o.hpSentTo.remove(p.sn);
        }
        return ok();
    }

    private JSONObject badges(Player p) {
        int unread = 0;
        for (String[] a : Seed.ANNOUNCEMENTS) {
            if (!p.readAnnouncements.contains(a[0])) {
                unread++;
            }
        }
        int open = 0;
        for (Mission m : Seed.MISSIONS) {
            if (m.enabled && p.missions.get(m.sn).equals("none")) {
                open++;
            }
        }
        return ok("announcement", String.valueOf(unread), "mission", String.valueOf(open),
                "friend", String.valueOf(received(p).size()));
    }

    // ---------------------------------------------------------------- HP

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void refreshHp(Player p) {
        if (p.hp >= p.maxHp) {
            p.recoverStart = 0;
            return;
        }
        if (p.recoverStart == 0) {
            p.recoverStart = now();
        }
        long step = HP_RECOVER_SECONDS * 1000L;
        long n = (now() - p.recoverStart) / step;
        if (n > 0) {
            p.hp = (int) Math.min(p.maxHp, p.hp + n);
            p.recoverStart += n * step;
        }
        if (p.hp >= p.maxHp) {
            p.recoverStart = 0;
        }
    }

    private int recoverSeconds(Player p) {
        if (p.hp >= p.maxHp) {
            return 0;
        }
        return (int) Math.max(1, HP_RECOVER_SECONDS - (now() - p.recoverStart) / 1000);
    }

    private void changeHp(Player p, int delta) {
        refreshHp(p);
        boolean wasFull = p.hp >= p.maxHp;
        p.hp += delta;
        if (p.hp >= p.maxHp) {
            p.recoverStart = 0;
        } else if (wasFull) {
            p.recoverStart = now();
        }
    }

    private JSONObject restoreHp(Player p) {
        if (p.diamond < RESTORE_HP_COST) {
            return error("Diamond is not enough");
        }
        p.diamond -= RESTORE_HP_COST;
        if (p.hp < p.maxHp) {
            changeHp(p, p.maxHp - p.hp);
        }
        return ok("HP", p.hp, "max_hp", p.maxHp, "diamond", p.diamond, "hp_recover_second", 0);
    }

    // ---------------------------------------------------------------- world

    private JSONObject countries() {
        JSONArray info = new JSONArray();
        for (Country c : world.countries) {
            info.put(Seed.countryJson(c));
        }
        return ok("info", info);
    }

    private JSONObject islands(Req r) {
        Country c = world.countryBySn.get(r.get("country_sn"));
        if (c == null) {
            return error("NOT FOUND", "Country not found: " + r.get("country_sn"));
        }
        JSONArray info = new JSONArray();
        for (Island i : c.islands) {
            info.put(Seed.islandJson(i, r.me.enabled.contains("i" + i.sn)));
        }
        return ok("info", info);
    }

    private JSONObject ethnics(Req r) {
        Island i = world.islandBySn.get(r.get("island_sn"));
        if (i == null) {
            return error("NOT FOUND", "Island not found: " + r.get("island_sn"));
        }
        JSONArray info = new JSONArray();
        for (Ethnic e : i.ethnics) {
            info.put(Seed.ethnicJson(e, r.me.enabled.contains("e" + e.sn), r.me.passed.contains("e" + e.sn)));
        }
        return ok("info", info);
    }

    private JSONObject checkpoints(Req r) {
        Ethnic e = world.ethnicBySn.get(r.get("ethnic_sn"));
        if (e == null) {
            return error("NOT FOUND", "Ethnic group not found: " + r.get("ethnic_sn"));
        }
        JSONArray info = new JSONArray();
        for (Checkpoint c : e.checkpoints) {
            String key = "c" + c.sn;
            info.put(Seed.checkpointJson(c, r.me.enabled.contains(key), r.me.passed.contains(key)));
        }
        return ok("body", Seed.ethnicBody(e), "info", info);
    }

    private JSONObject levels(Req r) {
        Checkpoint c = world.checkpointBySn.get(r.get("checkpoint_sn"));
        if (c == null) {
            return error("NOT FOUND", "Checkpoint not found: " + r.get("checkpoint_sn"));
        }
        JSONArray info = new JSONArray();
        for (Stage s : c.levels) {
            info.put(Seed.levelJson(s, r.me.enabled.contains("l" + s.sn), r.me.passed.contains("l" + s.sn)));
        }
        return ok("info", info);
    }

    /** The stage asked for: the boss of a boss checkpoint (whatever level_sn), else the level. */
    private Stage stageOf(Req r) {
        Checkpoint c = world.checkpointBySn.get(r.get("checkpoint_sn"));
        if (c != null && c.boss != null) {
            return c.boss;
        }
        return world.levelBySn.get(r.get("level_sn"));
    }

    private JSONObject skipLevel(Req r) {
        Stage s = world.levelBySn.get(r.get("level_sn"));
        if (s == null) {
            return error("NOT FOUND", "Level not found: " + r.get("level_sn"));
        }
        if (r.me.diamond < SKIP_COST) {
            return error("Diamond is not enough");
        }
        r.me.diamond -= SKIP_COST;
        pass(r.me, s);
        return ok("diamond", r.me.diamond);
    }

    private JSONObject checkpointInfo(Req r) {
        Stage s = stageOf(r);
        if (s == null) {
            return error("NOT FOUND", "Stage not found: " + r.get("checkpoint_sn") + "/" + r.get("level_sn"));
        }
        int cost = s.checkpoint.ethnic.bonusType.equals("HalfHP") ? STAGE_HP_COST / 2 : STAGE_HP_COST;
        if (r.me.hp < cost) {
            return error("HP is not enough");
        }
        changeHp(r.me, -cost);
        return ok("body", Seed.stageBody(s), "question", s.questions, "HP", r.me.hp,
                "hp_recover_second", recoverSeconds(r.me));
    }

    private JSONObject checkpointTip(Req r) {
        if (r.me.hp < TIP_HP_COST) {
            return error("HP is not enough");
        }
        changeHp(r.me, -TIP_HP_COST);
        return ok("HP", r.me.hp, "hp_recover_second", recoverSeconds(r.me));
    }

    private JSONObject checkpointResult(Req r) {
        Stage s = stageOf(r);
        if (s == null) {
            return error("NOT FOUND", "Stage not found: " + r.get("checkpoint_sn") + "/" + r.get("level_sn"));
        }
        Player p = r.me;
        record(s.key(), p.sn, toInt(r.get("score")), toInt(r.get("star")));
        if (!r.get("result").equals("pass")) {
            return ok("get_diamond", 0, "get_card", "", "transfer_video_url", "", "diamond", p.diamond);
        }
        boolean first = !p.passed.contains(s.key());
        pass(p, s);
        p.diamond += s.rewardDiamond;
        String card = first ? s.rewardCard : "";
        if (!card.isEmpty()) {
            p.bag.add(card);
        }
        return ok("get_diamond", s.rewardDiamond, "get_card", card,
                "transfer_video_url", s.transferVideo, "diamond", p.diamond);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Marks a stage passed and opens what comes after it. */
    private void pass(Player p, Stage s) {
        p.passed.add(s.key());
        Checkpoint c = s.checkpoint;
        if (s.index >= 0) {
            int next = s.index + 1;
            if (next < c.levels.size()) {
                p.enabled.add("l" + c.levels.get(next).sn);
            }
            for (Stage l : c.levels) {
                if (!p.passed.contains("l" + l.sn)) {
                    return;
                }
            }
            p.passed.add("c" + c.sn);
        }
        List<Checkpoint> cps = c.ethnic.checkpoints;
        int ci = cps.indexOf(c);
        if (ci + 1 < cps.size()) {
            p.enabled.add("c" + cps.get(ci + 1).sn);
        }
        for (Checkpoint o : cps) {
            if (!p.passed.contains("c" + o.sn)) {
                return;
            }
        }
        Ethnic e = c.ethnic;
        p.passed.add("e" + e.sn);
        List<Ethnic> es = e.island.ethnics;
        int ei = es.indexOf(e);
        if (ei + 1 < es.size()) {
            p.enabled.add("e" + es.get(ei + 1).sn);
        }
        for (Ethnic o : es) {
            if (!p.passed.contains("e" + o.sn)) {
                return;
            }
        }
        List<Island> is = e.island.country.islands;
        int ii = is.indexOf(e.island);
        if (ii + 1 < is.size()) {
            p.enabled.add("i" + is.get(ii + 1).sn);
        }
    }

    private JSONObject passList(Req r) {
        Stage s = stageOf(r);
        JSONArray info = new JSONArray();
        if (s == null) {
            return ok("info", info);
        }
        Map<String, int[]> byPlayer = results.getOrDefault(s.key(), new LinkedHashMap<>());
        List<String> sns = new ArrayList<>(byPlayer.keySet());
        sns.removeIf(sn -> !sn.equals(r.me.sn) && !r.me.friends.containsKey(sn) || !players.containsKey(sn));
        sns.sort((a, b) -> byPlayer.get(b)[0] - byPlayer.get(a)[0]);
        for (String sn : sns) {
            Player p = players.get(sn);
            info.put(obj("player_sn", sn, "name", p.name, "pic", Seed.head(p.avatar, false),
                    "score", byPlayer.get(sn)[0], "star", byPlayer.get(sn)[1]));
        }
        return ok("info", info);
    }

    // ---------------------------------------------------------------- missions

    private Mission mission(String sn) {
        for (Mission m : Seed.MISSIONS) {
            if (m.sn.equals(sn)) {
                return m;
            }
        }
        return null;
    }

    private JSONObject missions(Player p) {
        JSONArray info = new JSONArray();
        for (Mission m : Seed.MISSIONS) {
            info.put(obj("sn", m.sn, "title", m.title, "status", p.missions.get(m.sn),
                    "enabled", m.enabled ? 1 : 0, "method", m.method));
        }
        return ok("info", info);
    }

    private JSONObject missionInfo(Req r) {
        Mission m = mission(r.get("mission_sn"));
        if (m == null) {
            return error("NOT FOUND", "Mission not found: " + r.get("mission_sn"));
        }
        return ok("body", obj("sn", m.sn, "title", m.title, "method", m.method, "time", Seed.MISSION_TIME),
                "question", m.questions);
    }

    private JSONObject missionResult(Req r) {
        Mission m = mission(r.get("mission_sn"));
        if (m == null) {
            return error("NOT FOUND", "Mission not found: " + r.get("mission_sn"));
        }
        boolean pass = r.get("result").equals("pass");
        r.me.missions.put(m.sn, pass ? "pass" : "fail");
        int reward = pass ? MISSION_DIAMOND : 0;
        r.me.diamond += reward;
        return ok("get_diamond", reward, "diamond", r.me.diamond);
    }

    // ---------------------------------------------------------------- friends

    private Player byUid(String uid) {
        for (Player p : players.values()) {
            if (p.uid.equals(uid)) {
                return p;
            }
        }
        return null;
    }

    private List<String> received(Player me) {
        List<String> from = new ArrayList<>();
        for (String fr : friendRequests) {
            String[] ft = fr.split(">");
            if (ft[1].equals(me.sn)) {
                from.add(ft[0]);
            }
        }
        return from;
    }

    private JSONObject friends(Player me) {
        JSONArray info = new JSONArray();
        for (Map.Entry<String, String> f : me.friends.entrySet()) {
            Player p = players.get(f.getKey());
            info.put(obj("to_player_sn", p.sn, "uid", p.uid, "enabled", me.hpSentTo.contains(p.sn) ? 0 : 1,
                    "name", p.name, "pic", Seed.head(p.avatar, false),
                    "schedule", schedule(p), "origin", f.getValue()));
        }
        return ok("info", info);
    }

    private JSONObject friendHpList(Player me) {
        JSONArray info = new JSONArray();
        for (Gift g : gifts.values()) {
            Player from = players.get(g.from);
            if (g.to.equals(me.sn) && from != null) {
                info.put(obj("sn", g.sn, "from_player_sn", from.sn, "name", from.name,
                        "pic", Seed.head(from.avatar, false)));
            }
        }
        return ok("info", info);
    }

    private JSONObject requestList(Player me, boolean sent) {
        JSONArray info = new JSONArray();
        for (String fr : friendRequests) {
            String[] ft = fr.split(">");
            if (ft[sent ? 0 : 1].equals(me.sn)) {
                Player p = players.get(ft[sent ? 1 : 0]);
                info.put(obj(sent ? "to_player_sn" : "from_player_sn", p.sn, "name", p.name,
                        "pic", Seed.head(p.avatar, false), "uid", p.uid));
            }
        }
        return ok("info", info);
    }

    private JSONObject giveHp(Req r) {
        Player me = r.me;
        List<String> to = new ArrayList<>(r.all("to_player_sn"));
        to.addAll(r.all("to_player_sn[]"));
        to = new ArrayList<>(new LinkedHashSet<>(to));
        to.removeAll(me.hpSentTo);
        if (to.isEmpty()) {
            return error("EMPTY PLAYER", "No friend chosen");
        }
        for (String sn : to) {
            if (!me.friends.containsKey(sn)) {
                return error("Player not found", "Not a friend: " + sn);
            }
        }
        if (me.hpSentTo.size() + to.size() > DAILY_HP_GIFTS) {
            return error("HP gift limit", "At most " + DAILY_HP_GIFTS + " HP gifts a day");
        }
        for (String sn : to) {
            me.hpSentTo.add(sn);
            addGift(String.valueOf(nextGift++), me.sn, sn);
        }
        return ok();
    }

    private JSONObject collectGift(Req r) {
        Gift g = gifts.get(r.get("sn"));
        if (g == null || !g.to.equals(r.me.sn)) {
            return error("Gift not found", "No HP gift " + r.get("sn"));
        }
        gifts.remove(g.sn);
        changeHp(r.me, GIFT_HP);
        return ok("HP", r.me.hp, "get_hp", GIFT_HP, "hp_recover_second", recoverSeconds(r.me));
    }

    private JSONObject answerRequest(Req r, boolean accept) {
        String from = r.get("from_player_sn");
        if (!friendRequests.remove(from + ">" + r.me.sn)) {
            return error("Request not found", "No friend request from " + from);
        }
        Player p = players.get(from);
        if (accept && p != null) {
            friendRequests.remove(r.me.sn + ">" + from);
            befriend(r.me, p, "");
        }
        return ok();
    }

    private JSONObject deleteRequest(Req r) {
        if (!friendRequests.remove(r.me.sn + ">" + r.get("to_player_sn"))) {
            return error("Request not found", "No friend request to " + r.get("to_player_sn"));
        }
        return ok();
    }

    private JSONObject deleteFriend(Req r) {
        Player p = players.get(r.get("to_player_sn"));
        if (p == null || r.me.friends.remove(p.sn) == null) {
            return error("Player not found", "Not a friend: " + r.get("to_player_sn"));
        }
        p.friends.remove(r.me.sn);
        return ok();
    }

    private JSONObject sendRequest(Req r) {
        Player p = byUid(r.get("friend_id"));
        if (p == null) {
            return error("Player not found");
        }
        if (p == r.me) {
            return error("Cannot add yourself");
        }
        if (r.me.friends.containsKey(p.sn)) {
            return error("Already friends");
        }
        if (friendRequests.remove(p.sn + ">" + r.me.sn)) {
            // They asked first: sending back accepts.
            befriend(r.me, p, "");
            return ok();
        }
        if (!friendRequests.add(r.me.sn + ">" + p.sn)) {
            return error("Request already sent");
        }
        return ok();
    }

    // ---------------------------------------------------------------- announcements, cards, shop

    private JSONObject announcements(Player p) {
        JSONArray info = new JSONArray();
        for (String[] a : Seed.ANNOUNCEMENTS) {
            info.put(obj("sn", a[0], "type", a[1], "title", a[2],
                    "is_read", p.readAnnouncements.contains(a[0]) ? "1" : "0"));
        }
        return ok("info", info);
    }

    private JSONObject announcement(Req r) {
        for (String[] a : Seed.ANNOUNCEMENTS) {
            if (a[0].equals(r.get("sn"))) {
                r.me.readAnnouncements.add(a[0]);
                return ok("info", obj("sn", a[0], "type", a[1], "title", a[2], "content", a[3]));
            }
        }
        return error("NOT FOUND", "Announcement not found: " + r.get("sn"));
    }

    private static JSONArray cards(List<String> sns) {
        JSONArray info = new JSONArray();
        for (String sn : sns) {
            info.put(Seed.card(sn));
        }
        return info;
    }

    /** Draws cards 1, 2, ..., 10, 1, ... in turn (one sequence per server). */
    private JSONObject drawCard(Player p) {
        if (p.diamond < DRAW_COST) {
            return error("Diamond is not enough");
        }
        p.diamond -= DRAW_COST;
        String sn = String.valueOf(nextDraw++ % Seed.CARD_COUNT + 1);
        p.bag.add(sn);
        return ok("info", Seed.card(sn), "diamond", p.diamond);
    }

    private JSONObject buyDiamond(Req r) {
        JSONObject product = Seed.product(r.get("product_id"));
        if (product == null) {
            return error("Product not found", "Unknown product " + r.get("product_id"));
        }
        String order = r.get("order_id").isEmpty() ? r.get("purchase_token") : r.get("order_id");
        if (order.isEmpty()) {
            return error("EMPTY ORDER", "No order id");
        }
        if (!googleOrders.add(order)) {
            return error("Duplicate Transaction ID");
        }
        r.me.diamond += product.optInt("qty");
        return ok("buy_diamond", product.optInt("qty"), "diamond", r.me.diamond);
    }

    private JSONObject createWechatOrder(Req r) {
        JSONObject product = Seed.product(r.get("product_id"));
        if (product == null) {
            return error("Product not found", "Unknown product " + r.get("product_id"));
        }
        String sn = "wxorder-" + nextOrder++;
        wechatOrders.put(sn, new String[] {r.me.sn, r.get("product_id"), "unshipped"});
        return ok("order_sn", sn, "app_id", "wx0000000000000000", "partner_id", "1900000109",
                "prepay_id", "wx_prepay_" + sn, "nonce_str", UUID.randomUUID().toString().substring(0, 16),
                "timestamp", String.valueOf(now() / 1000), "package", "Sign=WXPay", "sign", "STANDIN-SIGN");
    }

    private JSONObject checkWechatOrder(Req r) {
        String[] order = wechatOrders.get(r.get("order_sn"));
        if (order == null || !order[0].equals(r.me.sn)) {
            return error("Order not found", "Unknown order " + r.get("order_sn"));
        }
        if (!wechatOrderPaid) {
            return error("Order not paid");
        }
        if (order[2].equals("shipped")) {
            return error("This order has been shipped");
        }
        order[2] = "shipped";
        int qty = Seed.product(order[1]).optInt("qty");
        r.me.diamond += qty;
        return ok("buy_diamond", qty, "diamond", r.me.diamond);
    }
}
