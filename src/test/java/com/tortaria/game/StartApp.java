package com.tortaria.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.VideoView;

import com.tortaria.game.activities.ActivityVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (the launcher entry, Global as the Application) against the
 * stand-in server and prints where it gets to. Run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppDriver {

    @Test
    public void start() {
        System.out.println("Application: " + g.getClass().getName());
        ActivityLogin login = launch();
        settle();
        show(login);
        ActivityVideo video = follow(login, ActivityVideo.class);
        show(video);
        // The intro plays to its end (the media player's part).
        VideoView view = (VideoView) video.getSupportFragmentManager().getFragments().get(0).getView();
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(video).getResultCode(), null);
        settle();
        ActivityMain main = follow(login, ActivityMain.class);
        settle();
        show(main);
    }

    private void show(Activity a) {
        System.out.println("Screen: " + a.getClass().getSimpleName()
                + (a instanceof androidx.appcompat.app.AppCompatActivity
                ? " fragments " + fragments((androidx.appcompat.app.AppCompatActivity) a) : "")
                + (a.isFinishing() ? " (finishing)" : ""));
        Dialog d = dialog();
        if (d != null)
            System.out.println("Dialog: " + texts(d.getWindow().getDecorView()));
    }
}
