/*
 * Checks three helpers of the libs package against the Global application that Robolectric builds.
 * The tests cover MultiTaskManager's single completion callback and error table, JSONGenerator's
 * item filter and error objects, and AppResource's mapping from names and numbers to asset
 * pictures.
 */
package com.tortaria.game.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tortaria.game.Global;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibsRulesTest {
    /**
     * The application cast to Global serves both as the Context the helpers take and as the source
     * of the asset files compared against.
     */
    private final Global g = (Global) RuntimeEnvironment.getApplication();

    /** MultiTaskManager: one callback once every task is done, repeats ignored; a failure is reported with its messages. */
    @Test
    public void multiTaskManagerReportsOnceWhenAllFinish() {
        List<String> calls = new ArrayList<>();
        MultiTaskManager m = new MultiTaskManager();
        // Each callback is recorded as "success:message", so one list shows how often it fired and
        // with what.
        m.listener = (success, message) -> calls.add(success + ":" + message);
        m.add("a");
        m.add("b");
        // Finishing "a" twice still leaves "b" open: a repeat doesn't count toward the rest, so no
        // callback yet.
        m.notifyTaskFinished("a", true, null);
        m.notifyTaskFinished("a", true, null);
        assertTrue(calls.isEmpty());
        assertEquals(List.of("b"), m.getUnfinishedTask());
        // With both done the callback fires once with "true:". The second finish of "b" adds no
        // further call.
        m.notifyTaskFinished("b", true, "");
        m.notifyTaskFinished("b", true, "");
        assertEquals(List.of("true:"), calls);

        // reset lets the same manager take a new batch; calls is cleared so only this batch's
        // callbacks are counted.
        m.reset();
        calls.clear();
        m.add("a");
        m.add("b");
        m.add("c");
        m.notifyTaskFinished("a", false, "no network");
        m.notifyTaskFinished("b", true, null);
        m.notifyTaskFinished("c", false, "bad data");
        // One failure makes the result false. The failed tasks' messages follow in finishing
        // order, each after a newline, and the successful "b" adds nothing.
        assertEquals(List.of("false:\nno network\nbad data"), calls);
        assertEquals("no network", m.errorTable.get("a"));
        // Only the two failed tasks have entries, keyed by task name.
        assertEquals(2, m.errorTable.size());
    }

    /** JSONGenerator: disabled items are dropped unless free-enter is on; error replies have the server's shape. */
    @Test
    public void jsonGeneratorRules() throws Exception {
        // Items 2 and 3 have enabled 0, and item 4 has no enabled key at all.
        String items = "[{\"sn\":1,\"enabled\":1},{\"sn\":2,\"enabled\":0},{\"sn\":3,\"enabled\":0},{\"sn\":4},{\"sn\":5,\"enabled\":1}]";
        JSONArray kept = JSONGenerator.eliminateDisabledItem(g, new JSONArray(items));
        // Only enabled 1 survives, so item 4 is dropped too, and sn 1 and sn 5 keep their order.
        assertEquals("[{\"sn\":1,\"enabled\":1},{\"sn\":5,\"enabled\":1}]", kept.toString());
        g.setFreeEnter(true);
        // With free-enter on, all five items are kept, including item 4.
        assertEquals(5, JSONGenerator.eliminateDisabledItem(g, new JSONArray(items)).length());

        JSONObject code = JSONGenerator.errorResponseWithCode("user_cancel");
        assertEquals("error", code.getString("status"));
        assertEquals("user_cancel", code.getString("code"));
        // The length of 2 shows that the object holds nothing beyond status and code.
        assertEquals(2, code.length());
        JSONObject message = JSONGenerator.errorResponseWithMessage("Server busy");
        assertEquals("error", message.getString("status"));
        assertEquals("Server busy", message.getString("message"));
        assertEquals(2, message.length());
    }

    /** AppResource: letter, tone, phonetic and card image paths, and null for a missing asset. */
    @Test
    public void appResourcePaths() throws Exception {
        assertShows("files/alphabet/alphabet_a.png", AppResource.getWordImage(g, "A", false, true));
        assertShows("files/alphabet/alphabet_a_s.png", AppResource.getWordImage(g, "a", false, false));
        assertShows("files/alphabet/alphabet_a_r.png", AppResource.getWordImage(g, "A", true, true));
        // The file name is the lowercase letter, then "_s" when the last argument is false, then
        // "_r" when the third is true: "a", true, false gives alphabet_a_s_r.png.
        assertShows("files/alphabet/alphabet_a_s_r.png", AppResource.getWordImage(g, "a", true, false));
        assertShows("files/tone/1.png", AppResource.getToneImage(g, "1"));
        assertShows("files/phonetic/ae_brick.png", AppResource.getKkBrick(g, "ae"));
        assertShows("files/phonetic/ai_element_i.png", AppResource.getKkElementImage(g, "ai", "i"));
        // Card numbers are padded to three digits: 7 gives 007, and 10 gives 010 below.
        assertShows("files/card/007_card_normal.png", AppResource.getCardPic(g, 7));
        assertShows("files/card/007.png", AppResource.getCharacterPic(g, 7));
        assertShows("files/card/010_icon.png", AppResource.getCardIcon(g, 10));
        // A number, letter or path with no asset behind it gives null.
        assertNull(AppResource.getCardPic(g, 999));
        assertNull(AppResource.getWordImage(g, "?", false, true));
        assertNull(AppResource.getDrawableFromAssets(g, "files/none.png"));
    }

    private void assertShows(String asset, Drawable drawable) throws Exception {
        try (InputStream in = g.getAssets().open(asset)) {
            // Decoded pixels are compared with Bitmap.sameAs, so the drawable must be a
            // BitmapDrawable. The asset path is the failure message.
            assertTrue(asset, ((BitmapDrawable) drawable).getBitmap().sameAs(BitmapFactory.decodeStream(in)));
        }
    }
}
