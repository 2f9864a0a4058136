package com.tortaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The map screens' navigation as a user taps through them (world map → country → island → ethnic
 * → checkpoint → level), for tests that need to reach a screen on the way.
 */
abstract class MapSteps extends AppDriver {
    static final int[] COUNTRY_BTN = {R.id.btn_country_1, R.id.btn_country_2, R.id.btn_country_3};
    static final int[] ISLAND_BTN = {R.id.btn_island_1, R.id.btn_island_2, R.id.btn_island_3};

    /** Waits until the last activity started is of this class, and takes its intent. */
    Intent awaitStarted(Activity from, Class<? extends Activity> type) {
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the activity that {@code from} starts, and builds it as Android would. */
    <T extends Activity> T awaitActivity(Activity from, Class<T> type) {
        T started = Robolectric.buildActivity(type, awaitStarted(from, type)).setup().get();
        settle();
        return started;
    }

    /** Taps the view with a touch down/up as a finger does: a disabled view ignores it. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible fragment of this type, searched depth first, or null. */
    static <T extends Fragment> T shown(AppCompatActivity a, Class<T> type) {
        return find(a.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (!f.isVisible())
                continue;
            if (type.isInstance(f))
                return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Waits until a fragment of this type shows, and returns it laid out. */
    <T extends Fragment> T await(AppCompatActivity a, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shown(a, type) != null);
        layout(a);
        return shown(a, type);
    }

    /** Measures and lays out the window, so that lists create their rows. */
    static void layout(AppCompatActivity a) {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id and tag among the rows of the fragment's list. */
    static View row(Fragment list, int id, int tag) {
        View root = list.getView();
        RecyclerView rv = root instanceof RecyclerView ? (RecyclerView) root
                : root.findViewById(R.id.recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i).findViewById(id);
            if (v != null && Integer.valueOf(tag).equals(v.getTag()))
                return v;
        }
        throw new AssertionError("no row tagged " + tag + " in " + list.getClass().getSimpleName());
    }

    ActivityMain toCountry(ActivityMain main, int country) {
        tap(main.findViewById(COUNTRY_BTN[country]));
        await(main, CountryFragment.class);
        return main;
    }

    /** From the country map to an island: its ethnic list, or a castle's boss list. */
    ActivityMain toIsland(ActivityMain main, int island) {
        tap(main.findViewById(ISLAND_BTN[island]));
        await(main, IslandFragment.class);
        layout(main);
        return main;
    }

    /** From the ethnic list to an ethnic group's checkpoint (or boss) list. */
    ActivityMain toEthnic(ActivityMain main, int ethnic) {
        tap(row(await(main, EthnicListFragment.class), R.id.btn_ethnic_block, ethnic));
        waitFor("ethnic", () -> shown(main, CheckpointListFragment.class) != null
                || shown(main, BossListFragment.class) != null);
        layout(main);
        return main;
    }

    ActivityMain toCheckpoint(ActivityMain main, int checkpoint) {
        tap(row(await(main, CheckpointListFragment.class), R.id.button, checkpoint));
        await(main, LevelListFragment.class);
        return main;
    }

    /** The seeded player on the level list of country, island, ethnic, checkpoint (indexes). */
    ActivityMain toLevels(int country, int island, int ethnic, int checkpoint) {
        return toCheckpoint(toEthnic(toIsland(toCountry(launchRegistered(), country), island), ethnic),
                checkpoint);
    }

    /** Taps a level's row on the level list. */
    void tapLevel(ActivityMain main, int level) {
        tap(row(await(main, LevelListFragment.class), R.id.button, level));
        settle();
    }
}
