/*
 * Shows the current word as a row of letter images inside a ConstraintLayout. onCreateView
 * inflates the layout and calls showWord. showWord reads the word from Global, makes one ImageView
 * per letter, and inserts spacer views around each bordered span. It then lays every view out as
 * one packed horizontal chain, using a single ConstraintSet that is applied at the end.
 * isUppercase picks the letter case from the checkpoint's alphabet mode and otherwise falls back
 * to Global's setting.
 */
package com.tortaria.game;

import static androidx.constraintlayout.widget.ConstraintSet.BOTTOM;
import static androidx.constraintlayout.widget.ConstraintSet.END;
import static androidx.constraintlayout.widget.ConstraintSet.START;
import static androidx.constraintlayout.widget.ConstraintSet.TOP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.tortaria.game.libs.AppResource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WordFragment extends Fragment {

    public WordFragment() {
        // Required empty public constructor
    }

    public static WordFragment newInstance() {
        return new WordFragment();
    }

    /**
     * A checkpoint body with "alphabet_mode" set to "lowercase" gives false and "capital" gives
     * true. Any other value, a missing key, or a null checkpoint falls back to
     * Global.isUppercase().
     */
    private boolean isUppercase() {
        if (this.getContext() == null)
            return false;

        JSONObject checkpoint = Global.getInstance(this.getContext()).checkpointInfo;
        if (checkpoint == null)
            return Global.getInstance(this.getContext()).isUppercase();

        String alphabetMode = checkpoint.optJSONObject("body").optString("alphabet_mode");
        switch (alphabetMode) {
            case "lowercase":
                return false;
            case "capital":
                return true;
        }

        return Global.getInstance(this.getContext()).isUppercase();
    }

    private ConstraintLayout container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.container = (ConstraintLayout) inflater.inflate(R.layout.fragment_word, container, false);

        // Runs only after this.container is assigned, because showWord clears that layout and adds
        // every view to it.
        this.showWord();

        return this.container;
    }

    /**
     * Letters come first, in the order the word gives them; border spacers are then spliced in
     * among them. The result is built as a list of views and turned into one chain, so the order
     * of chainItem is the left-to-right order on screen.
     */
    private void showWord() {
        // clear all previous word first
        this.container.removeAllViews();

        // Filled before the early returns, so an absent context or word leaves the container
        // empty, because removeAllViews has already run.
        ArrayList<View> chainItem = new ArrayList<>();
        if (this.getContext() == null)
            return;

        JSONObject word = Global.getInstance(this.getContext()).getCurrentWord();
        if (word == null)
            return;

        int[] chainIds;
        boolean redVowels = Global.getInstance(this.getContext()).isRedVowels();
        boolean uppercase = this.isUppercase();
        JSONArray imgs;
        ConstraintSet set = new ConstraintSet();

        // The "r" set is used when red vowels are on and the "b" set otherwise. Inside the chosen
        // set, the "uppercase" or "lowercase" array is taken.
        imgs = word.optJSONObject(redVowels ? "r" : "b")
                .optJSONArray(uppercase ? "uppercase" : "lowercase");
        for (int i = 0; i < imgs.length(); i++) {
            JSONObject wordImg = imgs.optJSONObject(i);
            // A letter is drawn as a vowel only when its colour is "r" and red vowels are turned
            // on.
            boolean isVowel = wordImg.optString("color").equals("r")
                && redVowels;

            String letter = wordImg.optString("text");
            ImageView img = new ImageView(this.getContext());
            // Letter ids start at 100, spacer ids at 1000 and border ids at 2000, so they stay
            // apart while there are fewer than 900 letters and fewer than 250 borders. The "word"
            // tag sends the view to the WRAP_CONTENT branch below.
            img.setId(i + 100);
            img.setTag("word");
            img.setImageDrawable(AppResource
                    .getWordImage(this.getContext(), letter, isVowel, uppercase));
            img.setAdjustViewBounds(true);
            chainItem.add(img);
        }

        // place holder border for word, like bracket '[' and ']'
        // Also, add border
        JSONArray borders = word.optJSONArray("word_border");
        if (borders != null) {
            int j = 0;
            for (int i = 0; i < borders.length(); i++) {
                String border = borders.optString(i);
                // Each border is "start,length" in letter positions. An entry with fewer than two
                // parts is skipped without incrementing j, so the offsets of later borders stay
                // correct.
                String[] spec = border.split(",");
                if (spec.length < 2)
                    continue;

                int spanStart = Integer.parseInt(spec[0]); // position, inclusive
                int spanLength = Integer.parseInt(spec[1]); // +n, length
                View v1 = new View(this.getContext());
                View v2 = new View(this.getContext());
                View v3 = new View(this.getContext());
                View v4 = new View(this.getContext());

                // Per border, v1 and v4 are the outer gaps and v2 and v3 the inner gaps around the
                // span.
                v1.setId(i * 4 + 1000); // space_out start
                v2.setId(i * 4 + 1001); // space_in start
                v3.setId(i * 4 + 1002); // space_in end
                v4.setId(i * 4 + 1003); // space_out end
                v1.setTag("space_out");
                v2.setTag("space_in");
                v3.setTag("space_in");
                v4.setTag("space_out");

                // determine position + insert into chain list
                int offset = spanStart + j * 4;
                // The offset adds 4 for each border already inserted, which places this one right
                // when earlier spans lie before it. For letters c,a,t and border "1,2": v1 and v2
                // go to index 1 and 2, giving c,v1,v2,a,t. v3 goes to 1+2+2=5 and v4 to 6, giving
                // c,v1,v2,a,t,v3,v4, so the bracket encloses "at".
                chainItem.add(offset, v1);
                chainItem.add(offset + 1, v2);
                // shift end position by 2 due to v1, v2 added
                chainItem.add(offset + spanLength + 2, v3);
                chainItem.add(offset + spanLength + 3, v4);
                j++;

                // The frame runs from v2's start to v3's end at full height, so it covers the
                // inner gaps and the letters between them. It is added to the container but kept
                // out of the chain, so it takes no horizontal space of its own.
                View borderView = new View(this.getContext());
                borderView.setBackgroundResource(R.drawable.word_border);
                borderView.setId(i + 2000);
                this.container.addView(borderView);

                set.constrainWidth(borderView.getId(), ConstraintSet.MATCH_CONSTRAINT);
                set.constrainHeight(borderView.getId(), ConstraintSet.MATCH_CONSTRAINT);
                set.connect(borderView.getId(), TOP, ConstraintSet.PARENT_ID, TOP);
                set.connect(borderView.getId(), BOTTOM, ConstraintSet.PARENT_ID, BOTTOM);
                set.connect(borderView.getId(), START, v2.getId(), START);
                set.connect(borderView.getId(), END, v3.getId(), END);
            }
        }

        // The count is the number of letters plus four for each border that was used.
        int len = chainItem.size();
        chainIds = new int[len];
        // configure size & add to constraint layout
        for (int i = 0; i < chainItem.size(); i++) {
            View v = chainItem.get(i);
            set.constrainHeight(v.getId(), ConstraintSet.MATCH_CONSTRAINT);
            set.connect(v.getId(), TOP, ConstraintSet.PARENT_ID, TOP);
            set.connect(v.getId(), BOTTOM, ConstraintSet.PARENT_ID, BOTTOM);

            // Outer gaps take a width of 0.1 times the matched height and inner gaps 0.15, so
            // spacing scales with the row's height. Letters keep their own width.
            switch ((String) v.getTag()) {
                case "space_out":
                    set.constrainWidth(v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                    set.setDimensionRatio(v.getId(), "W,0.1");
                    break;
                case "space_in":
                    set.constrainWidth(v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                    set.setDimensionRatio(v.getId(), "W,0.15");
                    break;
                default:
                    set.constrainWidth(v.getId(), ConstraintSet.WRAP_CONTENT);
            }

            chainIds[i] = v.getId();
            this.container.addView(v);
        }

        // A horizontal chain needs at least two views, so a single letter is centred between the
        // parent's edges instead.
        if (len == 1) {
            set.connect(chainIds[0], START, ConstraintSet.PARENT_ID, START);
            set.connect(chainIds[0], END, ConstraintSet.PARENT_ID, END);
        } else {
            // The chain is packed and direction-aware: all items sit together, centred, and in
            // right-to-left layouts start and end swap.
            set.createHorizontalChainRtl(ConstraintLayout.LayoutParams.PARENT_ID, START
                    , ConstraintLayout.LayoutParams.PARENT_ID, END
                    , chainIds, null, ConstraintSet.CHAIN_PACKED); // packed together
        }

        // Applied once all views are in the container, so the constraints built above for every id
        // take effect together.
        set.applyTo(this.container);
    }
}
