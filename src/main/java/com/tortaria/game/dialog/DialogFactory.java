/*
 * Builds and shows the game's custom dialogs on top of AlertDialog, each inflated from its own
 * layout. Most public methods pass a layout and a DialogListener to the private showDialog.
 * showDialog makes the window transparent, fills in title and message, wires the close button to
 * cancel, and sends taps on the numbered buttons to onBtnClick by view id. The caller then adjusts
 * images or visibility on the dialog that is already showing. Buttons that dismiss run their
 * action directly, while buttons that cancel share the onCancel path with the close button and,
 * when cancelable, the back key. The settings dialogs read from the Global singleton and write
 * back to it.
 */
package com.tortaria.game.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.tortaria.game.Global;
import com.tortaria.game.R;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.SoundImageButton;

import org.json.JSONObject;

public class DialogFactory {
    /**
     * Used by showInputDialog: onInputFinish receives the raw entered text, and onCancel fires on
     * any cancel of that dialog.
     */
    public interface InputDialogCallback {
        void onInputFinish(String text);

        void onCancel();
    }

    /**
     * Returns null only when activity is null; otherwise the dialog is already showing on return,
     * so callers can look up its views. Title and message are set only when non-empty, so the
     * layout's own text stays otherwise. With canCancel false the close button is hidden and the
     * back key does nothing, but code can still call cancel to reach onCancel.
     */
    private static AlertDialog showDialog(Activity activity, int layout
            , String title, String msg
            , final DialogListener dialogListener, boolean canCancel) {
        if (activity == null) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(canCancel)
                .setOnCancelListener(dialogListener != null ? dialog1 -> dialogListener.onCancel((AlertDialog) dialog1) : null)
                .show();
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own artwork form the visible
            // dialog shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        AppCompatTextView tvTitle = dialog.findViewById(R.id.tv_title);
        if (tvTitle != null && title != null && !title.isEmpty()) {
            tvTitle.setText(title);
        }
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        if (tvMessage != null && msg != null && !msg.isEmpty()) {
            tvMessage.setText(msg);
        }
        ImageButton btnX = dialog.findViewById(R.id.btn_x);
        ImageButton btnDialog1 = dialog.findViewById(R.id.dialog_btn_1);
        ImageButton btnDialog2 = dialog.findViewById(R.id.dialog_btn_2);
        ImageButton btnDialog3 = dialog.findViewById(R.id.dialog_btn_3);
        if (btnX != null) {
            // The close button is hidden when the dialog is not cancelable; otherwise a tap goes
            // through cancel, so onCancel runs just as it does for the back key.
            if (!canCancel) {
                btnX.setVisibility(View.GONE);
            } else {
                btnX.setOnClickListener(view -> {
                    dialog.cancel();
                });
            }
        }
        // Without a listener, the numbered buttons get no click handler.
        if (dialogListener == null) return dialog;
        // One shared handler serves all numbered buttons; onBtnClick tells them apart by view id,
        // e.g. a tap on the second button arrives as R.id.dialog_btn_2.
        View.OnClickListener listener = view -> dialogListener.onBtnClick(dialog, view.getId());
        if (btnDialog1 != null) {
            btnDialog1.setOnClickListener(listener);
        }
        if (btnDialog2 != null) {
            btnDialog2.setOnClickListener(listener);
        }
        if (btnDialog3 != null) {
            btnDialog3.setOnClickListener(listener);
        }
        return dialog;
    }

    /**
     * Button 1 runs yes and button 2 runs no, each after dismiss, so neither reaches the empty
     * onCancel. The dialog is not cancelable, so these buttons are the way out. yesBtn and noBtn
     * are drawable ids that replace the two button images.
     */
    public static AlertDialog showYesNoDialog(Activity activity, String title, String msg
            , final Runnable yes, final Runnable no, int yesBtn, int noBtn) {
        AlertDialog dialog = showDialog(activity, R.layout.dialog_message, title, msg, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                dialog.dismiss();
                if (id == R.id.dialog_btn_1) {
                    if (yes != null) yes.run();
                } else if (id == R.id.dialog_btn_2) {
                    if (no != null) no.run();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
            }
        }, false);
        if (dialog == null) return null;
        ImageButton btnDialog1 = dialog.findViewById(R.id.dialog_btn_1);
        ImageButton btnDialog2 = dialog.findViewById(R.id.dialog_btn_2);
        if (btnDialog1 != null) {
            btnDialog1.setImageResource(yesBtn);
        }
        if (btnDialog2 != null) {
            btnDialog2.setImageResource(noBtn);
        }
        return dialog;
    }

    /**
     * Same dialog with the default OK and cancel button images.
     */
    public static AlertDialog showYesNoDialog(Activity activity, String title, String msg
            , final Runnable yes, final Runnable no) {
        return showYesNoDialog(activity, title, msg, yes, no, R.drawable.btn_ok, R.drawable.btn_cancel);
    }

    /**
     * The button calls cancel rather than dismiss, so the button, the close button and the back
     * key all end in onCancel, and completion runs once whichever is used. The second button is
     * hidden, which leaves a single acknowledgement button.
     */
    public static AlertDialog showMessageDialog(Activity activity, String title, String msg, final Runnable completion) {
        AlertDialog dialog = showDialog(activity, R.layout.dialog_message, title, msg, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                dialog.cancel();
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (completion != null) completion.run();
            }
        }, true);
        if (dialog == null) return null;
        ((ImageButton) dialog.findViewById(R.id.dialog_btn_2)).setVisibility(View.GONE);
        return dialog;
    }

    /**
     * code is looked up in the error table; when there is no entry, the code string itself is
     * shown. That fallback is how callers pass ready-made message text through this method.
     */
    public static AlertDialog showErrorDialog(Activity activity, String code, Runnable completion) {
        if (activity == null) return null;
        Global global = Global.getInstance(activity);
        String errMsg = global.errMsgTable.get(code);
        return showMessageDialog(activity, null, errMsg != null ? errMsg : code, completion);
    }

    public static AlertDialog showErrorDialogJSON(Activity activity, JSONObject errJson, Runnable completion) {
        // A null error object is handled as a null code.
        if (errJson == null) return showErrorDialog(activity, null, completion);
        // optString returns an empty string for a missing code, which falls to the default branch
        // and shows the object's message.
        switch (errJson.optString("code")) {
            case "wechat_not_installed":
                if (activity == null) {
                    if (completion != null) completion.run();
                    return null;
                }
                return showErrorDialog(activity, activity.getString(R.string.msg_no_wechat_pay), completion);
            // A user-cancelled action gets no message: completion runs at once and no dialog is
            // returned.
            case "user_cancel":
                if (completion != null) completion.run();
                return null;
            default:
                return showErrorDialog(activity, errJson.optString("message"), completion);
        }
    }

    /**
     * Buttons 1, 2 and 3 run fb, wx and demo respectively, then dismiss. The dialog is not
     * cancelable; if code cancels it, onCancel opens a fresh copy with the same callbacks.
     */
    public static AlertDialog showFirstPlayDialog(final Activity activity, final Runnable fb, final Runnable wx, final Runnable demo) {
        AlertDialog dialog = showDialog(activity, R.layout.dialog_new_account, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                if (id == R.id.dialog_btn_1) {
                    if (fb != null) fb.run();
                } else if (id == R.id.dialog_btn_2) {
                    if (wx != null) wx.run();
                } else if (id == R.id.dialog_btn_3) {
                    if (demo != null) demo.run();
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                showFirstPlayDialog(activity, fb, wx, demo);
            }
        }, false);
        if (dialog == null) return null;
        SoundImageButton btnFb = dialog.findViewById(R.id.dialog_btn_1);
        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        if (btnFb != null) {
            // The first button and the message text both follow isFbEnabled, so the text variant
            // always matches whether that button is shown.
            btnFb.setVisibility(Global.getInstance(activity).isFbEnabled() ? View.VISIBLE : View.GONE);
        }
        if (tvMessage != null) {
            tvMessage.setText(Global.getInstance(activity).isFbEnabled()
                    ? R.string.social_login_text_fb : R.string.social_login_text_no_fb);
        }
        return dialog;
    }

    /**
     * Only button 1 submits; taps with any other id are ignored. With noEmpty, input that is empty
     * after trimming, such as three spaces, sets an error on the field and keeps the dialog open.
     * Otherwise the untrimmed text goes to onInputFinish before dismiss. Cancel, the close button
     * and the back key all lead to callback.onCancel.
     */
    public static AlertDialog showInputDialog(final Activity activity, String title, String hint, String defaultText, final boolean noEmpty
            , final InputDialogCallback callback) {
        AlertDialog dialog = showDialog(activity, R.layout.dialog_input, title, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                if (id != R.id.dialog_btn_1) return;
                EditText editText = dialog.findViewById(R.id.et_input);
                if (editText == null) {
                    dialog.dismiss();
                    return;
                }
                if (noEmpty) {
                    if (editText.getText().toString().trim().isEmpty()) {
                        editText.setError(activity.getString(R.string.err_field_empty));
                        return;
                    }
                }
                if (callback != null) {
                    callback.onInputFinish(editText.getText().toString());
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }, true);
        if (dialog == null) return null;
        DialogView dialogView = dialog.findViewById(R.id.dialog);
        // The hint and initial text are applied through DialogView once the dialog is showing.
        if (dialogView != null) dialogView.setInputHint(hint, defaultText);
        return dialog;
    }

    /**
     * Builds the dialog directly, with no listener or buttons: just an image on a transparent
     * window that the user can cancel.
     */
    public static AlertDialog showFullImageDialog(Activity activity, Drawable drawable) {
        if (activity == null) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_full_image)
                .setCancelable(true)
                .show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImageView imageView = dialog.findViewById(R.id.dialog_full_image);
        imageView.setImageDrawable(drawable);
        return dialog;
    }

    /**
     * sn is 1-based and indexes the bonus_diamond and bonus_cards arrays after subtracting one, so
     * sn 3 reads index 2 of each; it must lie between 1 and the array length. The button runs
     * completion and then dismisses. Because dismiss does not fire onCancel, completion runs once.
     */
    public static AlertDialog showBonusDialog(Activity activity, String msg, int sn, final Runnable completion) {
        AlertDialog dialog = showDialog(activity, R.layout.dialog_login_bonus, null, msg, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                switch (id) {
                    case R.id.dialog_btn_1:
                        if (completion != null) completion.run();
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (completion != null) completion.run();
            }
        }, false);
        if (dialog == null) return null;
        sn -= 1;
        int diamond = activity.getResources().getIntArray(R.array.bonus_diamond)[sn];
        int card = activity.getResources().getIntArray(R.array.bonus_cards)[sn];
        View rowDiamond = dialog.findViewById(R.id.diamond_row);
        View rowCard = dialog.findViewById(R.id.card_row);
        // A row whose amount is zero or less is hidden instead of showing 0.
        if (diamond > 0) {
            ((TextView) rowDiamond.findViewById(R.id.tv_diamond)).setText(String.valueOf(diamond));
        } else {
            rowDiamond.setVisibility(View.GONE);
        }
        if (card > 0) {
            ((TextView) rowCard.findViewById(R.id.tv_card)).setText(String.valueOf(card));
        } else {
            rowCard.setVisibility(View.GONE);
        }
        return dialog;
    }

    public static AlertDialog showNotReadyDialog(Activity activity) {
        if (activity == null) return null;
        return showErrorDialog(activity, activity.getString(R.string.not_ready), null);
    }

    /**
     * The checkboxes are filled from Global after show. The OK button calls cancel, and the cancel
     * listener copies all four checkbox values back into Global before completion runs.
     * setCancelable(false) blocks only the back key and outside taps, so every exit through OK
     * saves the values.
     */
    public static AlertDialog showDebugModeDialog(Activity activity, final Runnable completion) {
        if (activity == null) return null;
        final Global global = Global.getInstance(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_debug_mode)
                .setCancelable(false)
                .setOnCancelListener(dialog1 -> {
                    // The DebugDialog root is looked up on the dialog instance passed to the
                    // listener.
                    DebugDialog debugDialog = ((AlertDialog) dialog1).findViewById(R.id.dialog);
                    global.setFreeEnter(debugDialog.isFreeEnter());
                    global.setSkipAnim(debugDialog.isSkipAnim());
                    global.setDeleteAccount(debugDialog.isDeleteAccount());
                    global.setExCandle(debugDialog.isExCandle());
                    if (completion != null) completion.run();
                })
                .show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((DebugDialog) dialog.findViewById(R.id.dialog)).setFreeEnter(global.isFreeEnter());
        ((DebugDialog) dialog.findViewById(R.id.dialog)).setSkipAnim(global.canSkipAnim());
        ((DebugDialog) dialog.findViewById(R.id.dialog)).setDeleteAccount(global.canDeleteAccount());
        ((DebugDialog) dialog.findViewById(R.id.dialog)).setExCandle(global.isExCandle());
        ImageButton btnOk = dialog.findViewById(R.id.dialog_btn_1);
        btnOk.setOnClickListener(view -> dialog.cancel());
        return dialog;
    }

    /**
     * OK writes the uppercase, red-vowel and game-mode choices into Global, then dismisses. The
     * cancel button and the back key close the dialog without saving.
     */
    public static AlertDialog showWordSettingDialog(Activity activity) {
        if (activity == null) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_word_settings)
                .setCancelable(true)
                .show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        WordSettingDialog settingDialog = dialog.findViewById(R.id.dialog);
        settingDialog.setUppercase(Global.getInstance(activity).isUppercase());
        settingDialog.setRedVowels(Global.getInstance(activity).isRedVowels());
        settingDialog.setGameMode(Global.getInstance(activity).getGameMode());
        ImageButton btnOk = dialog.findViewById(R.id.dialog_btn_1);
        ImageButton btnCancel = dialog.findViewById(R.id.dialog_btn_2);
        btnOk.setOnClickListener(view -> {
            Global.getInstance(view.getContext()).setUppercase(settingDialog.isUppercase());
            Global.getInstance(view.getContext()).setRedVowels(settingDialog.isRedVowels());
            Global.getInstance(view.getContext()).setGameMode(settingDialog.getGameMode());
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            dialog.cancel();
        });
        return dialog;
    }

    /**
     * Plays the reward sound, then shows the count between two localized strings in a plain
     * message dialog.
     */
    public static AlertDialog showGetDiamondDialog(Activity activity, String counts, Runnable completion){
        if (activity == null) return null;
        Global.getInstance(activity).playSound(R.raw.reward_sound);
        return showMessageDialog(activity, null, activity.getString(R.string.got) + counts + activity.getString(R.string.amount_of_diamond), completion);
    }

    /**
     * Button 1 dismisses and then runs exit; button 2, the close button and the back key all
     * cancel, which runs cancel.
     */
    public static AlertDialog showGamePauseDialog(Activity activity, final Runnable exit, final Runnable cancel) {
        return showDialog(activity, R.layout.dialog_game_pause, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                if (id == R.id.dialog_btn_1) {
                    dialog.dismiss();
                    if (exit != null) exit.run();
                } else if (id == R.id.dialog_btn_2) {
                    dialog.cancel();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (cancel != null) cancel.run();
            }
        }, true);
    }

    /**
     * img becomes the DialogView background, and left and right are button image ids. A null
     * handler hides its button, so onBtnClick can only run handlers whose buttons are visible. The
     * dialog is not cancelable, and each button dismisses before running its handler.
     */
    public static AlertDialog showImageTwoBtnDialog(Activity activity, int img, int left, int right, final Runnable leftHandler, final Runnable rightHandler) {
        if (activity == null) return null;
        AlertDialog dialog = showDialog(activity, R.layout.dialog_image_two_btn, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                dialog.dismiss();
                if (id == R.id.dialog_btn_1) {
                    leftHandler.run();
                } else if (id == R.id.dialog_btn_2) {
                    rightHandler.run();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
            }
        }, false);
        DialogView dialogView = dialog.findViewById(R.id.dialog);
        dialogView.setBackgroundResource(img);
        ImageButton btnLeft = dialogView.findViewById(R.id.dialog_btn_1);
        ImageButton btnRight = dialogView.findViewById(R.id.dialog_btn_2);
        if (leftHandler == null) {
            btnLeft.setVisibility(View.GONE);
        } else {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setImageResource(left);
        }
        if (rightHandler == null) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setImageResource(right);
        }
        return dialog;
    }

    /**
     * Picks the pass or fail sound and background. retry goes on the left button and next on the
     * right; either may be null, which hides that button.
     */
    public static AlertDialog showGameEndDialog(Activity activity, boolean isPassed, final Runnable retry, final Runnable next) {
        if (activity == null) return null;
        Global.getInstance(activity).playSound(isPassed ? R.raw.pass_sound : R.raw.fail_sound);
        return showImageTwoBtnDialog(activity
                , isPassed ? R.drawable.bg_pop_dailymission_result_pass : R.drawable.bg_pop_dailymission_result_fail
                , R.drawable.btn_tryangin, R.drawable.btn_next
                , retry
                , next);
    }

    /**
     * Button 1 dismisses and runs ok, while button 2, the close button and the back key all cancel
     * and run cancel.
     */
    public static AlertDialog showCandleDialog(Activity activity, final Runnable ok, final Runnable cancel) {
        return showDialog(activity, R.layout.dialog_candle_hint, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                if (id == R.id.dialog_btn_1) {
                    dialog.dismiss();
                    if (ok != null) ok.run();
                } else if (id == R.id.dialog_btn_2) {
                    dialog.cancel();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (cancel != null) cancel.run();
            }
        }, true);
    }

    /**
     * The button cancels, so completion runs through onCancel whether the user taps the button,
     * the close button or back. The card image comes from AppResource for cardSn.
     */
    public static AlertDialog showCardRewardDialog(Activity activity, int cardSn, final Runnable completion) {
        if (activity == null) return null;
        AlertDialog dialog = showDialog(activity, R.layout.dialog_card_reward, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                if (id == R.id.dialog_btn_1) {
                    dialog.cancel();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (completion != null) completion.run();
            }
        }, true);
        ImageView imageView = dialog.findViewById(R.id.iv_card);
        imageView.setImageDrawable(AppResource.getCardPic(activity, cardSn));
        Global.getInstance(activity).playSound(R.raw.reward_sound);
        return dialog;
    }

    /**
     * Button 1 dismisses and runs ok; button 2 cancels, which runs cancel. When isOutOfDiamond is
     * true, the text image changes, button 2 is hidden and the no-diamond sound plays; the close
     * button and back key can still cancel.
     */
    public static AlertDialog showNoHpDialog(Activity activity, boolean isOutOfDiamond, final Runnable ok, final Runnable cancel) {
        if (activity == null) return null;
        AlertDialog dialog = showDialog(activity, R.layout.dialog_no_hp, null, null, new DialogListener() {
            @Override
            public void onBtnClick(AlertDialog dialog, int id) {
                if (id == R.id.dialog_btn_1) {
                    dialog.dismiss();
                    if (ok != null) ok.run();
                } else if (id == R.id.dialog_btn_2) {
                    dialog.cancel();
                }
            }

            @Override
            public void onCancel(AlertDialog dialog) {
                if (cancel != null) cancel.run();
            }
        }, true);

        ImageView imageText = dialog.findViewById(R.id.iv_text);
        imageText.setImageResource(isOutOfDiamond ? R.drawable.text_challegefail_needadiamond
                : R.drawable.text_recover_energy);
        ImageButton btnCancel = dialog.findViewById(R.id.dialog_btn_2);
        btnCancel.setVisibility(isOutOfDiamond ? View.GONE : View.VISIBLE);

        if (isOutOfDiamond) {
            Global.getInstance(activity).playSound(R.raw.no_diamond_sound);
        }

        return dialog;
    }

    /**
     * Builds a yes/no dialog with the first button's image replaced by the retry image. retry runs
     * on button 1 and cancel on button 2.
     */
    public static AlertDialog showRetryDialog(Activity activity, String title, String msg, Runnable retry, Runnable cancel) {
        if (activity == null) return null;
        AlertDialog dialog = showYesNoDialog(activity, title, msg, retry, cancel);
        ((ImageButton)dialog.findViewById(R.id.dialog_btn_1)).setImageResource(R.drawable.btn_retry);
        return dialog;
    }
}
