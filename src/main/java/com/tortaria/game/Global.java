package com.tortaria.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tortaria.game.activities.ActivityVideo;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.JSONGenerator;
import com.tortaria.game.libs.MultiTaskManager;
import com.tortaria.game.libs.RandomIndexGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: the game state the screens share, the client of the game server's API, sound
 * and music, video, sharing, billing, WeChat and Facebook. Screens reach it through getInstance.
 *
 * API calls take (…, receiver, context, freeze[, release]). The request runs on a background
 * thread and the receiver is called on the main thread with the purpose string
 * (getString(R.string.api_…)) and a JSON that is never null. freeze marks the UI frozen while the
 * request is in flight; the answer releases it before the receiver is called, unless release is
 * false. Calls with freeze false never touch the frozen state.
 */
public class Global extends Application {
    private static final String TAG = "Global";
    private static final String ACTION_PREFIX = "com.tortaria.game.";
    static final int REQUEST_VIDEO = 101;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int HP_TICK_MS = 1000;
    private static final String CODE_LOCAL_INTERNET_ERROR = "local_internet_error";
    private static final String CODE_USER_CANCEL = "user_cancel";
    private static final String CODE_WECHAT_NOT_INSTALLED = "wechat_not_installed";
    private static final String CODE_HP_NOT_ENOUGH = "HP is not enough";

    // Local storage: one file, which also holds the credentials under R.string.key_player_sn and
    // R.string.key_id_token. The keys below are Global's own.
    private static final String STORAGE_NAME = "game";
    private static final String KEY_UPPERCASE = "uppercase";
    private static final String KEY_RED_VOWELS = "red_vowels";
    private static final String KEY_GAME_MODE = "game_mode";
    private static final String KEY_ETHNIC_ENTERED = "ethnic_entered_";

    private static Global instance;

    /**
     * Texts shown for a server error, keyed by the error's message (DialogFactory looks them up
     * with the message, and with null for an error without one). A message not in the table is
     * shown as it is.
     */
    public final HashMap<String, String> errMsgTable = new HashMap<>();
    /**
     * A message stored by the server for this player (player info "alert"). ActivityMain shows it
     * once and clears it.
     */
    public String alert;

    // Account
    public JSONObject playerInfo;
    /**
     * "facebook" or "wechat": the type of the last callCheckPlayerAPI.
     */
    public String checkPlayerType;
    public String newPlayerName;
    /**
     * The card_sn of the starter card chosen during registration.
     */
    public String newAvatar;
    /**
     * Login days whose bonus is still to claim. ActivityMain removes the head once it is claimed.
     */
    public final ArrayList<Integer> loginBonus = new ArrayList<>();
    /**
     * The card picture won by the last login bonus.
     */
    public String cardPic;
    /**
     * The HP page's HP text ("HP/max"); null until the player info has loaded.
     */
    public String nextHp;
    /**
     * Time to the next HP recovery ("mm:ss"); null until the player info has loaded.
     */
    public String hpUpdateTime;

    // Social accounts
    public String facebookUid;
    public String facebookName;
    public IWXAPI wechatApi;
    public String wechatUid;
    public String wechatName;
    public String wechatPayDebugMessage = "";

    // World map navigation: each list holds the children of the item chosen one layer up
    public JSONArray countryList;
    public int countryIndex = -1;
    public JSONArray islandList;
    public int islandIndex;
    public JSONArray ethnicList;
    public int ethnicIndex;
    /**
     * The "body" of the last checkpoint list: the chosen ethnic's header.
     */
    public JSONObject ethnicBody;
    public JSONArray checkpointList;
    public int checkpointIndex;
    public JSONArray levelList;
    public int levelIndex;

    // The stage being played
    public JSONObject checkpointInfo;
    public int questionIndex;
    public boolean isQuestionShuffled;
    public boolean isPlayable;
    public int blockIndex;
    /**
     * The chosen ability cards, as positions in bagList.
     */
    public final ArrayList<Integer> abilities = new ArrayList<>();
    public JSONArray bagList;
    public int score;
    public int star;
    public String rewardDiamond;
    public String rewardCard;
    public String transferVideo;

    // Missions
    public String missionSn;
    public JSONObject missionInfo;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // One thread: requests are sent, and their replies' totals applied, in the order they are made.
    private final ExecutorService network = Executors.newFixedThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "api");
        thread.setDaemon(true);
        return thread;
    });
    private String accessToken;
    private boolean uiFrozen;

    // Debug switches
    private boolean freeEnter;
    private boolean skipAnim;
    private boolean deleteAccountAllowed;
    private boolean exCandle;

    // What the last loaded stage needs after checkpointInfo is cleared
    private String stageCheckpointSn;
    private String stageLevelSn;
    private JSONObject stageBody;

    private final QuestionOrder checkpointOrder = new QuestionOrder();
    private final QuestionOrder missionOrder = new QuestionOrder();
    private ArrayList<BlockPosition> blockPositions = new ArrayList<>();

    // HP recovery countdown
    private int hpSecondsLeft;
    private boolean hpTimerRunning;
    private final Runnable hpTick = this::onHpTick;

    // Sound
    private final Set<MediaPlayer> effectPlayers = new HashSet<>();
    private MediaPlayer bgmPlayer;
    private int bgmResId;
    private MediaPlayer wordPlayer;
    private Runnable wordSoundCallback;
    private boolean wordSoundForced;
    private int wordSoundSerial;

    private BillingClient billingClient;

    // WeChat requests waiting for the WeChat app's answer
    private ApiReceiver wechatLoginReceiver;
    private ApiReceiver wechatPayReceiver;
    private String wechatOrderSn;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        installCrashHandler();

        // The SDK's init provider does not run everywhere (e.g. under Robolectric).
        try {
            FacebookSdk.sdkInitialize(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "Facebook SDK not initialized", e);
        }

        String wechatAppId = getString(R.string.wechat_app_id);
        wechatApi = WXAPIFactory.createWXAPI(this, wechatAppId, true);
        wechatApi.registerApp(wechatAppId);

        // An error without a message, and the errors Global makes itself
        errMsgTable.put(null, getString(R.string.default_error_message));
        errMsgTable.put("", getString(R.string.default_error_message));
        errMsgTable.put(CODE_LOCAL_INTERNET_ERROR, getString(R.string.default_error_message));
        errMsgTable.put(CODE_WECHAT_NOT_INSTALLED, getString(R.string.msg_no_wechat_pay));
    }

    /**
     * The application instance. The context may be null (views and fragments without one).
     */
    public static Global getInstance(Context context) {
        if (instance == null && context != null && context.getApplicationContext() instanceof Global)
            instance = (Global) context.getApplicationContext();
        return instance;
    }

    // ===================================================================== Storage and settings

    public SharedPreferences getLocalStorage() {
        return getSharedPreferences(STORAGE_NAME, MODE_PRIVATE);
    }

    /**
     * Read from local storage every time, so that removing the credentials takes effect at once.
     */
    public boolean isPlayerRegistered() {
        SharedPreferences storage = getLocalStorage();
        return !TextUtils.isEmpty(storage.getString(getString(R.string.key_player_sn), null))
                && !TextUtils.isEmpty(storage.getString(getString(R.string.key_id_token), null));
    }

    public void setIdToken(String idToken) {
        getLocalStorage().edit().putString(getString(R.string.key_id_token), idToken).apply();
    }

    public boolean isUppercase() {
        return getLocalStorage().getBoolean(KEY_UPPERCASE, false);
    }

    public void setUppercase(boolean value) {
        getLocalStorage().edit().putBoolean(KEY_UPPERCASE, value).apply();
    }

    public boolean isRedVowels() {
        return getLocalStorage().getBoolean(KEY_RED_VOWELS, false);
    }

    public void setRedVowels(boolean value) {
        getLocalStorage().edit().putBoolean(KEY_RED_VOWELS, value).apply();
    }

    /**
     * Never null; DRAG until another mode is chosen.
     */
    public GameMode getGameMode() {
        String name = getLocalStorage().getString(KEY_GAME_MODE, GameMode.DRAG.name());
        try {
            return GameMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return GameMode.DRAG;
        }
    }

    public void setGameMode(GameMode mode) {
        getLocalStorage().edit().putString(KEY_GAME_MODE, (mode == null ? GameMode.DRAG : mode).name()).apply();
    }

    public boolean isEthnicEntered(String ethnicSn) {
        return getLocalStorage().getBoolean(KEY_ETHNIC_ENTERED + ethnicSn, false);
    }

    public void setEthnicEntered(String ethnicSn, boolean entered) {
        getLocalStorage().edit().putBoolean(KEY_ETHNIC_ENTERED + ethnicSn, entered).apply();
    }

    public boolean isFreeEnter() {
        return freeEnter;
    }

    public void setFreeEnter(boolean value) {
        freeEnter = value;
    }

    public boolean canSkipAnim() {
        return skipAnim;
    }

    public void setSkipAnim(boolean value) {
        skipAnim = value;
    }

    public boolean canDeleteAccount() {
        return deleteAccountAllowed;
    }

    public void setDeleteAccount(boolean value) {
        deleteAccountAllowed = value;
    }

    public boolean isExCandle() {
        return exCandle;
    }

    public void setExCandle(boolean value) {
        exCandle = value;
    }

    public boolean isNotDebugMode() {
        return !getResources().getBoolean(R.bool.is_debug_mode);
    }

    public boolean isChinaVersion() {
        return "cn".equals(BuildConfig.FLAVOR_platform);
    }

    /**
     * Facebook is not offered in the China build.
     */
    public boolean isFbEnabled() {
        return !isChinaVersion();
    }

    public boolean isTestServer() {
        return getString(R.string.server_url).contains("test");
    }

    public boolean isUiFrozen() {
        return uiFrozen;
    }

    /**
     * Safe to call when nothing is frozen.
     */
    public void unfreezeUI() {
        uiFrozen = false;
    }

    // ===================================================================== Account

    /**
     * Exchanges the stored credentials for a session token, then loads the player info and the
     * country list before reporting success.
     */
    public void getAccessToken(ApiReceiver r, Context c, boolean freeze) {
        final String purpose = getString(R.string.api_get_player_access_token);
        SharedPreferences storage = getLocalStorage();
        Form form = new Form()
                .add("player_sn", storage.getString(getString(R.string.key_player_sn), ""))
                .add("id_token", storage.getString(getString(R.string.key_id_token), ""));
        if (freeze) uiFrozen = true;
        post(purpose, form, false, (success, reply) -> {
            if (!success) {
                endChain(r, purpose, freeze, false, reply);
                return;
            }
            accessToken = reply.optString("access_token");
            loadAccountState(false, (ok, failure) -> endChain(r, purpose, freeze, ok, ok ? reply : failure));
        });
    }

    /**
     * Switches the session to another (existing) account, then reloads the player info and the
     * country list. Reported as R.string.set_access_token.
     */
    public void setAccessToken(String token, ApiReceiver r, Context c, boolean freeze) {
        final String purpose = getString(R.string.set_access_token);
        accessToken = token;
        resetAccountState();
        final JSONObject result = success();
        put(result, "access_token", token);
        if (freeze) uiFrozen = true;
        loadAccountState(false, (ok, failure) -> endChain(r, purpose, freeze, ok, ok ? result : failure));
    }

    public void callCheckPlayerAPI(String socialId, String type, ApiReceiver r, Context c, boolean freeze) {
        checkPlayerType = type;
        callApi(R.string.api_check_player, new Form().add("social_id", socialId).add("type", type),
                false, r, freeze, true, null);
    }

    /**
     * Creates the account from newPlayerName, newAvatar and the social ids, stores its
     * credentials, then loads the player info, the country list and the login bonuses. add_player
     * is sent once per account: a retry after the loads failed only repeats the loads.
     */
    public void addPlayer(ApiReceiver r, Context c, boolean freeze) {
        final String purpose = getString(R.string.api_add_player);
        if (freeze) uiFrozen = true;
        if (isPlayerRegistered() && accessToken != null) {
            loadAccountState(true, (ok, failure) -> endChain(r, purpose, freeze, ok, ok ? success() : failure));
            return;
        }
        Form form = new Form()
                .add("name", newPlayerName)
                .add("avatar", newAvatar)
                .add("facebook_uid", facebookUid)
                .add("facebook_name", facebookUid == null ? null : facebookName)
                .add("wechat_uid", wechatUid)
                .add("wechat_name", wechatUid == null ? null : wechatName);
        post(purpose, form, false, (success, reply) -> {
            if (!success) {
                endChain(r, purpose, freeze, false, reply);
                return;
            }
            getLocalStorage().edit()
                    .putString(getString(R.string.key_player_sn), reply.optString("player_sn"))
                    .putString(getString(R.string.key_id_token), reply.optString("id_token"))
                    .apply();
            accessToken = reply.optString("access_token");
            resetAccountState();
            loadAccountState(true, (ok, failure) -> endChain(r, purpose, freeze, ok, ok ? reply : failure));
        });
    }

    /**
     * Counts today's login and fills loginBonus with the days still to claim.
     */
    public void addLoginDays(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_add_player_login, new Form(), true, r, freeze, true, reply -> {
            JSONArray days = reply.optJSONArray("login_bonus");
            loginBonus.clear();
            for (int i = 0; days != null && i < days.length(); i++)
                loginBonus.add(days.optInt(i));
        });
    }

    /**
     * Claims the bonus of one login day. The diamonds arrive as the new total; a card bonus sets
     * cardPic.
     */
    public void getLoginBonus(String bonusType, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_login_bonus, new Form().add("bonus_type", bonusType), true, r, freeze, true, reply -> {
            String pic = reply.optString("card_pic");
            if (!pic.isEmpty())
                cardPic = pic;
        });
    }

    public void updatePlayerName(String name, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_update_player_name, new Form().add("name", name), true, r, freeze, true,
                this::applyPlayerInfoReply);
    }

    public void updatePlayerAvatar(String cardSn, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_update_player_avatar, new Form().add("card_sn", cardSn), true, r, freeze, true,
                this::applyPlayerInfoReply);
    }

    /**
     * Deletes the account; on success the credentials and the account's state are cleared and the
     * app restarts at the login screen (RESTART).
     */
    public void deleteAccount(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_delete_player, new Form(), true, r, freeze, true, reply -> {
            clearAccount();
            // LocalBroadcastManager delivers later, so the receiver hears of the reply first.
            broadcast("RESTART");
        });
    }

    public void callTrackLogAPI(String playerSn, String type, String info, ApiReceiver r, Context c,
                                boolean freeze, boolean release) {
        callApi(R.string.api_track_log, new Form().add("player_sn", playerSn).add("type", type).add("info", info),
                false, r, freeze, release, null);
    }

    public boolean isFbBound() {
        return playerInfo != null && playerInfo.optInt("facebook_bound") == 1;
    }

    public boolean isWechatBound() {
        return playerInfo != null && playerInfo.optInt("wechat_bound") == 1;
    }

    public int getHp() {
        return playerInfo == null ? 0 : playerInfo.optInt("HP");
    }

    /**
     * Loads what the home screen needs for the current session: player info and country list,
     * and with withLoginDays the login bonuses too. done gets the first failure, if any.
     */
    private void loadAccountState(boolean withLoginDays, final Reply done) {
        final MultiTaskManager tasks = new MultiTaskManager();
        final JSONObject[] failure = new JSONObject[1];
        tasks.listener = (success, message) -> done.onReply(success, failure[0]);
        ApiReceiver task = new ApiReceiver() {
            @Override
            public void apiSuccess(String purpose, JSONObject response) {
                tasks.notifyTaskFinished(purpose, true, null);
            }

            @Override
            public void apiFailed(String purpose, JSONObject response) {
                if (failure[0] == null)
                    failure[0] = response;
                tasks.notifyTaskFinished(purpose, false, response.optString("message"));
            }
        };
        // Every task is added before any can finish: the answers arrive later on the main thread.
        tasks.add(getString(R.string.api_get_player_info));
        tasks.add(getString(R.string.api_get_country_list));
        if (withLoginDays)
            tasks.add(getString(R.string.api_add_player_login));
        refreshPlayerInfo(task);
        loadCountryList(task, this, false);
        if (withLoginDays)
            addLoginDays(task, this, false);
    }

    private void refreshPlayerInfo(ApiReceiver r) {
        callApi(R.string.api_get_player_info, new Form(), true, r, false, true,
                reply -> setPlayerInfo(reply.optJSONObject("info")));
    }

    /**
     * A reply carrying the player info as "info" replaces it; otherwise it is reloaded.
     */
    private void applyPlayerInfoReply(JSONObject reply) {
        JSONObject info = reply.optJSONObject("info");
        if (info != null)
            setPlayerInfo(info);
        else
            refreshPlayerInfo(null);
    }

    private void setPlayerInfo(JSONObject info) {
        if (info == null)
            return;
        playerInfo = info;
        // The session's player is the registered one (this also covers switching accounts).
        String sn = info.optString("sn");
        if (!sn.isEmpty())
            getLocalStorage().edit().putString(getString(R.string.key_player_sn), sn).apply();
        String message = info.optString("alert");
        if (!message.isEmpty())
            alert = message;
        hpSecondsLeft = info.optInt("hp_recover_second");
        restartHpTimer();
        broadcast("PLAYER_INFO_CHANGED");
        broadcast("DIAMOND_CHANGED");
        broadcast("HP_CHANGED");
    }

    /**
     * New totals in a successful reply ("diamond", "HP") go into playerInfo.
     */
    private void applyTotals(JSONObject reply) {
        if (playerInfo == null)
            return;
        boolean diamond = reply.has("diamond");
        boolean hp = reply.has("HP");
        if (diamond) {
            put(playerInfo, "diamond", reply.opt("diamond"));
            broadcast("DIAMOND_CHANGED");
        }
        if (hp) {
            put(playerInfo, "HP", reply.opt("HP"));
            onHpTotalChanged(reply);
            broadcast("HP_CHANGED");
        }
    }

    private void markBound(String key) {
        if (playerInfo == null)
            return;
        put(playerInfo, key, 1);
        broadcast("PLAYER_INFO_CHANGED");
    }

    /**
     * A new account starts without the previous account's cards.
     */
    private void resetAccountState() {
        bagList = null;
        abilities.clear();
    }

    private void clearAccount() {
        getLocalStorage().edit()
                .remove(getString(R.string.key_player_sn))
                .remove(getString(R.string.key_id_token))
                .apply();
        accessToken = null;
        playerInfo = null;
        stopHpTimer();
        nextHp = null;
        hpUpdateTime = null;
        alert = null;
        cardPic = null;
        loginBonus.clear();
        resetAccountState();
        facebookUid = null;
        facebookName = null;
        wechatUid = null;
        wechatName = null;
        countryList = null;
        countryIndex = -1;
        islandList = null;
        ethnicList = null;
        ethnicBody = null;
        checkpointList = null;
        levelList = null;
        checkpointInfo = null;
        missionInfo = null;
        stageCheckpointSn = null;
        stageLevelSn = null;
        stageBody = null;
    }

    // ===================================================================== HP recovery

    /**
     * Starts the countdown from hpSecondsLeft while HP is below the maximum.
     */
    private void restartHpTimer() {
        stopHpTimer();
        updateHpTexts();
        if (isHpRecovering() && hpSecondsLeft > 0) {
            hpTimerRunning = true;
            mainHandler.postDelayed(hpTick, HP_TICK_MS);
        }
    }

    private void stopHpTimer() {
        mainHandler.removeCallbacks(hpTick);
        hpTimerRunning = false;
    }

    private void onHpTick() {
        if (playerInfo == null) {
            hpTimerRunning = false;
            return;
        }
        hpSecondsLeft--;
        updateHpTexts();
        if (hpSecondsLeft > 0) {
            mainHandler.postDelayed(hpTick, HP_TICK_MS);
        } else {
            // The server adds the HP: the reloaded info restarts the countdown and sends HP_CHANGED.
            hpTimerRunning = false;
            refreshPlayerInfo(null);
        }
    }

    /**
     * A new HP total: the countdown goes on, restarts from the reply's "hp_recover_second", or
     * learns the time from the player info.
     */
    private void onHpTotalChanged(JSONObject reply) {
        if (reply.has("hp_recover_second")) {
            hpSecondsLeft = reply.optInt("hp_recover_second");
            restartHpTimer();
            return;
        }
        if (!isHpRecovering()) {
            stopHpTimer();
            hpSecondsLeft = 0;
        } else if (!hpTimerRunning) {
            // Only the server knows when the next HP comes.
            refreshPlayerInfo(null);
        }
        updateHpTexts();
    }

    private boolean isHpRecovering() {
        return playerInfo != null && playerInfo.optInt("HP") < playerInfo.optInt("max_hp");
    }

    private void updateHpTexts() {
        if (playerInfo == null)
            return;
        String text = playerInfo.optInt("HP") + "/" + playerInfo.optInt("max_hp");
        if (!text.equals(nextHp)) {
            nextHp = text;
            broadcast("MAX_HP_CHANGED");
        }
        int seconds = isHpRecovering() ? Math.max(hpSecondsLeft, 0) : 0;
        hpUpdateTime = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        broadcast("HP_TIMER_COUNT_DOWN");
    }

    // ===================================================================== World map navigation

    public void loadCountryList(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_country_list, new Form(), true, r, freeze, true,
                reply -> countryList = reply.optJSONArray("info"));
    }

    /**
     * Loads the islands of the chosen country (countryIndex).
     */
    public void loadIslandList(ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("country_sn", snOf(getCurrentCountry()));
        callApi(R.string.api_get_island_list, form, true, r, freeze, true,
                reply -> islandList = reply.optJSONArray("info"));
    }

    /**
     * Loads the ethnics of the chosen island (islandIndex).
     */
    public void loadEthnicList(ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("island_sn", snOf(getCurrentIsland()));
        callApi(R.string.api_get_ethnic_list, form, true, r, freeze, true,
                reply -> ethnicList = reply.optJSONArray("info"));
    }

    /**
     * Loads the checkpoints of the chosen ethnic (ethnicIndex), and its header into ethnicBody.
     */
    public void loadCheckpointList(ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("ethnic_sn", snOf(itemAt(ethnicList, ethnicIndex)));
        callApi(R.string.api_get_checkpoint_list, form, true, r, freeze, true, reply -> {
            checkpointList = reply.optJSONArray("info");
            ethnicBody = reply.optJSONObject("body");
        });
    }

    /**
     * Loads the levels of the chosen checkpoint (checkpointIndex).
     */
    public void loadLevelList(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_checkpoint_level_list,
                new Form().add("checkpoint_sn", snOf(itemAt(checkpointList, checkpointIndex))),
                true, r, freeze, true, reply -> levelList = reply.optJSONArray("info"));
    }

    public JSONObject getCurrentCountry() {
        return itemAt(countryList, countryIndex);
    }

    public JSONObject getCurrentIsland() {
        return itemAt(islandList, islandIndex);
    }

    /**
     * The castle is the boss island: its ethnics are the bosses.
     */
    public boolean isInCastle() {
        JSONObject island = getCurrentIsland();
        return island != null && island.optInt("is_castle") == 1;
    }

    /**
     * Boss stages are the castle's and those of a boss ethnic; this holds outside the game too.
     */
    public boolean isInBossStage() {
        return isInCastle() || (ethnicBody != null && ethnicBody.optInt("is_boss") == 1);
    }

    public JSONArray getBossList() {
        return isInCastle() ? ethnicList : checkpointList;
    }

    public int getBossIndex() {
        return isInCastle() ? ethnicIndex : checkpointIndex;
    }

    public String getEthnicSn() {
        String sn = ethnicBody == null ? "" : ethnicBody.optString("sn");
        if (sn.isEmpty())
            sn = snOf(itemAt(ethnicList, ethnicIndex));
        return sn.isEmpty() ? null : sn;
    }

    /**
     * The chosen ethnic's hint video; "" when it has none.
     */
    public String getHintVideo() {
        return ethnicBody == null ? "" : ethnicBody.optString("hint_video");
    }

    public boolean isInEasyLevel() {
        return !isInBossStage() && levelIndex == 0;
    }

    public boolean isInTimerStage() {
        return isInBossStage() || levelIndex != 3;
    }

    /**
     * Ability cards are chosen for bosses and for the first level.
     */
    public boolean canUseAbility() {
        return isInBossStage() || levelIndex == 0;
    }

    /**
     * Pays diamonds to pass a level without playing it.
     */
    public void skipCheckpointLevel(String levelSn, ApiReceiver r, Context c, boolean freeze, boolean release) {
        callApi(R.string.api_skip_checkpoint_level, new Form().add("level_sn", levelSn), true, r, freeze, release,
                null);
    }

    // ===================================================================== Stage

    /**
     * Loads the chosen stage: the level levelList[levelIndex] of checkpointList[checkpointIndex],
     * or that checkpoint alone in boss stages. Starting costs HP; without enough HP, HP_NOT_ENOUGH
     * is broadcast and the receiver gets a silent failure (code "user_cancel").
     */
    public void loadCheckpointInfo(ApiReceiver r, Context c, boolean freeze) {
        final String purpose = getString(R.string.api_get_checkpoint_info);
        final String checkpointSn = snOf(itemAt(checkpointList, checkpointIndex));
        final String levelSn = isInBossStage() ? "" : levelSnOf(itemAt(levelList, levelIndex));
        if (freeze) uiFrozen = true;
        Form form = new Form().add("checkpoint_sn", checkpointSn).add("level_sn", levelSn);
        post(purpose, form, true, (success, reply) -> {
            if (freeze) uiFrozen = false;
            if (success) {
                applyTotals(reply);
                JSONObject info = bodyAndQuestions(reply);
                checkpointInfo = info;
                // A stage is starting, so no mission is running.
                missionInfo = null;
                stageCheckpointSn = checkpointSn;
                stageLevelSn = levelSn;
                stageBody = info.optJSONObject("body");
                deliver(r, purpose, true, reply);
            } else if (CODE_HP_NOT_ENOUGH.equals(reply.optString("code"))) {
                broadcast("HP_NOT_ENOUGH");
                JSONObject cancel = JSONGenerator.errorResponseWithCode(CODE_USER_CANCEL);
                put(cancel, "message", reply.optString("message"));
                deliver(r, purpose, false, cancel);
            } else {
                deliver(r, purpose, false, reply);
            }
        });
    }

    /**
     * The checkpoint of the last loaded stage (still known after checkpointInfo is cleared).
     */
    public String getCheckpointSn() {
        return stageCheckpointSn != null ? stageCheckpointSn : snOf(itemAt(checkpointList, checkpointIndex));
    }

    /**
     * The level of the last loaded stage; "" for a boss stage.
     */
    public String getLevelSn() {
        if (stageLevelSn != null)
            return stageLevelSn;
        return isInBossStage() ? "" : levelSnOf(itemAt(levelList, levelIndex));
    }

    /**
     * The layer to return to after the last loaded stage: 1 world map … 5 level list, 0 stays.
     */
    public int getJumpOutLayer(boolean pass) {
        return stageBody == null ? 0 : stageBody.optInt(pass ? "jump_out_layer_pass" : "jump_out_layer_fail");
    }

    public boolean isInScoreStage() {
        return stageBody != null && stageBody.optInt("is_score_stage") == 1;
    }

    /**
     * Reports the stage result with score and star.
     */
    public void sendCheckpointResult(String result, ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form()
                .add("checkpoint_sn", getCheckpointSn())
                .add("level_sn", getLevelSn())
                .add("result", result)
                .add("score", score)
                .add("star", star);
        callApi(R.string.api_send_checkpoint_result, form, true, r, freeze, true, null);
    }

    /**
     * Buys the candle hint of the current question with HP.
     */
    public void getCandleTip(ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form()
                .add("checkpoint_sn", getCheckpointSn())
                .add("level_sn", getLevelSn())
                .add("question_index", Math.max(questionPosition(checkpointInfo, checkpointOrder), 0));
        callApi(R.string.api_get_checkpoint_tip, form, true, r, freeze, true, null);
    }

    /**
     * Refills HP with diamonds.
     */
    public void recoverFullHp(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_restore_player_hp, new Form(), true, r, freeze, true, null);
    }

    public void loadBagList(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_bag_list, new Form(), true, r, freeze, true,
                reply -> bagList = reply.optJSONArray("info"));
    }

    /**
     * The starter cards a new player chooses from, into bagList.
     */
    public void loadInitialCards(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_initial_cards, new Form(), false, r, freeze, true,
                reply -> bagList = reply.optJSONArray("info"));
    }

    // ===================================================================== Questions

    /**
     * Whether a mission (rather than a stage) is running.
     */
    public boolean isGameMission() {
        return missionInfo != null;
    }

    public JSONObject getCurrentWord() {
        JSONObject question = getCurrentQuestion();
        return question == null ? null : question.optJSONObject("word");
    }

    public JSONArray getCurrentKk() {
        JSONObject question = getCurrentQuestion();
        return question == null ? null : question.optJSONArray("kk");
    }

    public JSONArray getCurrentKeyboard() {
        JSONObject question = getCurrentQuestion();
        return question == null ? null : question.optJSONArray("keyboard");
    }

    public String getCurrentAnswer() {
        JSONObject question = getCurrentQuestion();
        return question == null ? "" : question.optString("answer");
    }

    /**
     * The choices of the current mission question, in the same order on every call.
     */
    public ArrayList<String> getCurrentOptions() {
        ArrayList<String> options = new ArrayList<>();
        JSONObject question = getCurrentQuestion();
        JSONArray array = question == null ? null : question.optJSONArray("options");
        for (int i = 0; array != null && i < array.length(); i++)
            options.add(array.optString(i));
        return options;
    }

    /**
     * Both images make a kk-and-tone column, the kk image alone a kk column, and a "-" or a tone
     * image alone a split line.
     */
    public KkColumnType getColumnType(int kkIndex) {
        JSONArray kks = getCurrentKk();
        JSONObject kk = kks == null ? null : kks.optJSONObject(kkIndex);
        if (kk == null)
            return KkColumnType.COLUMN_TYPE_UNKNOWN;
        boolean hasKkImg = !kk.optString("kk_img").isEmpty();
        boolean hasToneImg = !kk.optString("tone_img").isEmpty();
        if ("-".equals(kk.optString("kk")) || (!hasKkImg && hasToneImg))
            return KkColumnType.COLUMN_TYPE_SPLIT_LINE;
        if (hasKkImg && hasToneImg)
            return KkColumnType.COLUMN_TYPE_KK_AND_TONE;
        if (hasKkImg)
            return KkColumnType.COLUMN_TYPE_KK_ONLY;
        return KkColumnType.COLUMN_TYPE_UNKNOWN;
    }

    /**
     * The blocks that tap mode fills in order, column by column: the kk block, and in a
     * kk-and-tone column also the tone block, first or second as the game mode says.
     */
    public void createBlockPositionList() {
        blockPositions = new ArrayList<>();
        JSONArray kks = getCurrentKk();
        boolean toneFirst = getGameMode() == GameMode.CLICK_TONE_FIRST;
        for (int i = 0; kks != null && i < kks.length(); i++) {
            KkColumnType type = getColumnType(i);
            if (type == KkColumnType.COLUMN_TYPE_KK_AND_TONE) {
                blockPositions.add(new BlockPosition(i, toneFirst));
                blockPositions.add(new BlockPosition(i, !toneFirst));
            } else if (type == KkColumnType.COLUMN_TYPE_KK_ONLY) {
                blockPositions.add(new BlockPosition(i, false));
            }
        }
    }

    /**
     * Null once blockIndex is past the last block.
     */
    public BlockPosition getCurrentBlockPosition() {
        if (blockIndex < 0 || blockIndex >= blockPositions.size())
            return null;
        return blockPositions.get(blockIndex);
    }

    private JSONObject getCurrentQuestion() {
        JSONObject info = isGameMission() ? missionInfo : checkpointInfo;
        int position = questionPosition(info, isGameMission() ? missionOrder : checkpointOrder);
        return position < 0 ? null : info.optJSONArray("question").optJSONObject(position);
    }

    /**
     * The index in info's question array of the question at questionIndex, or -1.
     */
    private int questionPosition(JSONObject info, QuestionOrder order) {
        JSONArray questions = info == null ? null : info.optJSONArray("question");
        if (questions == null || questionIndex < 0 || questionIndex >= questions.length())
            return -1;
        return isQuestionShuffled ? order.of(info, questions.length())[questionIndex] : questionIndex;
    }

    /**
     * One shuffled question order per loaded info, kept until another info is loaded.
     */
    private static final class QuestionOrder {
        private JSONObject source;
        private int[] order;

        int[] of(JSONObject info, int count) {
            if (info != source || order == null || order.length != count) {
                List<Integer> shuffled = RandomIndexGenerator.generate(count);
                order = new int[count];
                for (int i = 0; i < count; i++)
                    order[i] = shuffled.get(i);
                source = info;
            }
            return order;
        }
    }

    // ===================================================================== Missions

    /**
     * Loads mission missionSn into missionInfo.
     */
    public void loadMissionInfo(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_mission_info, new Form().add("mission_sn", missionSn), true, r, freeze, true,
                reply -> missionInfo = bodyAndQuestions(reply));
    }

    public void sendMissionResult(String result, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_send_mission_result, new Form().add("mission_sn", missionSn).add("result", result),
                true, r, freeze, true, reply -> broadcast("BADGE_CHANGED"));
    }

    public void callGetMissionListAPI(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_mission_list, new Form(), true, r, freeze, true, null);
    }

    // ===================================================================== Friends, badges, shop

    public void callGetBadgeInfoAPI(ApiReceiver r, Context c) {
        callApi(R.string.api_get_badge_info, new Form(), true, r, false, true, null);
    }

    public void loadFriendList(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_friend_list, new Form(), true, r, freeze, true, null);
    }

    public void callGetFriendHpListAPI(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_friend_hp_list, new Form(), true, r, freeze, true, null);
    }

    public void callGetSendFriendRequestListAPI(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_send_friend_request_list, new Form(), true, r, freeze, true, null);
    }

    public void callGetAcceptFriendRequestListAPI(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_accept_friend_request_list, new Form(), true, r, freeze, true, null);
    }

    public void callGetAcceptFriendRequestBadgeAPI(ApiReceiver r, Context c, boolean freeze, boolean release) {
        callApi(R.string.api_get_accept_friend_request_badge, new Form(), true, r, freeze, release, null);
    }

    public void callGivePlayerHpApi(String[] toPlayerSns, ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form();
        for (String sn : toPlayerSns)
            form.add("to_player_sn", sn);
        callApi(R.string.api_give_player_hp, form, true, r, freeze, true, null);
    }

    /**
     * Collects an HP gift (the gift row's sn). Reported as R.string.api_get_player_hp.
     */
    public void receiveFriendHp(String giftSn, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_player_hp, new Form().add("sn", giftSn), true, r, freeze, true,
                reply -> broadcast("BADGE_CHANGED"));
    }

    public void callAcceptFriendRequestAPI(String fromPlayerSn, ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("from_player_sn", fromPlayerSn);
        callApi(R.string.api_accept_friend_request, form, true, r, freeze, true, reply -> broadcast("BADGE_CHANGED"));
    }

    public void callSkipFriendRequestAPI(String fromPlayerSn, ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("from_player_sn", fromPlayerSn);
        callApi(R.string.api_skip_friend_request, form, true, r, freeze, true, reply -> broadcast("BADGE_CHANGED"));
    }

    public void callDeleteFriendRequestAPI(String toPlayerSn, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_delete_friend_request, new Form().add("to_player_sn", toPlayerSn), true, r, freeze, true,
                null);
    }

    public void callDeleteFriendAPI(String toPlayerSn, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_delete_friend, new Form().add("to_player_sn", toPlayerSn), true, r, freeze, true, null);
    }

    public void callSendFriendRequestAPI(String friendId, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_send_friend_request, new Form().add("friend_id", friendId), true, r, freeze, true, null);
    }

    public void callGetCheckpointPassListAPI(String checkpointSn, String levelSn, ApiReceiver r, Context c,
                                             boolean freeze) {
        Form form = new Form().add("checkpoint_sn", checkpointSn).add("level_sn", levelSn);
        callApi(R.string.api_get_checkpoint_pass_list, form, true, r, freeze, true, null);
    }

    public void callGetAnnouncementListAPI(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_announcement_list, new Form(), true, r, freeze, true, null);
    }

    /**
     * Reading an announcement marks it read, which changes the badge.
     */
    public void getAnnouncementInfo(String announcementSn, ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_announcement_info, new Form().add("sn", announcementSn), true, r, freeze, true,
                reply -> broadcast("BADGE_CHANGED"));
    }

    public void callGetStoreDiamondListAPI(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_get_store_diamond_list, new Form(), true, r, freeze, true, null);
    }

    public void drawCard(ApiReceiver r, Context c, boolean freeze) {
        callApi(R.string.api_draw_card, new Form(), true, r, freeze, true, null);
    }

    // ===================================================================== Sound and music

    /**
     * A short effect; several may overlap. Silent while the sound is switched off.
     */
    public void playSound(int rawResId) {
        if (getLocalStorage().getBoolean(getString(R.string.key_sound_off), false))
            return;
        MediaPlayer player = MediaPlayer.create(this, rawResId);
        if (player == null)
            return;
        effectPlayers.add(player);
        player.setOnCompletionListener(this::releaseEffect);
        player.setOnErrorListener((mp, what, extra) -> {
            releaseEffect(mp);
            return true;
        });
        try {
            player.start();
        } catch (RuntimeException e) {
            releaseEffect(player);
        }
    }

    private void releaseEffect(MediaPlayer player) {
        effectPlayers.remove(player);
        player.release();
    }

    /**
     * Loops a track. Asking for the track already loaded continues it, from the start with
     * restart.
     */
    public void playBgm(int rawResId, boolean restart) {
        try {
            if (bgmPlayer != null && bgmResId == rawResId) {
                if (restart)
                    bgmPlayer.seekTo(0);
                if (!bgmPlayer.isPlaying())
                    bgmPlayer.start();
                return;
            }
            stopBgm();
            bgmPlayer = MediaPlayer.create(this, rawResId);
            if (bgmPlayer == null)
                return;
            bgmResId = rawResId;
            bgmPlayer.setLooping(true);
            bgmPlayer.start();
        } catch (RuntimeException e) {
            Log.w(TAG, "Music not played", e);
            stopBgm();
        }
    }

    public void pauseBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying())
            bgmPlayer.pause();
    }

    public void stopBgm() {
        if (bgmPlayer != null)
            bgmPlayer.release();
        bgmPlayer = null;
        bgmResId = 0;
    }

    /**
     * Plays the current question's pronunciation (its "sound" asset) and runs onFinished when it
     * ends, or right away (posted) when nothing can be played. A forced play (easy level, after
     * the answer) is not replaced by a later unforced one while it is pending.
     */
    public void playWordSound(boolean forced, Runnable onFinished) {
        if (!forced && wordSoundForced && wordSoundCallback != null)
            return;
        cancelWordSound(true);
        final int serial = wordSoundSerial;
        wordSoundCallback = onFinished;
        wordSoundForced = forced;

        JSONObject question = getCurrentQuestion();
        String sound = question == null ? "" : question.optString("sound");
        MediaPlayer player = new MediaPlayer();
        try {
            if (sound.isEmpty())
                throw new IOException("No sound for this question");
            try (AssetFileDescriptor fd = getAssets().openFd(sound)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            player.setOnCompletionListener(mp -> finishWordSound(serial));
            player.setOnErrorListener((mp, what, extra) -> {
                finishWordSound(serial);
                return true;
            });
            player.prepare();
            player.start();
            wordPlayer = player;
        } catch (IOException | RuntimeException e) {
            player.release();
            mainHandler.post(() -> finishWordSound(serial));
        }
    }

    /**
     * Stops the word sound and drops its pending onFinished.
     */
    public void cancelWordSound(boolean stop) {
        wordSoundSerial++;
        wordSoundCallback = null;
        wordSoundForced = false;
        if (wordPlayer != null) {
            wordPlayer.release();
            wordPlayer = null;
        }
    }

    private void finishWordSound(int serial) {
        if (serial != wordSoundSerial)
            return;
        Runnable callback = wordSoundCallback;
        cancelWordSound(true);
        if (callback != null)
            callback.run();
    }

    // ===================================================================== Video and sharing

    public void showVideo(Activity activity, String path, boolean isYoutube, boolean mustSeeOnce) {
        Intent intent = new Intent(activity, ActivityVideo.class);
        intent.putExtra(ActivityVideo.PARAM_PATH, path);
        intent.putExtra(ActivityVideo.PARAM_IS_YOUTUBE, isYoutube);
        intent.putExtra(ActivityVideo.PARAM_MUST_SEE_ONCE, mustSeeOnce);
        activity.startActivityForResult(intent, REQUEST_VIDEO);
    }

    /**
     * Saves the snapshot as a JPEG, then offers it to other apps with the text.
     */
    public void shareImage(final Activity activity, Bitmap snapshot, final String text) {
        new CompressImageTask(file -> {
            if (file == null)
                return;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            send.putExtra(Intent.EXTRA_TEXT, text);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(Intent.createChooser(send, text));
            } catch (RuntimeException e) {
                Log.w(TAG, "Nothing to share with", e);
            }
        }).execute(activity, snapshot);
    }

    // ===================================================================== Google Play billing

    /**
     * Credits the owned, unconsumed purchases (e.g. paid while the app was away).
     */
    public void queryPurchases() {
        withBilling(() -> {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || result.getPurchasesList() == null) {
                broadcast("CANNOT_CONNECT_BILLING");
                return;
            }
            for (Purchase purchase : result.getPurchasesList())
                creditPurchase(purchase, true);
        });
    }

    public void buyDiamondIab(final String productId, final Activity activity) {
        withBilling(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(productId))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, (result, details) -> {
                SkuDetails sku = null;
                for (int i = 0; details != null && i < details.size(); i++) {
                    if (productId.equals(details.get(i).getSku()))
                        sku = details.get(i);
                }
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || sku == null) {
                    broadcast("PURCHASE_ERROR");
                    return;
                }
                BillingResult launched = billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(sku).build());
                onBillingFlowAnswer(launched.getResponseCode());
            });
        });
    }

    /**
     * Consumes a purchase once the server has credited it (or already had).
     */
    public void consumePurchase(Purchase purchase) {
        withBilling(() -> billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, token) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        Log.w(TAG, "Purchase not consumed: " + result.getResponseCode());
                }));
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases)
                creditPurchase(purchase, false);
            return;
        }
        onBillingFlowAnswer(result.getResponseCode());
    }

    private void onBillingFlowAnswer(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Paid before but not credited: credit it now.
                queryPurchases();
                break;
            default:
                broadcast("PURCHASE_ERROR");
        }
    }

    /**
     * Only a paid purchase goes to the server, which credits the diamonds (PurchaseReceiver).
     */
    private void creditPurchase(Purchase purchase, boolean retrieve) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;
        Form form = new Form()
                .add("product_id", purchase.getSku())
                .add("order_id", purchase.getOrderId())
                .add("purchase_token", purchase.getPurchaseToken());
        callApi(R.string.api_buy_diamond, form, true, new PurchaseReceiver(this, retrieve, purchase), false, true,
                null);
    }

    /**
     * Runs work once the billing client is connected; a failed connection broadcasts
     * CANNOT_CONNECT_BILLING.
     */
    private void withBilling(final Runnable work) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases()
                    .build();
        }
        if (billingClient.isReady()) {
            work.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    work.run();
                else
                    broadcast("CANNOT_CONNECT_BILLING");
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next use connects again.
            }
        });
    }

    // ===================================================================== WeChat

    /**
     * Asks the WeChat app to log in. The answer comes through WXEntryActivity
     * (notifyWechatLoginFinish) to this receiver as R.string.api_wechat_login.
     */
    public void wechatLogin(ApiReceiver receiver) {
        wechatLoginReceiver = receiver;
        String purpose = getString(R.string.api_wechat_login);
        if (!wechatApi.isWXAppInstalled()) {
            postResult(receiver, purpose, false, JSONGenerator.errorResponseWithCode(CODE_WECHAT_NOT_INSTALLED));
            return;
        }
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = "tortaria_" + System.currentTimeMillis();
        if (!wechatApi.sendReq(request))
            postResult(receiver, purpose, false, errorWithMessage(getString(R.string.default_error_message)));
    }

    public void notifyWechatLoginFinish(SendAuth.Resp resp) {
        ApiReceiver receiver = wechatLoginReceiver;
        wechatLoginReceiver = null;
        String purpose = getString(R.string.api_wechat_login);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                JSONObject result = success();
                put(result, "code", resp.code);
                postResult(receiver, purpose, true, result);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                postResult(receiver, purpose, false, JSONGenerator.errorResponseWithCode(CODE_USER_CANCEL));
                break;
            default:
                postResult(receiver, purpose, false, errorWithMessage(TextUtils.isEmpty(resp.errStr)
                        ? getString(R.string.default_error_message) : resp.errStr));
        }
    }

    /**
     * Exchanges the login code for the WeChat user (OAuth access token, then user info) and sets
     * wechatUid (the openid) and wechatName. Reported as R.string.wechat_api_get_user_info.
     */
    public void loadWechatData(String code, ApiReceiver r, Context c, boolean freeze) {
        final String purpose = getString(R.string.wechat_api_get_user_info);
        final String base = getString(R.string.wechat_api_url);
        String tokenUrl = base + "sns/oauth2/access_token?appid=" + encode(getString(R.string.wechat_app_id))
                + "&secret=" + encode(getString(R.string.wechat_app_secret))
                + "&code=" + encode(code) + "&grant_type=authorization_code";
        if (freeze) uiFrozen = true;
        getWechat(tokenUrl, (success, token) -> {
            if (!success) {
                endChain(r, purpose, freeze, false, token);
                return;
            }
            String userUrl = base + "sns/userinfo?access_token=" + encode(token.optString("access_token"))
                    + "&openid=" + encode(token.optString("openid"));
            getWechat(userUrl, (ok, user) -> {
                if (ok) {
                    wechatUid = user.optString("openid");
                    wechatName = user.optString("nickname");
                }
                endChain(r, purpose, freeze, ok, user);
            });
        });
    }

    public void connectWechat(ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("wechat_uid", wechatUid).add("wechat_name", wechatName);
        callApi(R.string.api_bind_wechat_account, form, true, r, freeze, true, reply -> markBound("wechat_bound"));
    }

    /**
     * Buys diamonds with WeChat Pay: the server creates the order, then WeChat is asked to pay it.
     * The payment's end comes through WXPayEntryActivity (notifyWechatPayFinish).
     *
     * @param order a create_wechat_order reply to pay again; null creates a new order
     */
    public void startWechatOrder(String productId, JSONObject order, ApiReceiver r, Context c,
                                 boolean freeze, boolean release) {
        final String purpose = getString(R.string.api_create_wechat_order);
        if (order != null) {
            payWechatOrder(order, r, purpose);
            return;
        }
        if (freeze) uiFrozen = true;
        post(purpose, new Form().add("product_id", productId), true, (success, reply) -> {
            if (freeze && release) uiFrozen = false;
            if (success)
                payWechatOrder(reply, r, purpose);
            else
                deliver(r, purpose, false, reply);
        });
    }

    private void payWechatOrder(JSONObject order, ApiReceiver r, String purpose) {
        // Remembered before WeChat is asked, so that its answer can be checked.
        wechatOrderSn = order.optString("order_sn");
        wechatPayReceiver = r;
        if (!wechatApi.isWXAppInstalled()) {
            postResult(r, purpose, false, JSONGenerator.errorResponseWithCode(CODE_WECHAT_NOT_INSTALLED));
            return;
        }
        PayReq request = new PayReq();
        request.appId = getString(R.string.wechat_app_id);
        request.partnerId = order.optString("partner_id");
        request.prepayId = order.optString("prepay_id");
        request.nonceStr = order.optString("nonce_str");
        request.timeStamp = order.optString("timestamp");
        request.packageValue = order.optString("package");
        request.sign = order.optString("sign");
        request.extData = wechatOrderSn;
        if (wechatApi.sendReq(request))
            postResult(r, purpose, true, order);
        else
            postResult(r, purpose, false, errorWithMessage(getString(R.string.default_error_message)));
    }

    /**
     * The end of a WeChat payment. Only the server's check of the order credits diamonds.
     */
    public void notifyWechatPayFinish(PayResp resp) {
        ApiReceiver receiver = wechatPayReceiver;
        String orderSn = !TextUtils.isEmpty(wechatOrderSn) ? wechatOrderSn : resp.extData;
        wechatPayReceiver = null;
        wechatOrderSn = null;
        String purpose = getString(R.string.api_check_wechat_order);
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            postResult(receiver, purpose, false, JSONGenerator.errorResponseWithCode(CODE_USER_CANCEL));
        } else if (resp.errCode != BaseResp.ErrCode.ERR_OK || TextUtils.isEmpty(orderSn)) {
            postResult(receiver, purpose, false, errorWithMessage(TextUtils.isEmpty(resp.errStr)
                    ? getString(R.string.default_error_message) : resp.errStr));
        } else {
            Form form = new Form().add("order_sn", orderSn);
            callApi(R.string.api_check_wechat_order, form, true, receiver, true, true, reply -> {
                Intent intent = new Intent(ACTION_PREFIX + "BUY_DIAMOND");
                intent.putExtra("buy_diamond", reply.optInt("buy_diamond"));
                intent.putExtra("is_retrieve", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            });
        }
    }

    // ===================================================================== Facebook

    /**
     * Reads the logged-in Facebook user into facebookUid and facebookName. Reported as
     * R.string.fbapi_get_user_data.
     */
    public void loadFbData(ApiReceiver r, Context c, boolean freeze) {
        final String purpose = getString(R.string.fbapi_get_user_data);
        Profile profile = null;
        try {
            profile = Profile.getCurrentProfile();
        } catch (RuntimeException e) {
            Log.w(TAG, "No Facebook profile", e);
        }
        final JSONObject result;
        if (profile != null) {
            facebookUid = profile.getId();
            facebookName = profile.getName();
            result = success();
            put(result, "id", facebookUid);
            put(result, "name", facebookName);
        } else {
            result = errorWithMessage(getString(R.string.err_fb_login));
        }
        final boolean ok = profile != null;
        if (freeze) uiFrozen = true;
        mainHandler.post(() -> endChain(r, purpose, freeze, ok, result));
    }

    /**
     * Binds facebookUid to the account; Facebook friends may then join the friend list.
     */
    public void connectFb(ApiReceiver r, Context c, boolean freeze) {
        Form form = new Form().add("facebook_uid", facebookUid).add("facebook_name", facebookName);
        callApi(R.string.api_bind_facebook_account, form, true, r, freeze, true, reply -> {
            markBound("facebook_bound");
            broadcast("FRIEND_LIST_UPDATED");
        });
    }

    // ===================================================================== Server API client

    /**
     * An answer on the main thread: success with the reply, or failure with an error JSON.
     */
    private interface Reply {
        void onReply(boolean success, JSONObject json);
    }

    /**
     * State changes made on the main thread from a successful reply, before the receiver hears.
     */
    private interface Hook {
        void apply(JSONObject reply);
    }

    /**
     * Form parameters in order; a null value is left out and a repeated name makes an array.
     */
    private static final class Form {
        private final StringBuilder body = new StringBuilder();

        Form add(String name, Object value) {
            if (value == null)
                return this;
            if (body.length() > 0)
                body.append('&');
            body.append(encode(name)).append('=').append(encode(String.valueOf(value)));
            return this;
        }

        @Override
        public String toString() {
            return body.toString();
        }
    }

    /**
     * One request to the server: new totals of a successful reply go into playerInfo, then hook,
     * then the receiver.
     */
    private void callApi(int purposeId, Form form, boolean withToken, final ApiReceiver r,
                         final boolean freeze, final boolean release, final Hook hook) {
        final String purpose = getString(purposeId);
        if (freeze) uiFrozen = true;
        post(purpose, form, withToken, (success, reply) -> {
            if (freeze && release) uiFrozen = false;
            if (success) {
                applyTotals(reply);
                if (hook != null)
                    hook.apply(reply);
            }
            deliver(r, purpose, success, reply);
        });
    }

    /**
     * POSTs the form to server_url + path off the main thread.
     */
    private void post(String path, Form form, boolean withToken, final Reply reply) {
        if (withToken && accessToken != null)
            form.add("access_token", accessToken);
        final String address = getString(R.string.server_url) + path;
        final String body = form.toString();
        network.execute(() -> {
            final JSONObject json = fetch(address, body);
            mainHandler.post(() -> {
                if (json == null) {
                    reply.onReply(false, localInternetError());
                    return;
                }
                boolean success = "success".equals(json.optString("status"));
                // An expired session starts again at login.
                if (!success && withToken && "INVALID".equals(json.optString("code")))
                    broadcast("RESTART");
                reply.onReply(success, json);
            });
        });
    }

    /**
     * GETs a WeChat web API address off the main thread; an "errcode" other than 0 is a failure.
     */
    private void getWechat(final String address, final Reply reply) {
        network.execute(() -> {
            final JSONObject json = fetch(address, null);
            mainHandler.post(() -> {
                if (json == null) {
                    reply.onReply(false, localInternetError());
                } else if (json.optInt("errcode") != 0) {
                    JSONObject error = errorWithMessage(json.optString("errmsg"));
                    put(error, "code", json.optString("errcode"));
                    reply.onReply(false, error);
                } else {
                    reply.onReply(true, json);
                }
            });
        });
    }

    /**
     * The reply as JSON, or null when the server can't be reached or doesn't answer JSON. A null
     * body makes a GET.
     */
    private static JSONObject fetch(String address, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
                return null;
            try (InputStream stream = in) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) != -1)
                    text.write(buffer, 0, n);
                return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "No answer from " + address, e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Ends a request made of several steps: releases the freeze it took, then tells the receiver.
     */
    private void endChain(ApiReceiver r, String purpose, boolean freeze, boolean success, JSONObject json) {
        if (freeze)
            uiFrozen = false;
        deliver(r, purpose, success, json);
    }

    private void deliver(ApiReceiver r, String purpose, boolean success, JSONObject json) {
        if (r == null)
            return;
        if (success)
            r.apiSuccess(purpose, json);
        else
            r.apiFailed(purpose, json);
    }

    /**
     * Calls the receiver later on the main thread (for answers known at once).
     */
    private void postResult(ApiReceiver r, String purpose, boolean success, JSONObject json) {
        mainHandler.post(() -> deliver(r, purpose, success, json));
    }

    private JSONObject localInternetError() {
        JSONObject error = JSONGenerator.errorResponseWithCode(CODE_LOCAL_INTERNET_ERROR);
        put(error, "message", getString(R.string.default_error_message));
        return error;
    }

    private static JSONObject errorWithMessage(String message) {
        return JSONGenerator.errorResponseWithMessage(message);
    }

    private static JSONObject success() {
        JSONObject json = new JSONObject();
        put(json, "status", "success");
        return json;
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            Log.w(TAG, "Not stored: " + name, e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stage or mission as the screens read it: {body, question}.
     */
    private static JSONObject bodyAndQuestions(JSONObject reply) {
        JSONObject body = reply.optJSONObject("body");
        JSONArray questions = reply.optJSONArray("question");
        JSONObject info = new JSONObject();
        put(info, "body", body == null ? new JSONObject() : body);
        put(info, "question", questions == null ? new JSONArray() : questions);
        return info;
    }

    private static JSONObject itemAt(JSONArray list, int index) {
        return list == null ? null : list.optJSONObject(index);
    }

    private static String snOf(JSONObject item) {
        return item == null ? "" : item.optString("sn");
    }

    private static String levelSnOf(JSONObject level) {
        return level == null ? "" : level.optString("level_sn");
    }

    private void broadcast(String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_PREFIX + name));
    }

    // ===================================================================== Crash log

    /**
     * An uncaught exception opens SendLogActivity with the stack trace and the stored player sn,
     * then ends the process as before.
     */
    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A new Global (e.g. a new test) replaces the old one's handler instead of stacking on it.
        if (previous instanceof CrashHandler)
            previous = ((CrashHandler) previous).previous;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, previous));
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Global global;
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Global global, Thread.UncaughtExceptionHandler previous) {
            this.global = global;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                Intent intent = new Intent(global, SendLogActivity.class);
                intent.putExtra("info", trace.toString());
                String playerSn = global.getLocalStorage().getString(global.getString(R.string.key_player_sn), "");
                intent.putExtra("player_sn", playerSn);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                global.startActivity(intent);
            } catch (RuntimeException e) {
                Log.e(TAG, "Crash log not started", e);
            }
            if (previous != null)
                previous.uncaughtException(thread, error);
        }
    }
}
