/*
 * Runs the game's main screen as a container activity: a central frame swaps first-level
 * fragments, starting with the world map, while a bottom bar, side buttons, settings ring, guide
 * overlay and badge counters stay around it. It also runs onboarding. onCreate asks the shared
 * Global singleton whether the player is registered, then either counts a login day, which chains
 * into login-bonus calls, or opens the first-play dialog for Facebook, WeChat or demo sign-up.
 * Server calls go through Global with this activity as the ApiReceiver, so apiSuccess and
 * apiFailed pick the next step by API name. Local broadcasts from other screens reach it only
 * between onResume and onPause.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tortaria.game.activities.ContainerActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.CardButton;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ActivityMain extends ContainerActivity
        implements WorldMapFragment.OnChooseCountryListener,
        BagFragment.BagEventListener, ProfileFragment.ProfileEventListener, FriendFragment.FriendEventListener,
        HpFragment.HpEventListener, CountryFragment.CountryEventListener, IslandFragment.IslandEventListener,
        TeamFragment.TeamFragmentListener, ApiReceiver {
    /**
     * Request codes for startActivityForResult. They sit beside Global.REQUEST_VIDEO as case
     * labels of one switch in onActivityResult, so all three must differ or that switch will not
     * compile.
     */
    private static final int REQUEST_BUY_HP = 1;
    private static final int REQUEST_START_GAME = 2;
    /**
     * View ids of the help overlay. onCreate resolves them into guideViews in this order, and
     * showGuide/hideGuide switch them all together. guide_tap is part of the set, so the layer
     * that dismisses the overlay (onClick calls hideGuide for it) shows and hides with the rest.
     */
    private static final int[] GUIDE_VIEWS = new int[]{
            R.id.black_screen, R.id.settings_ring_copy, R.id.arrow_settings_ring, R.id.label_settings,
            R.id.label_bag, R.id.label_mission, R.id.label_friend, R.id.label_shop,
            R.id.label_music, R.id.label_sound, R.id.label_guide, R.id.label_version_info,
            R.id.label_avatar, R.id.label_diamond, R.id.label_hp, R.id.label_announcement,
            R.id.guide_tap
    };
    /**
     * Public action names let other classes send these local broadcasts; onResume registers a
     * receiver for each. LocalBroadcastManager delivers only to receivers registered at send time,
     * so a broadcast sent while this activity is paused is lost.
     */
    public static final String ACTION_REQUEST_FB_LOGIN = "com.tortaria.game.REQUEST_FB_LOGIN";
    public static final String ACTION_REQUEST_WECHAT_LOGIN = "com.tortaria.game.REQUEST_WECHAT_LOGIN";
    public static final String ACTION_BADGE_CHANGED = "com.tortaria.game.BADGE_CHANGED";
    public static final String ACTION_START_GAME = "com.tortaria.game.START_GAME";
    public static final String ACTION_GO_TO_CHOOSE_TEAMMATE = "com.tortaria.game.GO_TO_CHOOSE_TEAMMATE";
    public static final String ACTION_GO_TO_JUMP_OUT_STAGE_LAYER = "com.tortaria.game.GO_TO_JUMP_OUT_STAGE_LAYER";
    public static final String ACTION_GO_TO_BUY_DIAMOND = "com.tortaria.game.GO_TO_BUY_DIAMOND";
    /**
     * Set by goToJumpOutLayer(true) just before a list reload. apiSuccess reads it when an ethnic,
     * checkpoint or level list arrives and passes it to goToIsland. -1 means no reload has started
     * yet.
     */
    private int jumpOutLayerB4Load = -1; // 載入清單前記錄的跳出層級

    private ImageButton btnLeft, btnRight;
    private CardButton btnAvatar;
    private ImageButton btnBag, btnShop, btnMission, btnFriend, btnSettings;
    /**
     * Index 0 is music, 1 sound, 2 guide, 3 about. updateMusicBtn and updateSoundBtn rely on
     * indexes 0 and 1, and showSettings treats index 3 as the last button to animate.
     */
    private ImageButton[] settingsRingBtns;
    /**
     * settingsTap is the tap layer shown while the ring is open. onBackPressed uses its visibility
     * to decide that the ring is open, and tapping it calls hideSettings.
     */
    private View settingsRing, settingsTap;
    /**
     * Guards showSettings and hideSettings. While it is true, both return at once, so the two
     * animations never overlap.
     */
    private boolean animating; // 是否正在播放動畫

    private TextView tvDiamond, tvHp;

    private TextView tvAnnouncementBadge, tvMissionBadge, tvFriendBadge;
    private View announcementBadge, missionBadge, friendBadge;

    /**
     * While true, onClick refuses every view tagged "disable_when_register" and shows the
     * register-first error.
     */
    private boolean isRegistering; // 是否正在註冊流程中
    /**
     * Set only by addLoginDays and cleared on the first api_add_player_login success. Only that
     * login-day call starts the bonus chain; other responses under the same name do not.
     */
    private boolean claimLoginBonusAfterCheck; // 是否要按照addPlayerLogin的回傳領獎勵

    /**
     * The Facebook SDK delivers login results only through this manager. onActivityResult forwards
     * every result to it, and that is how the callback from setupFbCallback runs.
     */
    private CallbackManager callbackManager;
    private PlayerInfoChangeReceiver playerInfoChangeReceiver;
    private BadgeChangeReceiver badgeChangeReceiver;
    private FbLoginRequestReceiver fbLoginRequestReceiver;
    private WechatLoginRequestReceiver wechatLoginRequestReceiver;
    private DiamondChangeReceiver diamondChangeReceiver;
    private HpChangeReceiver hpChangeReceiver;
    private HpNotEnoughReceiver hpNotEnoughReceiver;
    private TeammateNavigationReceiver teammateNavigationReceiver;
    private LoginRewardReceiver loginRewardReceiver;
    private StartGameReceiver startGameReceiver;
    private CannotConnectBillingReceiver cannotConnectBillingReceiver;
    private PurchaseErrorReceiver purchaseErrorReceiver;
    private BuyDiamondReceiver buyDiamondReceiver;
    private BuyDiamondFailReceiver buyDiamondFailReceiver;
    private JumpOutStageLayerReceiver jumpOutStageLayerReceiver;
    private GoToBuyDiamondReceiver goToBuyDiamondReceiver;

    private View[] guideViews;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected Fragment getInitialFragment() {
        return WorldMapFragment.newInstance();
    }

    @Override
    protected int getFrameId() {
        return R.id.fragment_main;
    }

    /**
     * Casts without a type check, so every fragment embedded here must extend FirstLevelFragment
     * or a ClassCastException is thrown. It then refreshes the side buttons and the bottom-bar
     * highlight, and shows any pending server alert once.
     */
    @Override
    protected void updateContentBasedUI(Fragment currentFragment) {
        FirstLevelFragment f = (FirstLevelFragment) currentFragment;

        updateLeftRightBtn(f);
        updateSelectedBtn(f);
        showAlertIfExists();
    }

    /**
     * Returns null when no fragment is shown; callers such as onClick, onBackPressed and
     * setMusicOff check for that.
     */
    private FirstLevelFragment getCurrentFirstLevelFragment() {
        return (FirstLevelFragment) getCurrentFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before setupFbCallback, which registers the login callback against it.
        callbackManager = CallbackManager.Factory.create();
        setupFbCallback();

        // Every view has to be looked up before updateMusicBtn, playerInfoChanged and loadBadge
        // run below, because they write to these fields.
        btnAvatar = findViewById(R.id.btn_avatar);
        btnBag = findViewById(R.id.btn_bag);
        btnShop = findViewById(R.id.btn_shop);
        btnMission = findViewById(R.id.btn_mission);
        btnFriend = findViewById(R.id.btn_friends);
        btnSettings = findViewById(R.id.btn_settings);
        tvDiamond = findViewById(R.id.tv_diamond);
        tvHp = findViewById(R.id.tv_hp);
        btnLeft = findViewById(R.id.btn_left);
        btnRight = findViewById(R.id.btn_right);

        tvAnnouncementBadge = findViewById(R.id.tv_badge_announcement);
        tvMissionBadge = findViewById(R.id.tv_badge_mission);
        tvFriendBadge = findViewById(R.id.tv_badge_friends);
        announcementBadge = findViewById(R.id.announcement_badge);
        missionBadge = findViewById(R.id.mission_badge);
        friendBadge = findViewById(R.id.friend_badge);

        settingsRing = findViewById(R.id.settings_ring);
        // The ring buttons are children of settingsRing, so they are looked up inside it rather
        // than in the whole layout.
        settingsRingBtns = new ImageButton[4];
        settingsRingBtns[0] = settingsRing.findViewById(R.id.btn_music);
        settingsRingBtns[1] = settingsRing.findViewById(R.id.btn_sound);
        settingsRingBtns[2] = settingsRing.findViewById(R.id.btn_guide);
        settingsRingBtns[3] = settingsRing.findViewById(R.id.btn_about);
        settingsTap = findViewById(R.id.settings_tap);

        // Resolved once here; showGuide and hideGuide loop over this array later.
        guideViews = new View[GUIDE_VIEWS.length];
        for (int i = 0; i < GUIDE_VIEWS.length; i++)
            guideViews[i] = findViewById(GUIDE_VIEWS[i]);

        animating = false;

        // Sets the ring icons from the stored preferences before the player can open the ring.
        updateMusicBtn();
        updateSoundBtn();
        playerInfoChanged();

        loadBadge();

        // Last step of setup, because it can open dialogs and start API calls whose callbacks
        // touch the views found above.
        onEnter();

        // Purchases are queried only for registered players. BuyDiamondFailReceiver retries
        // through the same Global.queryPurchases call.
        if (Global.getInstance(this).isPlayerRegistered())
            Global.getInstance(this).queryPurchases();
    }

    @Override
    protected void onPause() {
        // Undoes each registration made in onResume. Setting a field to null lets the next check
        // skip a receiver that is already unregistered, so a pause with no earlier resume does
        // nothing.
        super.onPause();

        // 解除註冊接收器
        if (fbLoginRequestReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fbLoginRequestReceiver);
            fbLoginRequestReceiver = null;
        }
        if (wechatLoginRequestReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wechatLoginRequestReceiver);
            wechatLoginRequestReceiver = null;
        }
        if (playerInfoChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerInfoChangeReceiver);
            playerInfoChangeReceiver = null;
        }
        if (badgeChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeChangeReceiver);
            badgeChangeReceiver = null;
        }
        if (diamondChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(diamondChangeReceiver);
            diamondChangeReceiver = null;
        }
        if (hpChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hpChangeReceiver);
            hpChangeReceiver = null;
        }
        if (hpNotEnoughReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hpNotEnoughReceiver);
            hpNotEnoughReceiver = null;
        }
        if (teammateNavigationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(teammateNavigationReceiver);
            teammateNavigationReceiver = null;
        }
        if (loginRewardReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginRewardReceiver);
            loginRewardReceiver = null;
        }
        if (startGameReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startGameReceiver);
            startGameReceiver = null;
        }
        if (cannotConnectBillingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cannotConnectBillingReceiver);
            cannotConnectBillingReceiver = null;
        }
        if (purchaseErrorReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseErrorReceiver);
            purchaseErrorReceiver = null;
        }
        if (buyDiamondReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(buyDiamondReceiver);
            buyDiamondReceiver = null;
        }
        if (buyDiamondFailReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(buyDiamondFailReceiver);
            buyDiamondFailReceiver = null;
        }
        if (jumpOutStageLayerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(jumpOutStageLayerReceiver);
            jumpOutStageLayerReceiver = null;
        }
        if (goToBuyDiamondReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(goToBuyDiamondReceiver);
            goToBuyDiamondReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        // Diamonds, HP and badges may have changed while another activity, such as GameActivity or
        // HpActivity, was in front, so they are read again first.
        super.onResume();

        updateDiamond();
        updateHp();
        loadBadge();

        // 註冊接收器
        fbLoginRequestReceiver = new FbLoginRequestReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_REQUEST_FB_LOGIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(fbLoginRequestReceiver, intentFilter);
        wechatLoginRequestReceiver = new WechatLoginRequestReceiver();
        intentFilter = new IntentFilter(ACTION_REQUEST_WECHAT_LOGIN);
        LocalBroadcastManager.getInstance(this).registerReceiver(wechatLoginRequestReceiver, intentFilter);
        playerInfoChangeReceiver = new PlayerInfoChangeReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.PLAYER_INFO_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(playerInfoChangeReceiver, intentFilter);
        badgeChangeReceiver = new BadgeChangeReceiver();
        intentFilter = new IntentFilter(ACTION_BADGE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(badgeChangeReceiver, intentFilter);
        diamondChangeReceiver = new DiamondChangeReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.DIAMOND_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(diamondChangeReceiver, intentFilter);
        hpChangeReceiver = new HpChangeReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.HP_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(hpChangeReceiver, intentFilter);
        hpNotEnoughReceiver = new HpNotEnoughReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.HP_NOT_ENOUGH");
        LocalBroadcastManager.getInstance(this).registerReceiver(hpNotEnoughReceiver, intentFilter);
        teammateNavigationReceiver = new TeammateNavigationReceiver();
        intentFilter = new IntentFilter(ACTION_GO_TO_CHOOSE_TEAMMATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(teammateNavigationReceiver, intentFilter);
        loginRewardReceiver = new LoginRewardReceiver();
        // The free-card action from DrawCardFragment drives the login-reward chain through
        // LoginRewardReceiver.
        intentFilter = new IntentFilter(DrawCardFragment.ACTION_FREE_CARD_RECEIVED);
        LocalBroadcastManager.getInstance(this).registerReceiver(loginRewardReceiver, intentFilter);
        startGameReceiver = new StartGameReceiver();
        intentFilter = new IntentFilter(ACTION_START_GAME);
        LocalBroadcastManager.getInstance(this).registerReceiver(startGameReceiver, intentFilter);
        cannotConnectBillingReceiver = new CannotConnectBillingReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.CANNOT_CONNECT_BILLING");
        LocalBroadcastManager.getInstance(this).registerReceiver(cannotConnectBillingReceiver, intentFilter);
        purchaseErrorReceiver = new PurchaseErrorReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.PURCHASE_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseErrorReceiver, intentFilter);
        buyDiamondReceiver = new BuyDiamondReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.BUY_DIAMOND");
        LocalBroadcastManager.getInstance(this).registerReceiver(buyDiamondReceiver, intentFilter);
        buyDiamondFailReceiver = new BuyDiamondFailReceiver();
        intentFilter = new IntentFilter("com.tortaria.game.BUY_DIAMOND_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(buyDiamondFailReceiver, intentFilter);
        jumpOutStageLayerReceiver = new JumpOutStageLayerReceiver();
        intentFilter = new IntentFilter(ACTION_GO_TO_JUMP_OUT_STAGE_LAYER);
        LocalBroadcastManager.getInstance(this).registerReceiver(jumpOutStageLayerReceiver, intentFilter);
        goToBuyDiamondReceiver = new GoToBuyDiamondReceiver();
        intentFilter = new IntentFilter(ACTION_GO_TO_BUY_DIAMOND);
        LocalBroadcastManager.getInstance(this).registerReceiver(goToBuyDiamondReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded for every request code, because the Facebook login flow uses its own codes
        // that this switch does not list.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // HP purchases are only routed here: an OK result from HpActivity opens the shop on
            // its diamond page, and any other result is ignored.
            case REQUEST_BUY_HP:
                switch (resultCode) {
                    case RESULT_OK:
                        goToShop(true);
                        break;
                }
                break;
            case REQUEST_START_GAME:
                // 清空共用的能力卡資料並通知更新
                Global.getInstance(this).abilities.clear();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TeamInnerFragment.ACTION_ABILITY_CARDS_CHANGED));

                // Missing data counts as no replay, because of the null check.
                boolean playAgain = data != null && data.getBooleanExtra(GameActivity.ARG_PLAY_AGAIN, false);

                switch (resultCode) {
                    case RESULT_OK:
                        // On a win in a score stage, the island opens at the jump-out layer with
                        // scores shown. Otherwise goToJumpOutLayer(true) reloads that layer's list
                        // from the server before it navigates.
                        if (Global.getInstance(this).isInScoreStage())
                            goToIsland(Global.getInstance(this).getJumpOutLayer(true), true);
                        else
                            goToJumpOutLayer(true);
                        break;
                    default:
                        // On any other result the player returns without a reload, unless
                        // GameActivity asked to play again; then the current screen stays as it
                        // is.
                        if (!playAgain)
                            goToJumpOutLayer(false);
                        break;
                }
                break;
            case Global.REQUEST_VIDEO:
                // The transfer video that ScoreFragment starts through Global.showVideo reports to
                // this activity, so its result is handed on to that ScoreFragment (nested under
                // IslandFragment and EthnicFragment), which then shows the rewards.
                Fragment f = getCurrentFragment();
                // Walks down the fragment tree, taking the last entry of each child list, until it
                // reaches a ScoreFragment or a fragment with no children. Example: the current
                // IslandFragment leads to an EthnicFragment child, and its last child is the
                // ScoreFragment.
                while (f != null && !(f instanceof ScoreFragment)) {
                    List<Fragment> children = f.getChildFragmentManager().getFragments();
                    f = children.isEmpty() ? null : children.get(children.size() - 1);
                }
                // If no ScoreFragment is found, the video result is dropped.
                if (f != null)
                    f.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Registered players count a login day, and the response leads into the bonus chain. Everyone
     * else gets the first-play dialog.
     */
    private void onEnter() {
        if (Global.getInstance(this).isPlayerRegistered()) {
            isRegistering = false;
            addLoginDays();
        } else
            startRegister();
    }

    /**
     * 進入個人資料頁面。
     *
     * @param isCreatingAccount 是否正在建立帳號
     */
    public void goToProfile(boolean isCreatingAccount) {
        // The flag picks the fragment mode: true gives MODE_NEW_ACCOUNT, used after a player is
        // added, and false gives MODE_VIEW_PROFILE.
        embedFragment(ProfileFragment.newInstance(isCreatingAccount ? ProfileFragment.MODE_NEW_ACCOUNT : ProfileFragment.MODE_VIEW_PROFILE));
    }

    /**
     * 進入商店。
     *
     * @param isBuyingDiamond 是否正要購買鑽石
     */
    public void goToShop(boolean isBuyingDiamond) {
        // true opens PAGE_BUY_DIAMOND; false opens PAGE_DRAW_CARD.
        embedFragment(ShopFragment.newInstance(isBuyingDiamond ? ShopFragment.PAGE_BUY_DIAMOND : ShopFragment.PAGE_DRAW_CARD));
    }

    /**
     * 進入Hp頁面。
     */
    public void goToHp() {
        embedFragment(HpFragment.newInstance());
    }

    /**
     * 進入背包頁面。
     *
     * @param mode 背包模式
     */
    public void goToBag(int mode) {
        embedFragment(BagFragment.newInstance(mode));
    }

    /**
     * 進入任務頁面。
     */
    public void goToMission() {
        embedFragment(MissionListFragment.newInstance());
    }

    /**
     * 進入好友頁面。
     */
    public void goToFriend(boolean fromHp) {
        embedFragment(FriendFragment.newInstance(fromHp));
    }

    /**
     * 進入公告頁面。
     */
    public void goToAnnouncement() {
        embedFragment(AnnouncementFragment.newInstance());
    }

    /**
     * 進入國家地圖。
     */
    public void goToCountry() {
        embedFragment(CountryFragment.newInstance());
    }

    /**
     * 進入島嶼頁面。
     *
     * @param initLayer 初始層級
     * @param showScore 是否顯示分數
     */
    public void goToIsland(int initLayer, boolean showScore) {
        // initLayer is the layer the island screen starts on. Callers pass 3 to 5, or the stored
        // jump-out layer.
        embedFragment(IslandFragment.newInstance(initLayer, showScore));
    }

    /**
     * 進入選擇隊友頁面。
     */
    public void goToChooseTeammate() {
        embedFragment(TeamFragment.newInstance());
    }

    /**
     * 跳到跳出的層級。
     *
     * @param pass 是否通過關卡
     */
    public void goToJumpOutLayer(boolean pass) {
        // With pass=true, the chosen layer's list is reloaded from the server and navigation waits
        // for apiSuccess. A country list leads to the initial content, an island list to the
        // country map, and an ethnic, checkpoint or level list to goToIsland(jumpOutLayerB4Load).
        // Example: layer 4 calls loadCheckpointList, and its success calls goToIsland(4, false).
        // Layers outside 1 to 5 do nothing in either branch.
        Global g = Global.getInstance(this);

        if (pass) {
            // The chained assignment keeps the layer for apiSuccess, which needs it after the list
            // loads.
            int layer = jumpOutLayerB4Load = g.getJumpOutLayer(true);

            switch (layer) {
                case 1:
                    Global.getInstance(this).loadCountryList(this, this, true);
                    break;
                case 2:
                    Global.getInstance(this).loadIslandList(this, this, true);
                    break;
                case 3:
                    Global.getInstance(this).loadEthnicList(this, this, true);
                    break;
                case 4:
                    Global.getInstance(this).loadCheckpointList(this, this, true);
                    break;
                case 5:
                    Global.getInstance(this).loadLevelList(this, this, true);
                    break;
            }
        } else {
            int layer = g.getJumpOutLayer(false);

            // Without a pass there is no reload. Layer 1 goes to the initial content, layer 2 to
            // the country map, and layers 3 to 5 open the island screen at that layer.
            switch (layer) {
                case 1:
                    embedInitialContent();
                    break;
                case 2:
                    goToCountry();
                    break;
                case 3:
                case 4:
                case 5:
                    goToIsland(layer, false);
                    break;
            }
        }
    }

    /**
     * 更新左右按鈕外觀。
     *
     * @param f 當前Fragment
     */
    public void updateLeftRightBtn(FirstLevelFragment f) {
        // The null checks cover calls made before onCreate has looked the buttons up.
        // IslandFragment can call this through requestUpdateLeftRightBtn. BTN_MODE_HIDE uses
        // INVISIBLE, so the button keeps its place in the layout; every other mode shows it.
        if (btnLeft != null) {
            btnLeft.setImageResource(f.getLeftBtnImg());
            btnLeft.setVisibility(f.getLeftBtnMode() == FirstLevelFragment.BTN_MODE_HIDE ? View.INVISIBLE : View.VISIBLE);
        }
        if (btnRight != null) {
            btnRight.setImageResource(f.getRightBtnImg());
            btnRight.setVisibility(f.getRightBtnMode() == FirstLevelFragment.BTN_MODE_HIDE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * 更新音樂按鈕外觀。
     */
    private void updateMusicBtn() {
        // A missing preference reads as false, so music counts as on until the player turns it
        // off.
        settingsRingBtns[0].setImageResource(Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_music_off), false) ?
                R.drawable.main_bottom_ring_nomusic : R.drawable.main_bottom_ring_music);
    }

    /**
     * 更新音效按鈕外觀。
     */
    private void updateSoundBtn() {
        settingsRingBtns[1].setImageResource(Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_sound_off), false) ?
                R.drawable.main_bottom_ring_nosound : R.drawable.main_bottom_ring_sound);
    }

    /**
     * 變更主選單按鈕的選取狀態。
     *
     * @param b 要變更為選中的按鈕
     */
    public void selectBtn(ImageButton b) {
        // Highlights the given button and resets the others; null clears every highlight. The
        // avatar image comes from the asset named in playerInfo "pic", or "pic_pressed" when the
        // avatar is selected, and falls back to head_empty when there is no player info.
        if (btnAvatar == null) // btnAvatar可能尚未初始化
            return;

        JSONObject playerInfo = Global.getInstance(this).playerInfo;
        if (playerInfo != null)
            btnAvatar.setImageDrawable(AppResource.getDrawableFromAssets(this, playerInfo.optString(b == btnAvatar ? "pic_pressed" : "pic")));
        else
            btnAvatar.setImageResource(R.drawable.head_empty);
        btnBag.setImageResource(b == btnBag ? R.drawable.main_bottom_backpack_pressed : R.drawable.main_bottom_backpack);
        btnShop.setImageResource(b == btnShop ? R.drawable.main_bottom_shop_pressed : R.drawable.main_bottom_shop);
        btnMission.setImageResource(b == btnMission ? R.drawable.main_bottom_mission_pressed : R.drawable.main_bottom_mission);
        btnFriend.setImageResource(b == btnFriend ? R.drawable.main_bottom_friends_pressed : R.drawable.main_bottom_friends);
    }

    /**
     * 變更主選單按鈕的選取狀態。
     *
     * @param f 當前Fragment
     */
    public void updateSelectedBtn(FirstLevelFragment f) {
        if (btnAvatar == null)
            return;

        // The settings button is highlighted from the ring's visibility, because it has no
        // fragment of its own.
        btnSettings.setImageResource(settingsRing.getVisibility() == View.VISIBLE ? R.drawable.main_bottom_settings_pressed : R.drawable.main_bottom_settings);

        if (f instanceof ProfileFragment)
            selectBtn(btnAvatar);
        else if (f instanceof BagFragment) {
            BagFragment bagFragment = (BagFragment) f;
            // Bag in change-avatar mode is opened by changeAvatarClicked, so the avatar button is
            // highlighted rather than the bag.
            if (bagFragment.mode == BagFragment.MODE_CHANGE_AVATAR)
                selectBtn(btnAvatar);
            else
                selectBtn(btnBag);
        } else if (f instanceof ShopFragment)
            selectBtn(btnShop);
        else if (f instanceof MissionListFragment)
            selectBtn(btnMission);
        else if (f instanceof FriendFragment)
            selectBtn(btnFriend);
        else
            selectBtn(null);
    }

    /**
     * 更新玩家的鑽石值。
     */
    public void updateDiamond() {
        // optString returns an empty string for a missing key, so the label can be blank. The zero
        // string is shown only when there is no player info at all.
        JSONObject info = Global.getInstance(this).playerInfo;
        if (info == null)
            tvDiamond.setText(getString(R.string.zero));
        else
            tvDiamond.setText(info.optString("diamond"));
    }

    /**
     * 更新玩家的體力值。
     */
    public void updateHp() {
        JSONObject info = Global.getInstance(this).playerInfo;
        if (info == null)
            tvHp.setText(getString(R.string.zero));
        else
            tvHp.setText(info.optString("HP"));
    }

    /**
     * 讀取徽章資料。
     */
    private void loadBadge() {
        // Registered players get counts from the server, handled in the api_get_badge_info branch
        // of apiSuccess. Unregistered players have all three badges hidden.
        if (Global.getInstance(this).isPlayerRegistered())
            Global.getInstance(this).callGetBadgeInfoAPI(this, this);
        else {
            announcementBadge.setVisibility(View.INVISIBLE);
            missionBadge.setVisibility(View.INVISIBLE);
            friendBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 遞增玩家登入天數。
     */
    private void addLoginDays() {
        // addPlayerLogin回傳後領取登入獎勵
        claimLoginBonusAfterCheck = true;
        // The third argument is passed through to Global unchanged; only the response handling in
        // apiSuccess is done here.
        Global.getInstance(this).addLoginDays(this, this, false);
    }

    /**
     * 檢查FB玩家是否已存在於伺服器。
     */
    private void checkFbPlayer() {
        // Needs a current Facebook profile, which is why the login callback waits for one. Success
        // means the account exists (apiSuccess); an "EMPTY PLAYER" failure starts Facebook sign-up
        // (apiFailed).
        Global.getInstance(this).callCheckPlayerAPI(Profile.getCurrentProfile().getId(), "facebook", this, this, false);
    }

    /**
     * 以微信登入回傳的code讀取微信玩家資料。
     */
    private void checkWechatPlayer(String code) {
        // The code comes from the api_wechat_login success. A wechat_api_get_user_info success
        // later leads apiSuccess to check Global.wechatUid with the server.
        Global.getInstance(this).loadWechatData(code, this, this, false);
    }

    // ApiReceiver implementation

    @Override
    public void apiSuccess(String apiName, final JSONObject response) {
        // The API name is compared with string resources one after another, so a new API needs its
        // own branch here, or its success is ignored.
        Global g = Global.getInstance(this);

        if (apiName.equals(getString(R.string.api_check_player))) {
            // 檢查玩家成功，帳號已存在
            g.unfreezeUI();
            // A registered (demo) player who links an account that already exists gets the "demo
            // bye" text; a new player gets the plain "exists" text. Global.checkPlayerType picks
            // the Facebook or WeChat wording.
            int msgId;
            if (g.isPlayerRegistered())
                msgId = g.checkPlayerType.equals("facebook") ? R.string.msg_fb_exist_demo_bye : R.string.msg_wechat_exist_demo_bye;
            else
                msgId = g.checkPlayerType.equals("facebook") ? R.string.msg_fb_exist : R.string.msg_wechat_exist;
            DialogFactory.showYesNoDialog(this, null, getString(msgId), () -> {
                // 以回傳的token登入既有帳號
                g.setIdToken(response.optString("id_token"));
                g.setAccessToken(response.optString("access_token"), ActivityMain.this, ActivityMain.this, true);
                isRegistering = false;
            }, g.isPlayerRegistered() ? null : this::startRegister);
        } else if (apiName.equals(getString(R.string.api_add_player_login))) {
            if (claimLoginBonusAfterCheck) {
                claimLoginBonusAfterCheck = false;
                getLoginBonus();
            }
        } else if (apiName.equals(getString(R.string.api_get_login_bonus))) {
            // Each success takes off the first queued day, so the queue shrinks by one per call.
            // Days 1 to 3 index bonus_message and bonus_cards at day minus one; day 2, for
            // example, uses index 1. A card count of 0 goes straight to the next bonus; otherwise
            // the card screen opens and the chain resumes in LoginRewardReceiver. Other days skip
            // the dialog. Example: a queue of [1, 2] shows day 1, then day 2, and then
            // getLoginBonus finds it empty.
            int loginDay = g.loginBonus.get(0);
            g.loginBonus.remove(0);

            if (loginDay >= 1 && loginDay <= 3) {
                String msg = getResources().getStringArray(R.array.bonus_message)[loginDay - 1];
                int n = getResources().getIntArray(R.array.bonus_cards)[loginDay - 1];
                DialogFactory.showBonusDialog(this, msg, loginDay, () -> {
                    if (n == 0)
                        getLoginBonus();
                    else
                        showBonusCard();
                });
            } else
                getLoginBonus();
        } else if (apiName.equals(getString(R.string.set_access_token))) {
            // 儲存TokenKey完成
            // 顯示首頁
            embedInitialContent();
        } else if (apiName.equals(getString(R.string.fbapi_get_user_data))) {
            // 讀FB個人資料成功
            if (g.isPlayerRegistered()) {
                // 連結FB帳號
                g.connectFb(this, this, true);
            } else
                showSetNameDialog();
        } else if (apiName.equals(getString(R.string.api_bind_facebook_account))) {
            // 連結FB帳號成功
            DialogFactory.showMessageDialog(this, null, getString(R.string.msg_connect_fb_success), null);
        } else if (apiName.equals(getString(R.string.api_bind_wechat_account))) {
            // 連結微信帳號成功
            DialogFactory.showMessageDialog(this, null, getString(R.string.msg_connect_wechat_success), null);
        } else if (apiName.equals(getString(R.string.api_get_badge_info))) {
            // 讀徽章資料成功
            String a = response.optString("announcement");
            String m = response.optString("mission");
            String f = response.optString("friend");

            // An empty or "0" count hides the badge; any other string is shown as it is, so "12"
            // shows 12. The same rule holds for missions and friends.
            if (a.isEmpty() || a.equals("0")) {
                announcementBadge.setVisibility(View.INVISIBLE);
            } else {
                announcementBadge.setVisibility(View.VISIBLE);
                tvAnnouncementBadge.setText(a);
            }

            if (m.isEmpty() || m.equals("0")) {
                missionBadge.setVisibility(View.INVISIBLE);
            } else {
                missionBadge.setVisibility(View.VISIBLE);
                tvMissionBadge.setText(m);
            }

            if (f.isEmpty() || f.equals("0")) {
                friendBadge.setVisibility(View.INVISIBLE);
            } else {
                friendBadge.setVisibility(View.VISIBLE);
                tvFriendBadge.setText(f);
            }
        } else if (apiName.equals(getString(R.string.api_get_checkpoint_info)))
            startActivityForResult(new Intent(this, GameActivity.class), REQUEST_START_GAME);
        else if (apiName.equals(getString(R.string.api_get_country_list)))
            embedInitialContent();
        else if (apiName.equals(getString(R.string.api_get_island_list)))
            goToCountry();
        else if (apiName.equals(getString(R.string.api_get_checkpoint_level_list)) ||
                apiName.equals(getString(R.string.api_get_ethnic_list)) ||
                apiName.equals(getString(R.string.api_get_checkpoint_list)))
            goToIsland(jumpOutLayerB4Load, false);
        else if (apiName.equals(getString(R.string.api_wechat_login))) {
            // The WeChat authorization code is handed on to load the player's WeChat data.
            String code = response.optString("code");
            checkWechatPlayer(code);
        } else if (apiName.equals(getString(R.string.wechat_api_get_user_info)))
            g.callCheckPlayerAPI(g.wechatUid, "wechat", this, this, false);
    }

    @Override
    public void apiFailed(String apiName, JSONObject response) {
        Global g = Global.getInstance(this);

        // response may be null. In that case the code is empty, matches none of the specific codes
        // below, and falls through to the generic error dialog.
        String code = response == null ? "" : response.optString("code");
        // "EMPTY PLAYER" means the server has no account for the login. Facebook goes on to load
        // profile data. WeChat links the account for a registered player, or asks a new player for
        // a nickname.
        if (apiName.equals(getString(R.string.api_check_player)) && code.equals("EMPTY PLAYER") && g.checkPlayerType != null) {
            // 檢查玩家失敗，帳號不存在
            if (g.checkPlayerType.equals("facebook"))
                startFbRegister();
            else {
                g.unfreezeUI();
                if (g.isPlayerRegistered())
                    g.connectWechat(this, this, true);
                else
                    showSetNameDialog();
            }
        } else if (apiName.equals(getString(R.string.api_wechat_login)) && code.equals("user_cancel"))
            startRegister();
        else if (!(apiName.equals(getString(R.string.api_get_login_bonus)) && code.equals("ERROR Bonus Type"))) {
            // API呼叫失敗時，解除UI的凍結狀態
            g.unfreezeUI();
            DialogFactory.showErrorDialogJSON(this, response, this::startRegister);
        }
    }

    // FB

    private void setupFbCallback() {
        // Registered once in onCreate; results arrive through callbackManager in onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker profileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Right after login the profile may still be loading. The tracker waits for the
                // first profile change, stops itself so it fires only once, and then checks the
                // player.
                if (Profile.getCurrentProfile() == null) {
                    profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                            profileTracker.stopTracking();
                            checkFbPlayer();
                        }
                    };
                } else
                    checkFbPlayer();
            }

            @Override
            public void onCancel() {
                // Cancel and error both return to the first-play dialog; error shows a message
                // first.
                startRegister();
            }

            @Override
            public void onError(FacebookException error) {
                DialogFactory.showMessageDialog(ActivityMain.this, null, getString(R.string.err_fb_login), ActivityMain.this::startRegister);
            }
        });
    }

    /**
     * 開始註冊流程，顯示首次遊玩對話框。註冊期間isRegistering為true。
     */
    private void startRegister() {
        // Does nothing for registered players, so the error and cancel paths that call it cannot
        // show the first-play dialog to them.
        if (Global.getInstance(this).isPlayerRegistered())
            return;

        isRegistering = true;
        // The three choices lead to Facebook login, WeChat login and a demo account without a
        // linked login.
        DialogFactory.showFirstPlayDialog(ActivityMain.this, ActivityMain.this::fbLogin, ActivityMain.this::wechatLogin, ActivityMain.this::demo);
    }

    private void demo() {
        // Clearing both ids makes showSetNameDialog offer an empty default name.
        Global.getInstance(this).facebookUid = null;
        Global.getInstance(this).wechatUid = null;
        showSetNameDialog();
    }

    private void fbLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }

    private void wechatLogin() {
        Global.getInstance(this).wechatLogin(this);
    }

    /**
     * 讀FB玩家資料。
     */
    private void startFbRegister() {
        // The success comes back as fbapi_get_user_data. There, a registered player links the
        // account and a new player picks a nickname.
        Global.getInstance(this).loadFbData(this, this, !Global.getInstance(this).isPlayerRegistered());
    }

    /**
     * 顯示輸入名稱對話框。
     */
    private void showSetNameDialog() {
        Global g = Global.getInstance(this);
        // The default is the WeChat name if wechatUid is set, otherwise the Facebook name if
        // facebookUid is set, otherwise empty.
        String defVal = g.wechatUid != null ? g.wechatName : (g.facebookUid != null ? g.facebookName : "");
        DialogFactory.showInputDialog(this, getString(R.string.player_nickname), getString(R.string.enter_nickname), defVal, true, new DialogFactory.InputDialogCallback() {
            @Override
            public void onInputFinish(String input) {
                // The name is kept in Global.newPlayerName, and the bag opens in new-account mode.
                // Cancel goes back to the first-play dialog.
                Global.getInstance(ActivityMain.this).newPlayerName = input;
                goToBag(BagFragment.MODE_NEW_ACCOUNT);
            }

            @Override
            public void onCancel() {
                startRegister();
            }
        });
    }

    /**
     * 顯示伺服端儲存的訊息。
     */
    public void showAlertIfExists() {
        // Runs on every content update, but the alert is cleared before it is shown, so each
        // server message appears once.
        Global g = Global.getInstance(this);
        String alert = g.alert;
        if (alert != null && !alert.isEmpty()) {
            // 清空Global.alert表示只顯示一次
            g.alert = null;
            DialogFactory.showMessageDialog(this, null, alert, null);
        }
    }

    /**
     * 設定是否關閉遊戲音樂。
     *
     * @param off 是否關閉
     */
    private void setMusicOff(boolean off) {
        // Returns early when the setting is already in the requested state. apply() writes the
        // preference in the background. Music is resumed only while a fragment is shown.
        if (Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_music_off), false) == off)
            return;

        SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
        editor.putBoolean(getString(R.string.key_music_off), off);
        editor.apply();
        if (off)
            pauseBgm();
        else if (getCurrentFirstLevelFragment() != null)
            startBgm();
        updateMusicBtn();
    }

    /**
     * 設定是否關閉音效。
     *
     * @param off 是否關閉
     */
    private void setSoundOff(boolean off) {
        // Only stores the flag and updates the icon; nothing is played or stopped here.
        if (Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_sound_off), false) == off)
            return;

        SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
        editor.putBoolean(getString(R.string.key_sound_off), off);
        editor.apply();
        updateSoundBtn();
    }

    /**
     * 讀取登入獎勵。
     */
    private void getLoginBonus() {
        // An empty bonus queue ends the chain, releases the frozen UI and closes the card screen.
        if (Global.getInstance(this).loginBonus.isEmpty()) {
            // 沒有獎勵需要領取，解除UI的凍結狀態
            Global.getInstance(this).unfreezeUI();
            // An earlier day's card screen may still be up; leave it as LoginRewardReceiver does.
            if (getCurrentFragment() instanceof LoginRewardFragment)
                embedInitialContent();
            return;
        }

        // Requests the first queued day as a string. The entry is removed in apiSuccess, not here,
        // so calling again before the response arrives requests the same day.
        Global.getInstance(this).getLoginBonus(String.valueOf(Global.getInstance(this).loginBonus.get(0)), this, this, true);
    }

    private void showBonusCard() {
        embedFragment(LoginRewardFragment.newInstance());
    }

    /**
     * 進入購買 HP 畫面
     */
    private void goToBuyHp() {
        // An OK result opens the diamond shop (REQUEST_BUY_HP in onActivityResult).
        startActivityForResult(new Intent(this, HpActivity.class), REQUEST_BUY_HP);
    }

    private void showSettings() {
        // The animating flag keeps show and hide from overlapping. Each sets it, and it is cleared
        // when the last ring button finishes appearing or the ring finishes shrinking.
        if (animating)
            return;

        settingsTap.setVisibility(View.VISIBLE);
        settingsRing.setVisibility(View.VISIBLE);
        updateSelectedBtn(getCurrentFirstLevelFragment());

        // 展開設定轉盤，之後依序顯示轉盤上的按鈕
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.settings_ring_expand);
        settingsRing.startAnimation(animation);
        animating = true;

        // Buttons are hidden first and then pop in one by one after the ring expands, at 600, 700,
        // 800 and 900 ms, each with a click sound. Only the last one, about, clears the animating
        // flag when its animation ends.
        for (int i = 0; i < 4; i++) {
            settingsRingBtns[i].setVisibility(View.INVISIBLE);
            ImageButton b = settingsRingBtns[i];
            boolean lastBtn = i == 3;
            settingsRing.postDelayed(() -> {
                b.setVisibility(View.VISIBLE);
                Animation a = AnimationUtils.loadAnimation(ActivityMain.this, R.anim.btn_appear);
                if (lastBtn)
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                        }
                    });
                b.startAnimation(a);
                Global.getInstance(this).playSound(R.raw.btn_click);
            }, 600 + i * 100);
        }
    }

    private void hideSettings() {
        if (animating)
            return;
        animating = true;

        // The tap layer hides at once, so onBackPressed stops treating the ring as open. Buttons
        // then disappear in reverse order, about first, at 0, 100, 200 and 300 ms.
        settingsTap.setVisibility(View.INVISIBLE);
        for (int i = 0; i < 4; i++) {
            ImageButton b = settingsRingBtns[3 - i];
            settingsRing.postDelayed(() -> {
                Animation a = AnimationUtils.loadAnimation(ActivityMain.this, R.anim.btn_disappear);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        b.setVisibility(View.INVISIBLE);
                    }
                });
                b.startAnimation(a);
            }, i * 100);
        }

        // The ring starts shrinking at 500 ms. When it ends, the ring hides, the settings button
        // loses its highlight through updateSelectedBtn, and the flag clears.
        settingsRing.postDelayed(() -> {
            Animation shrink = AnimationUtils.loadAnimation(this, R.anim.settings_ring_shrink);
            shrink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    settingsRing.setVisibility(View.INVISIBLE);
                    updateSelectedBtn(getCurrentFirstLevelFragment());
                    animating = false;
                }
            });
            settingsRing.startAnimation(shrink);
        }, 500);
    }

    private void showGuide() {
        for (View v : guideViews)
            v.setVisibility(View.VISIBLE);
    }

    private void hideGuide() {
        for (View v : guideViews)
            v.setVisibility(View.INVISIBLE);
    }

    private void startGame() {
        // The success arrives in apiSuccess as api_get_checkpoint_info, which starts GameActivity.
        Global.getInstance(this).loadCheckpointInfo(this, this, true);
    }

    public void onClick(View view) {
        // Views tagged "disable_when_register" are blocked during registration and while a
        // login-reward card is on screen. Untagged views always go through.
        if (view.getTag() != null && view.getTag().equals("disable_when_register")) {
            if (isRegistering) {
                DialogFactory.showErrorDialog(this, getString(R.string.register_first), null);
                return;
            } else if (getCurrentFirstLevelFragment() instanceof LoginRewardFragment) {
                DialogFactory.showErrorDialog(this, getString(R.string.receiving_login_reward), null);
                return;
            }
        }

        FirstLevelFragment f = getCurrentFirstLevelFragment();

        switch (view.getId()) {
            case R.id.btn_left:
                if (f == null)
                    break;
                // Side button modes: BTN_MODE_BACK acts as back, BTN_MODE_CUSTOM runs the fragment's own
                // action, and any other mode does nothing.
                switch (f.getLeftBtnMode()) {
                    case FirstLevelFragment.BTN_MODE_BACK:
                        onBackPressed();
                        break;
                    case FirstLevelFragment.BTN_MODE_CUSTOM:
                        f.leftBtnCustomAction();
                        break;
                }
                break;
            case R.id.btn_right:
                if (f == null)
                    break;
                switch (f.getRightBtnMode()) {
                    case FirstLevelFragment.BTN_MODE_BACK:
                        onBackPressed();
                        break;
                    case FirstLevelFragment.BTN_MODE_CUSTOM:
                        f.rightBtnCustomAction();
                        break;
                }
                break;
            case R.id.btn_avatar:
                goToProfile(false);
                break;
            case R.id.btn_bag:
                goToBag(BagFragment.MODE_VIEW_CARD);
                break;
            case R.id.btn_shop:
                goToShop(false);
                break;
            case R.id.btn_mission:
                goToMission();
                break;
            case R.id.btn_friends:
                goToFriend(false);
                break;
            case R.id.btn_music:
                setMusicOff(!Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_music_off), false));
                break;
            case R.id.btn_sound:
                setSoundOff(!Global.getInstance(this).getLocalStorage().getBoolean(getString(R.string.key_sound_off), false));
                break;
            case R.id.btn_guide:
                showGuide();
                hideSettings();
                break;
            case R.id.btn_about:
                // Shows a delete-account confirmation when Global allows deletion; otherwise shows
                // the app version, with a suffix on a test server.
                if (Global.getInstance(this).canDeleteAccount())
                    DialogFactory.showYesNoDialog(this, getString(R.string.remove_player), getString(R.string.remove_player_detail), () -> Global.getInstance(this).deleteAccount(this, this, true), null);
                else {
                    try {
                        String ver = "\u7248\u672c\u865f\uff1a" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        if (Global.getInstance(ActivityMain.this).isTestServer())
                            ver += getString(R.string.test_server);
                        DialogFactory.showMessageDialog(this, getString(R.string.cd_btn_about), ver, null);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_settings:
                showSettings();
                break;
            case R.id.btn_diamond:
                goToShop(true);
                break;
            case R.id.btn_hp:
                goToHp();
                break;
            case R.id.btn_announcement:
                goToAnnouncement();
                break;
            case R.id.settings_tap:
                hideSettings();
                break;
            case R.id.guide_tap:
                hideGuide();
                break;
            // Any id not listed above, including tagged views with no case, gets the not-ready
            // dialog.
            default:
                DialogFactory.showNotReadyDialog(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The checks run in order. A frozen UI ignores Back. An open ring is closed. The fragment
        // may consume Back. Any fragment other than the world map returns to the initial content.
        // Only on the world map, or with no fragment, is exit confirmed, and yes calls the default
        // back handling. The side buttons' back mode calls this method too, so the same rules
        // apply to them.
        if (Global.getInstance(this).isUiFrozen())
            return;

        if (settingsTap.getVisibility() == View.VISIBLE) {
            hideSettings();
            return;
        }

        FirstLevelFragment f = getCurrentFirstLevelFragment();
        if (f != null && f.onBackPressed())
            return;

        if (f != null && !(f instanceof WorldMapFragment))
            embedInitialContent();
        else
            DialogFactory.showYesNoDialog(this, null, getString(R.string.exit_app_hint), super::onBackPressed, null);
    }

    /**
     * 當玩家資料有任何更新，會redirect到這個function,重新跑Ui上有用到私人資料的部分，像是diamond和頭像
     */
    public void playerInfoChanged() {
        // Called from onCreate and from PlayerInfoChangeReceiver. The avatar is refreshed through
        // updateSelectedBtn.
        updateSelectedBtn(getCurrentFirstLevelFragment());
        updateDiamond();
        updateHp();
    }

    /**
     * WorldMapFragment.OnChooseCountryListener implementation
     */
    @Override
    public void goToCountryFromWorldMap() {
        goToCountry();
    }

    @Override
    public void onPlayerAdded() {
        // After an account is created, the profile opens in new-account mode.
        goToProfile(true);
    }

    @Override
    public void onCancelCreateAccount() {
        // Returns to the initial content and reopens the first-play dialog.
        embedInitialContent();
        startRegister();
    }

    @Override
    public void onExitChangeAvatar() {
        goToProfile(false);
    }

    @Override
    public void enterWorldMapClicked() {
        // Ends registration: the bonus chain starts (an empty queue just unfreezes the UI), and
        // clearing isRegistering unlocks the tagged buttons.
        embedInitialContent();
        getLoginBonus();
        isRegistering = false;
    }

    @Override
    public void changeAvatarClicked() {
        goToBag(BagFragment.MODE_CHANGE_AVATAR);
    }

    /**
     * FriendFragment.FriendEventListener implementation
     */
    @Override
    public void backToHpFromFriend() {
        goToHp();
    }

    @Override
    public void goToFriendFromHp() {
        goToFriend(true);
    }

    /**
     * CountryFragment.CountryEventListener implementation
     */
    @Override
    public void goToWorldMapFromCountry() {
        embedInitialContent();
    }

    @Override
    public void goToIslandFromCountry() {
        // The country screen always opens the island at layer 3.
        goToIsland(3, false);
    }

    /**
     * IslandFragment.IslandEventListener implementation
     */
    @Override
    public void requestUpdateLeftRightBtn(IslandFragment f) {
        updateLeftRightBtn(f);
    }

    @Override
    public void backToCountryFromIsland() {
        goToCountry();
    }

    /**
     * TeamFragment.TeamFragmentListener implementation
     */
    @Override
    public void backFromTeamPage() {
        // Leaving the team page returns without a list reload, as after a failed stage.
        goToJumpOutLayer(false);
    }

    private class FbLoginRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lets other screens start Facebook login while this activity is resumed.
            fbLogin();
        }
    }

    private class WechatLoginRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            wechatLogin();
        }
    }

    private class PlayerInfoChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerInfoChanged();
        }
    }

    private class BadgeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBadge();
        }
    }

    private class DiamondChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDiamond();
        }
    }

    private class HpChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHp();
        }
    }

    private class HpNotEnoughReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens HpActivity for a result; an OK result then goes to the diamond shop.
            goToBuyHp();
        }
    }

    private class TeammateNavigationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            goToChooseTeammate();
        }
    }

    private class LoginRewardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty queue just returns to the initial content; otherwise the next day's bonus
            // is requested.
            if (Global.getInstance(context).loginBonus.isEmpty())
                embedInitialContent();
            else
                getLoginBonus();
        }
    }

    private class StartGameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startGame();
        }
    }

    private class CannotConnectBillingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogFactory.showErrorDialog(ActivityMain.this, getString(R.string.cannot_connect_play_store), null);
        }
    }

    private class PurchaseErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogFactory.showErrorDialog(ActivityMain.this, getString(R.string.purchase_fail), null);
        }
    }

    private class BuyDiamondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The amount defaults to 0, and then nothing is shown. The message is the bought or
            // retrieved prefix, then the amount, then the diamond suffix; with 100, for example,
            // the amount reads 100 between the two strings.
            int amount = intent.getIntExtra("buy_diamond", 0);
            boolean isRetrieve = intent.getBooleanExtra("is_retrieve", false);
            if (amount != 0)
                DialogFactory.showMessageDialog(ActivityMain.this, null, getString(isRetrieve ? R.string.msg_retrieve_diamond : R.string.msg_bought_diamond) + amount + getString(R.string.amount_of_diamond), null);
        }
    }

    private class BuyDiamondFailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isRetrieve = intent.getBooleanExtra("is_retrieve", false);
            // Failures while retrieving earlier purchases are not shown. Other failures offer a
            // retry that queries purchases again.
            if (!isRetrieve)
                DialogFactory.showRetryDialog(ActivityMain.this, null, getString(R.string.msg_get_diamond_fail),
                        () -> Global.getInstance(context).queryPurchases(), null);
        }
    }

    private class JumpOutStageLayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a missing "pass" navigates without a list reload.
            boolean pass = intent.getBooleanExtra("pass", false);
            goToJumpOutLayer(pass);
        }
    }

    private class GoToBuyDiamondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            goToShop(true);
        }
    }
}
