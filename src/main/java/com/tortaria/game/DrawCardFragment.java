/*
 * A card-draw panel that runs a small state machine: idle, spinning, showing a card, or out of
 * diamonds. In diamond mode, confirm asks Global.drawCard to call the server with this fragment as
 * the receiver. apiSuccess stores the returned picture name and starts the spin, while a "Diamond
 * is not enough" failure switches to the no-diamond state. In free mode, confirm starts the spin
 * directly, and confirm on the shown card sends ACTION_FREE_CARD_RECEIVED as a local broadcast.
 * Every state change is followed by refreshViews, which sets the image and buttons from state and
 * mode.
 */
package com.tortaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONObject;

public class DrawCardFragment extends ArgumentFragment implements View.OnClickListener, ApiReceiver, Animation.AnimationListener {
    /**
     * Bundle key under which newInstance stores the mode and loadArguments reads it back.
     */
    private static final String ARG_MODE = "mode";

    /**
     * Local broadcast action sent only in free mode, when confirm is pressed on the shown card.
     */
    static final String ACTION_FREE_CARD_RECEIVED = "com.tortaria.game.FREE_CARD_RECEIVED";

    /**
     * Panel states; refreshViews and onClick both switch on these values.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ANIMATING = 1;
    private static final int STATE_SHOWING_CARD = 2;
    private static final int STATE_NO_DIAMOND = 3;

    static final int MODE_COST_DIAMOND = 0;
    static final int MODE_FREE_CARD = 1;

    /**
     * Current state; set to idle in onCreate and changed by clicks, API callbacks and the end of
     * the spin animation.
     */
    private int state;
    /**
     * Stays 0, which is MODE_COST_DIAMOND, when the fragment has no arguments.
     */
    private int mode;

    /**
     * Picture name taken from the draw response; it is shown only in diamond mode, because free
     * mode reads Global's cardPic instead.
     */
    private String cardPic;

    /**
     * Called when confirm is pressed in the no-diamond state; cleared in onDetach so a detached
     * fragment makes no host callbacks.
     */
    public DrawCardListener listener;

    private ImageButton btnConfirm;
    private ImageButton btnCancel;
    private ImageView ivDrawCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = STATE_IDLE;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE);
        }
    }

    /**
     * The mode goes into the arguments bundle rather than a field, so loadArguments can restore it
     * when the fragment is recreated.
     */
    public static DrawCardFragment newInstance(int mode) {
        DrawCardFragment fragment = new DrawCardFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_draw_card, container, false);

        btnConfirm = v.findViewById(R.id.btn_confirm);
        btnCancel = v.findViewById(R.id.btn_cancel);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        ivDrawCard = v.findViewById(R.id.iv_draw_card);

        // Buttons and image match the current state as soon as the views exist.
        refreshViews();

        return v;
    }

    private void refreshViews() {

        // Drawable lookups need a Context, so nothing is updated while the fragment is detached.
        if (getContext() == null) {
            return;
        }

        switch (state) {
            case STATE_IDLE:
                btnConfirm.setEnabled(true);

                if (mode == MODE_COST_DIAMOND) {
                    ivDrawCard.setImageResource(R.drawable.shop_drawcard_5);
                } else {
                    ivDrawCard.setImageResource(R.drawable.image_get_card);
                }
                btnCancel.setVisibility(View.GONE);
                break;
            // Confirm is disabled during the spin, so a second press cannot start another draw.
            case STATE_ANIMATING:
                btnConfirm.setEnabled(false);
                ivDrawCard.setImageResource(R.drawable.shop_drawcard_5);
                btnCancel.setVisibility(View.GONE);
                break;
            case STATE_SHOWING_CARD:
                btnConfirm.setEnabled(true);
                // Diamond mode shows the picture from the server response; free mode shows the one
                // held by Global.
                ivDrawCard.setImageDrawable(AppResource.getDrawableFromAssets(getContext(),
                        getMode() == MODE_COST_DIAMOND ? cardPic : Global.getInstance(getContext()).cardPic));
                btnCancel.setVisibility(View.GONE);
                break;
            // This is the only state that shows cancel, which returns the panel to idle.
            case STATE_NO_DIAMOND:
                btnConfirm.setEnabled(true);
                ivDrawCard.setImageResource(R.drawable.shop_diamondnotenough);
                btnCancel.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_confirm:
                switch (state) {
                    case STATE_IDLE:
                        switch (getMode()) {
                            case MODE_COST_DIAMOND:
                                // Diamond mode leaves the state unchanged here; the spin starts
                                // from apiSuccess, and a failure is handled in apiFailed.
                                Global.getInstance(v.getContext()).drawCard(this, getActivity(), true);
                                break;
                            case MODE_FREE_CARD:
                                // Free mode needs no server call, so it switches to the spinning
                                // view and starts the animation at once.
                                state = STATE_ANIMATING;
                                refreshViews();
                                startSpin();
                                break;
                        }
                        break;
                    case STATE_SHOWING_CARD:
                        switch (getMode()) {
                            case MODE_COST_DIAMOND:
                                // After a paid card is shown, confirm returns to idle so another
                                // card can be bought.
                                state = STATE_IDLE;
                                refreshViews();
                                break;
                            case MODE_FREE_CARD:
                                // Free mode stays on the shown card and only announces the reward
                                // by broadcast.
                                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent(ACTION_FREE_CARD_RECEIVED));
                                break;
                        }
                        break;
                    case STATE_NO_DIAMOND:
                        if (listener != null) {
                            listener.drawCardNoDiamond();
                        }
                        break;
                }
                break;
            case R.id.btn_cancel:
                state = STATE_IDLE;
                refreshViews();
                break;
        }
    }

    private void startSpin() {
        if (getContext() == null) {
            return;
        }

        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.card_spin);
        rotateAnimation.setAnimationListener(this);
        // State is set here as well because the diamond path reaches this method from apiSuccess
        // while still idle.
        state = STATE_ANIMATING;

        ivDrawCard.startAnimation(rotateAnimation);
        Global.getInstance(getContext()).playSound(R.raw.draw_card);
    }

    @Override
    public void apiSuccess(@NonNull String apiName, @NonNull JSONObject response) {

        if (getContext() == null) {
            return;
        }

        // Only the draw-card response is acted on; any other API name is ignored.
        if (apiName.equals(getString(R.string.api_draw_card))) {

            if (getContext() == null) {
                return;
            }

            JSONObject data = response.optJSONObject("info");
            cardPic = data.optString("pic");
            startSpin();
        }
    }

    @Override
    public void apiFailed(@NonNull String apiName, JSONObject errorJSON) {

        // Only this exact error code switches to the no-diamond view. Any other failure, including
        // a null error object, shows an error dialog and leaves the state unchanged.
        if(errorJSON != null && errorJSON.optString("code").equals("Diamond is not enough")) {
            state = STATE_NO_DIAMOND;

            if(getContext() != null) {
                Global.getInstance(getContext()).playSound(R.raw.no_diamond_sound);
            }

            refreshViews();
        } else {
            DialogFactory.showErrorDialogJSON(getActivity(), errorJSON, null);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // The end of the spin animation is the only way into STATE_SHOWING_CARD.
        state = STATE_SHOWING_CARD;
        refreshViews();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    private int getMode() {
        return mode;
    }

    /**
     * Lets the host react when the player confirms on the not-enough-diamonds image.
     */
    public interface DrawCardListener {
        void drawCardNoDiamond();
    }
}
