/*
 * Static helpers that build asset paths under files/ from game keys and load them as Drawables,
 * plus thin wrappers over Android resource lookup. Every image getter goes through
 * getDrawableFromAssets, so an unreadable asset comes back as null instead of an exception. Card
 * images share a zero-padded three-digit serial prefix.
 */
package com.tortaria.game.libs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppResource {

    /**
     * An IOException is printed and swallowed, leaving drawable null; the finally block closes the
     * stream whether decoding succeeded or not.
     */
    public static Drawable getDrawableFromAssets(Context context, String path){
        Drawable drawable = null;
        InputStream ims = null;
        try
        {
            ims = context.getAssets().open(path);
            drawable = Drawable.createFromStream(ims, null);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally {
            // ims is still null when open itself threw, so only a stream that was actually opened
            // gets closed.
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return  drawable;
    }

    public static String getResPath(Context context, int resId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getPackageName() + "/" + resId;
    }

    /**
     * Passing true resolves references first; the resolved value must be a float.
     */
    public static float getFloatFromRes(Context context, int res) {
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(res, outValue, true);
        return outValue.getFloat();
    }

    public static AssetFileDescriptor openRawRes(Context context, int raw) {
        return context.getResources().openRawResourceFd(raw);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of device language, and the _s suffix comes before
     * _r, so "Cat" with red and no background gives files/alphabet/alphabet_cat_s_r.png.
     */
    private static String getWordImagePath(@NonNull String word, boolean red, boolean withBg) {

        StringBuilder path = new StringBuilder("files/alphabet/");
        path.append("alphabet_").append(word.toLowerCase(Locale.ROOT));

        if (withBg == false) path.append("_s");
        if (red == true) path.append("_r");

        path.append(".png");
        return path.toString();
    }

    public static Drawable getWordImage(Context context, @NonNull String word, boolean red, boolean withBg){
        return getDrawableFromAssets(context, getWordImagePath(word, red, withBg));
    }

    /**
     * Tone and phonetic keys go into the path unchanged, so their case must match the asset file
     * names.
     */
    public static Drawable getToneImage(Context context, @NonNull String tone) {
        return getDrawableFromAssets(context, "files/tone/"+tone+".png");
    }

    public static Drawable getKkBrick(Context context, @NonNull String kk) {
        return getDrawableFromAssets(context, "files/phonetic/"+kk+"_brick.png");
    }

    public static Drawable getKkElementImage(Context context, @NonNull String kk, @NonNull String word) {
        return getDrawableFromAssets(context, "files/phonetic/"+kk+"_element_"+word+".png");
    }

    /**
     * %03d pads the serial to three digits: 7 gives files/card/007_card_normal.png, while 1000
     * keeps all four digits.
     */
    public static Drawable getCardPic(Context context, int cardSn) {
        return getDrawableFromAssets(
                context,
                "files/card/"+String.format(Locale.ROOT, "%03d", cardSn)+"_card_normal.png"
        );
    }
    public static Drawable getCharacterPic(Context context, int cardSn) {
        return getDrawableFromAssets(
                context,
                "files/card/"+String.format(Locale.ROOT, "%03d", cardSn)+".png"
        );
    }

    public static Drawable getCardIcon(Context context, int cardSn) {
        return getDrawableFromAssets(
                context,
                "files/card/"+String.format(Locale.ROOT, "%03d", cardSn)+"_icon.png"
        );
    }
}
