package com.tortaria.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;



import java.time.Duration;
import java.util.function.Predicate;

/**
 * AppDriver plus what the main-screen job tests share: the server's start and stop, taps, list
 * rows by title, the dialog shown and the image a view shows.
 */
public abstract class MainScreenDriver extends AppDriver {


    /** Clicks the view and lets the replies arrive. */
    protected void tap(View v) {
        v.performClick();
        replies();
    }

    /** Settles until no request holds the UI frozen. */
    protected void replies() {
        settle();
        waitFor("replies", () -> !g.isUiFrozen());
        settle();
    }

    protected void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** Lets posted delays (animations, ring buttons) run. */
    protected static void pass(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts of the dialog showing, or "" when none is. */
    protected static String shown() {
        Dialog d = dialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /** Closes the dialog showing with its first button. */
    protected void ok() {
        clickInDialog(R.id.dialog_btn_1);
        replies();
    }

    /** The list or table row showing this title, or null. */
    protected static View row(Activity a, String title) {
        View t = find(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && title.equals(((TextView) v).getText().toString()) && itemOf(v) != null);
        return t == null ? null : itemOf(t);
    }

    private static View itemOf(View v) {
        while (v != null && !(v.getParent() instanceof RecyclerView))
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    protected static int bg(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Whether the image view shows this drawable resource. */
    protected static boolean showsImage(View v, int drawable) {
        return ((ImageView) v).getDrawable().getConstantState()
                == v.getContext().getDrawable(drawable).getConstantState();
    }

    protected static View find(View root, Predicate<View> p) {
        if (p.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = find(((ViewGroup) root).getChildAt(i), p);
                if (f != null)
                    return f;
            }
        return null;
    }
}
