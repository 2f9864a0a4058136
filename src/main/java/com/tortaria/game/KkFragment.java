/*
 * Shows the current question's answer blocks as a horizontal grid and checks the keys the player
 * places into them, by drag or by tap. Blocks are numbered column by column: with two rows, column
 * ci holds tone block ci*2 and kk block ci*2+1; with one row, block ci is the kk block. Each
 * placed keyboard index is stored per block in attachedKeys, and hints mark blocks in hintedList.
 * isBlockFinished reads both lists together with the question JSON held by Global. Every change of
 * progress moves the tap cursor, redraws the grid and tells the listener once the whole question
 * is finished.
 */
package com.tortaria.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.libs.AppResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KkFragment extends Fragment implements View.OnDragListener {

    /**
     * Intent extra keys for the hint broadcast: the tone values and kk strings that a hint just
     * filled in.
     */
    static final String ARG_USED_TONES = "used_tones";
    static final String ARG_USED_KKS = "used_kks";
    static final String ACTION_GAME_HINT = "com.tortaria.game.GAME_HINT";
    /**
     * Told through onQuestionPassed whenever progress is checked and every block is finished;
     * cleared in onDetach.
     */
    public KkEventListener listener;
    /**
     * When false, onAnswer ignores placed keys, though drag acceptance and tap sounds still run.
     */
    public boolean enabled = true;
    private KkAdapter adapter;
    /**
     * Overlay image views for attached key elements; the j-th attached key of a block is drawn in
     * layer j.
     */
    private static final int[] LAYER_ID = {R.id.iv_layer_1, R.id.iv_layer_2, R.id.iv_layer_3, R.id.iv_layer_4};
    // index i = column index i / rowCount; with two rows, even indices are tone blocks
    private ArrayList<ArrayList<Integer>> attachedKeys;
    /**
     * Per-block flags, sized like attachedKeys; a flagged block counts as finished no matter what
     * keys are attached.
     */
    private boolean[] hintedList;
    /**
     * When true, every non-mission block is drawn as its solved image, whether finished or not.
     */
    private boolean showAnswer = false;

    void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
        adapter.notifyDataSetChanged();
    }

    /**
     * A question with no context or no kk array counts as finished; otherwise each block index up
     * to kk count times row count must pass isBlockFinished.
     */
    boolean isQuestionFinished() {
        if(getContext() == null)
            return true;
        Global global = Global.getInstance(getContext());
        // kk refers to the kk[] inside the json
        JSONArray kks = global.getCurrentKk();
        if(kks == null)
            return true;
        for(int i = 0; i < kks.length() * getRowCount(); i++) {
            if(!isBlockFinished(i))
                return false;
        }
        return true;
    }

    /**
     * Marks up to blockCount random unfinished blocks as hinted; a negative blockCount means every
     * eligible block. Tone blocks are eligible only when hintTone is set and the column has a
     * tone, kk blocks only when their kk_type list shares a type with hintKkTypes. The used values
     * are then broadcast locally under ACTION_GAME_HINT.
     */
    void hint(int blockCount, @Nullable ArrayList<String> hintKkTypes, boolean hintTone) {
        if(blockCount == 0)
            return;
        if(getContext() == null)
            return;

        boolean hintKkText = !(hintKkTypes == null || hintKkTypes.isEmpty());
        if(!hintKkText && !hintTone)
            return;

        Global global = Global.getInstance(getContext());
        // kk refers to the kk[] inside the json
        JSONArray kks = global.getCurrentKk();
        if(kks == null)
            return;
        int rowCount = getRowCount();
        if(rowCount == 0)
            return;

        // make a list of all finish-able blocks
        ArrayList<Integer> finishableList = new ArrayList<>();
        for(int ci = 0; ci < kks.length(); ci++) {
            KkColumnType columnType = global.getColumnType(ci);
            if(columnType == KkColumnType.COLUMN_TYPE_UNKNOWN || columnType == KkColumnType.COLUMN_TYPE_SPLIT_LINE)
                continue;
            // With two rows the first block of a column is the tone block and the second is the kk
            // block. For ci 3 these are 6 and 7; with one row both equal ci.
            int toneBlockIndex = ci * rowCount;
            int kkBlockIndex = (ci + 1)  * rowCount - 1;
            boolean hasTone = (columnType == KkColumnType.COLUMN_TYPE_KK_AND_TONE);
            // Split-line and unknown columns were skipped above, so only real answer columns reach
            // here.
            boolean canFillTone = (hasTone && hintTone && !isBlockFinished(toneBlockIndex));
            boolean canFillKK = (hintKkText && !isBlockFinished(kkBlockIndex));
            if(canFillTone)
                finishableList.add(toneBlockIndex);
            if(canFillKK) {
                // check if kk contains any of the specified types
                JSONObject kkObject = kks.optJSONObject(ci);
                JSONArray typeArray = kkObject.optJSONArray("kk_type");
                Set<String> kkTypes = new HashSet<>();
                for(int ti = 0; ti < typeArray.length(); ti++) {
                    kkTypes.add(typeArray.optString(ti));
                }
                // Copying before retainAll leaves the caller's list unchanged; e.g. hint types {a,
                // b} and kk types {b, c} leave {b}, so the block is added.
                Set<String> matchingTypes = new HashSet<>(hintKkTypes);
                matchingTypes.retainAll(kkTypes);
                // if this kk is not included in the types to hint, don't add this
                if(!matchingTypes.isEmpty())
                    finishableList.add(kkBlockIndex);
            }
        }

        Collections.shuffle(finishableList);
        // E.g. 5 eligible blocks: blockCount 3 keeps 3 after shuffling, blockCount 8 or -1 keeps
        // all 5.
        if(blockCount < 0 || finishableList.size() < blockCount)
            blockCount = finishableList.size();
        if(blockCount == 0)
            return;
        List<Integer> indexList = finishableList.subList(0, blockCount);
        ArrayList<String> tones = new ArrayList<>();
        ArrayList<String> kkStrings = new ArrayList<>();
        for(int index : indexList) {
            // Even indices are tone blocks in a two-row grid, so rowIndex 1 means tone here,
            // matching onBindViewHolder.
            int rowIndex = (rowCount == 1 || index % 2 != 0) ? 0 : 1;
            int columnIndex = index / rowCount;
            JSONObject kk = kks.optJSONObject(columnIndex);
            if(rowIndex == 1) {
                tones.add(kk.optString("tone"));
                continue;
            }
            if(kk.optInt("kk_is_combination") == 1 && kk.optString("answer_mode").equals("combine")) {
                // only report the elements that are not attached yet
                JSONArray elementCodes = kk.optJSONArray("kk_element_code_array").optJSONArray(0);
                for(int j = 0; j < elementCodes.length(); j++) {
                    if(!attachListContainsValues(index, new String[]{elementCodes.optString(j)}, false))
                        kkStrings.add(elementCodes.optString(j));
                }
                continue;
            }
            kkStrings.add(kk.optString("kk"));
        }

        // Hinted flags are set before broadcasting, so progress checks and redraws already see the
        // hinted blocks.
        onHint(indexList);

        Intent intent = new Intent(ACTION_GAME_HINT);
        intent.putExtra(ARG_USED_TONES, tones.toArray(new String[0]));
        intent.putExtra(ARG_USED_KKS, kkStrings.toArray(new String[0]));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    // returns true if every value in values[] is among the keys attached to the block, regardless of order
    private boolean attachListContainsValues(int blockIndex, String[] values, boolean valuesAreTone) {
        ArrayList<Integer> attachedKeyIndexArray = attachedKeys.get(blockIndex);
        if(attachedKeyIndexArray.isEmpty())
            return false;
        if(getContext() == null)
            return true;
        Global global = Global.getInstance(getContext());
        JSONArray keys = global.getCurrentKeyboard();
        if(keys == null)
            return false;

        for(String value : values) {
            boolean containsValue = false;
            for(int keyIndex : attachedKeyIndexArray) {
                JSONObject key = keys.optJSONObject(keyIndex);
                if(key.optString("type").equals("tone") != valuesAreTone)
                    continue;
                if(key.optString("value").equals(value)) {
                    containsValue = true;
                    break;
                }
            }
            if(!containsValue)
                return false;
        }
        return true;
    }

    /**
     * Checks are made in order: mission or no rows, non-answer columns, then the tone or kk rules.
     * A tone block is finished if the column has no tone, tone_answered is 1, it was hinted, or
     * the right tone key is attached. A kk block is finished if kk_answered is 1, it was hinted,
     * the whole kk key is attached, or, for a combination kk, all codes of any one element array
     * are attached.
     */
    private boolean isBlockFinished(int blockIndex) {
        if(getContext() == null)
            return true;
        Global global = Global.getInstance(getContext());
        // for game missions, always return true
        if(global.isGameMission())
            return true;
        int rowCount = getRowCount();
        if(rowCount == 0)
            return true;
        // kkIndex refers to the kk[] inside the json
        int kkIndex = blockIndex / rowCount;
        // With rowCount 2, block 6 gives kkIndex 3 and isTone true; block 7 gives kkIndex 3 and
        // isTone false.
        boolean isTone = (rowCount == 2 && blockIndex % 2 == 0);

        KkColumnType columnType = global.getColumnType(kkIndex);
        if(columnType == KkColumnType.COLUMN_TYPE_UNKNOWN || columnType == KkColumnType.COLUMN_TYPE_SPLIT_LINE) {
            return true;
        }
        JSONObject kk = global.getCurrentKk().optJSONObject(kkIndex);
        String kkText = kk.optString("kk");
        if(isTone) {
            if(columnType == KkColumnType.COLUMN_TYPE_KK_ONLY) {
                // this happens when the question only contains kk
                return true;
            }
            if(kk.optInt("tone_answered") == 1) {
                return true;
            }
            if(hintedList[blockIndex]) {
                return true;
            }
            // A tone block needs just the one matching tone key among its attached keys.
            return attachListContainsValues(blockIndex, new String[] {kk.optString("tone")}, true);
        }

        if(kk.optInt("kk_answered") == 1) {
            return true;
        }
        if(hintedList[blockIndex]) {
            return true;
        }
        if(attachListContainsValues(blockIndex, new String[]{kkText}, false)) {
            return true;
        }
        if(kk.optInt("kk_is_combination") != 1) {
            return false;
        }
        // for combination kk, if the kk has already been filled, return true
        JSONArray elementArrays = kk.optJSONArray("kk_element_code_array");
        // Each inner array is one way to build the kk; matching any one of them in full is enough,
        // in any order.
        for(int i = 0; i < elementArrays.length(); i++) {
            JSONArray kkElementCodes = elementArrays.optJSONArray(i);
            int size = kkElementCodes.length();
            String[] values = new String[size];
            for(int j = 0; j < size; j++) {
                values[j] = kkElementCodes.optString(j);
            }
            if(attachListContainsValues(blockIndex, values, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether keyboard key keyIndex may go into block targetIndex: play must be allowed
     * and the block unfinished. A tone block takes only a tone key whose value equals the kk's
     * tone. A kk block takes a non-tone key equal to the whole kk, or in combine mode the next
     * element of some element array.
     */
    private boolean canPutIn(int keyIndex, int targetIndex) {
        if(getContext() == null)
            return false;
        Global global = Global.getInstance(getContext());

        if(!global.isPlayable)
            return false;

        if(isBlockFinished(targetIndex))
            return false;

        int rowCount = getRowCount();
        int kkIndex = targetIndex / rowCount;
        boolean isTone = rowCount != 1 && targetIndex % 2 == 0;
        JSONObject kk = global.getCurrentKk().optJSONObject(kkIndex);
        JSONArray keys = global.getCurrentKeyboard();
        JSONObject key = keys.optJSONObject(keyIndex);

        if(isTone) {
            return key.optString("type").equals("tone") && kk.optString("tone").equals(key.optString("value"));
        }
        if(key.optString("type").equals("tone")) {
            return false;
        }
        // In combine mode keys must come in array order: attached keys must match a prefix of an
        // element array, and the new key must be the next element. E.g. arrays [[a, b, c]] with a
        // attached accept b and reject c.
        if(kk.optInt("kk_is_combination") == 1 && kk.optString("answer_mode").equals("combine")) {
            JSONArray collection = kk.optJSONArray("kk_element_code_array");
            ArrayList<Integer> attachedKeyIndices = attachedKeys.get(targetIndex);
            // index of kk_element_code in [[], []...]
            for(int i = 0; i < collection.length(); i++) {
                // innermost array in [[], []...]
                JSONArray kkCollection = collection.optJSONArray(i);
                boolean shouldSkipKkArray = false;
                for(int j = 0; j < attachedKeyIndices.size(); j++) {
                    int attachedKeyIndex = attachedKeyIndices.get(j);
                    JSONObject attachedKey = keys.optJSONObject(attachedKeyIndex);
                    if(!attachedKey.optString("value").equals(kkCollection.optString(j))) {
                        shouldSkipKkArray = true;
                        break;
                    }
                }
                // An array whose prefix disagrees with the attached keys can't be completed, so
                // the next one is tried.
                if(shouldSkipKkArray)
                    continue;
                if(key.optString("value").equals(kkCollection.optString(attachedKeyIndices.size())))
                    return true;
            }
            return false;
        }
        return kk.optString("kk").equals(key.optString("value"));
    }

    // for play by tap mode, returns true if putting the key at keyIndex into the current block succeeds
    public boolean clickAnswer(int keyIndex) {
        if(getContext() == null)
            return false;
        Global global = Global.getInstance(getContext());
        BlockPosition pos = global.getCurrentBlockPosition();
        if(pos == null)
            return false;
        int targetIndex = blockPositionToIndex(pos);
        if(canPutIn(keyIndex, targetIndex)) {
            onAnswer(keyIndex, targetIndex);
            return true;
        } else {
            global.playSound(R.raw.wrong_drag_sound);
        }
        return false;
    }

    /**
     * Turns a column position into a block index: with two rows, column 3 gives 6 for its tone and
     * 7 for its kk; with one row it gives 3 either way.
     */
    private int blockPositionToIndex(BlockPosition pos) {
        int rowCount = getRowCount();
        return rowCount == 2 && !pos.isTone ? pos.index * rowCount + 1 : pos.index * rowCount;
    }

    /**
     * Two rows are used as soon as any kk has both a kk_img and a tone_img; 0 is returned when
     * there is no context or no kk array, and callers treat 0 as nothing to show.
     */
    private int getRowCount() {
        Context context = getContext();
        if(context == null)
            return 0;
        JSONArray kks = Global.getInstance(getContext()).getCurrentKk();
        if(kks == null)
            return 0;
        for(int i = 0; i < kks.length(); i++) {
            JSONObject kk = kks.optJSONObject(i);
            String kkImg = kk.optString("kk_img");
            String toneImg = kk.optString("tone_img");
            if(!kkImg.isEmpty() && !toneImg.isEmpty())
                return 2;
        }
        return 1;
    }

    /**
     * Chooses one of four layouts by row count and size; large is used for game missions, from
     * countryIndex 2 on, or when the keyboard has at most 12 keys and at most kk_no_shrink_limit
     * kks have an image.
     */
    private int getLayoutId() {
        int rowCount = getRowCount();
        if(rowCount == 0)
            return R.layout.fragment_kk_2_row_large;
        if(getContext() == null)
            return -1;
        Global global = Global.getInstance(getContext());
        JSONArray kks = global.getCurrentKk();
        int kkCount = 0;
        for(int i = 0; i < kks.length(); i++) {
            JSONObject kkObject = kks.optJSONObject(i);
            String kkImg = kkObject.optString("kk_img");
            if(!kkImg.isEmpty())
                kkCount++;
        }
        int maxSize = getResources().getInteger(R.integer.kk_no_shrink_limit);
        // for game missions, always display in large size
        boolean isLargeSize =
                global.isGameMission() ||
                // from the third country on, display in large size
                global.countryIndex >= 2 ||
                // here gets the keyboard's key count to determine if kks are large
                (global.getCurrentKeyboard().length() <= 12 && kkCount <= maxSize);

        // only 1 row
        if(rowCount == 1) {
            return isLargeSize ? R.layout.fragment_kk_1_row_large : R.layout.fragment_kk_1_row_small;
        }
        // two rows: tone and kk
        return isLargeSize ? R.layout.fragment_kk_2_row_large : R.layout.fragment_kk_2_row_small;
    }

    public static KkFragment newInstance() {
        return new KkFragment();
    }

    /**
     * The adapter is made first so setShowAnswer and redraws have one even when nothing else is
     * set up. Game missions skip the per-block lists, since every mission block counts as
     * finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new KkAdapter();
        if(getContext() == null)
            return;
        Global global = Global.getInstance(getContext());
        if(global.isGameMission())
            return;
        attachedKeys = new ArrayList<>();
        // Both per-block lists get one entry per grid cell, e.g. 5 kks in two rows give 10.
        int totalBlocks = Global.getInstance(getContext()).getCurrentKk().length() * getRowCount();
        for(int i = 0; i < totalBlocks; i++) {
            attachedKeys.add(new ArrayList<>());
        }
        hintedList = new boolean[totalBlocks];

        // A question that starts already solved is reported at once.
        if(isQuestionFinished()) {
            if (listener != null)
                listener.onQuestionPassed();
        }

        if(global.getGameMode() == GameMode.DRAG) {
            return;
        }
        // Tap mode starts with the cursor on the first unfinished block.
        goToNextUnansweredBlock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Rows become the grid's span count, so with horizontal orientation blocks fill a column
        // top to bottom before moving right.
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), getRowCount(), RecyclerView.HORIZONTAL, false) {
            private boolean enableScroll = false;

            @Override
            public boolean canScrollHorizontally() {
                return enableScroll;
            }

            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                // RecyclerView reports a horizontal scroll range of 0 while the layout manager
                // can't scroll horizontally, so scrolling is briefly enabled just to measure
                // content width.
                enableScroll = true;
                int contentWidth = recyclerView.computeHorizontalScrollRange();
                enableScroll = false;
                if(contentWidth < recyclerView.getWidth()) {
                    if(recyclerView.getLayoutManager() != null) {
                        // Narrow content is centered by shifting children by half the spare width,
                        // e.g. view 1000 and content 600 give an offset of 200.
                        recyclerView.getLayoutManager().offsetChildrenHorizontal((recyclerView.getWidth() - contentWidth) / 2);
                    }
                }
            }

            @Override
            public boolean isAutoMeasureEnabled() {
                // so it centers whether width is wrap_content or match_parent
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        if(getContext() == null) {
            return false;
        }
        View draggingView = (View)dragEvent.getLocalState();

        Global global = Global.getInstance(getContext());
        // for game missions, drag is disabled
        if(global.isGameMission())
            return false;
        if(draggingView == null || draggingView.getTag() == null)
            return false;
        // check if the keyboard matches the question
        int questionIndex = ((Integer)draggingView.getTag()) / 100;
        if(questionIndex != global.questionIndex)
            return false;
        int draggingIndex = ((Integer)draggingView.getTag()) % 100;
        int targetIndex = (int)view.getTag();

        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false to DRAG_STARTED makes Android send this view no further events
                // for that drag, so a drop only reaches blocks that accept the key.
                return canPutIn(draggingIndex, targetIndex);
            case DragEvent.ACTION_DROP:
                onAnswer(draggingIndex, targetIndex);
                break;
        }
        return true;
    }

    /**
     * Keys are appended in attach order; that order drives combine-mode checks in canPutIn and the
     * layer order when drawing.
     */
    private void onAnswer(int keyIndex, int targetIndex) {
        if(enabled) {
            attachedKeys.get(targetIndex).add(keyIndex);
            onAnswerProgressChanged();
        }
    }

    private void onHint(Collection<Integer> indexList) {
        for(int index : indexList) {
            hintedList[index] = true;
        }
        onAnswerProgressChanged();
    }

    /**
     * Drag mode leaves the cursor alone, tap mode moves it past finished blocks. The whole grid is
     * redrawn because finishing one block changes its image and may move the border highlight to
     * another block.
     */
    private void onAnswerProgressChanged() {
        if(getContext() != null && Global.getInstance(getContext()).getGameMode() == GameMode.DRAG) {
            // don't do anything for drag mode for now
        } else {
            goToNextUnansweredBlock();
        }
        adapter.notifyDataSetChanged();
        if(isQuestionFinished()) {
            if (listener != null)
                listener.onQuestionPassed();
        }
    }

    /**
     * Advances Global's blockIndex until the position is null or points at an unfinished block;
     * this moves the shared cursor used by clickAnswer and the border highlight.
     */
    private void goToNextUnansweredBlock() {
        if(getContext() == null)
            return;
        Global global = Global.getInstance(getContext());
        BlockPosition pos = global.getCurrentBlockPosition();
        while(pos != null && isBlockFinished(blockPositionToIndex(pos))) {
            global.blockIndex++;
            pos = global.getCurrentBlockPosition();
        }
    }

    public interface KkEventListener {
        void onQuestionPassed();
    }

    /**
     * Caches the block image, the two cursor borders and the layer views; borders and layers may
     * be missing from a layout and are null-checked before use.
     */
    private static class KkHolder extends RecyclerView.ViewHolder {
        private final ImageView ivBlock;
        private final View kkBorderView;
        private final View toneBorderView;
        private final ImageView[] ivLayers;

        private KkHolder(View itemView) {
            super(itemView);
            ivBlock = itemView.findViewById(R.id.iv_block);
            kkBorderView = itemView.findViewById(R.id.kk_border);
            toneBorderView = itemView.findViewById(R.id.tone_border);
            ivLayers = new ImageView[LAYER_ID.length];
            for(int i = 0; i < LAYER_ID.length; i++)
                ivLayers[i] = itemView.findViewById(LAYER_ID[i]);
        }
    }

    private class KkAdapter extends RecyclerView.Adapter<KkHolder> {

        @NonNull
        @Override
        public KkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type is itself a layout resource id, taken from getItemViewType.
            return new KkHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull KkHolder holder, int i) {
            holder.ivBlock.setTag(i);

            holder.ivBlock.setImageDrawable(null);
            for(ImageView iv : holder.ivLayers) {
                if(iv != null)
                    iv.setImageDrawable(null);
            }

            Global global = Global.getInstance(holder.ivBlock.getContext());
            JSONArray kks = global.getCurrentKk();
            if(kks == null)
                return;
            int rowCount = getRowCount();
            int rowIndex = (rowCount == 1 || i % 2 != 0) ? 0 : 1;
            int kkIndex = i / rowCount;
            GameMode gameMode = global.getGameMode();

            // Only the block under the tap cursor gets a border, on its tone or kk side; drag mode
            // and missions show none.
            if(holder.kkBorderView != null && holder.toneBorderView != null) {
                if (gameMode == GameMode.DRAG || global.isGameMission()) {
                    holder.kkBorderView.setVisibility(View.INVISIBLE);
                    holder.toneBorderView.setVisibility(View.INVISIBLE);
                } else {
                    BlockPosition pos = global.getCurrentBlockPosition();
                    if(pos != null && pos.index == kkIndex && pos.isTone == (rowIndex == 1)) {
                        if (rowIndex == 1) {
                            holder.toneBorderView.setVisibility(View.VISIBLE);
                            holder.kkBorderView.setVisibility(View.INVISIBLE);
                        } else {
                            holder.toneBorderView.setVisibility(View.INVISIBLE);
                            holder.kkBorderView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.kkBorderView.setVisibility(View.INVISIBLE);
                        holder.toneBorderView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            KkColumnType columnType = global.getColumnType(kkIndex);
            JSONObject kk = kks.optJSONObject(kkIndex);
            String tone = kk.optString("tone");
            String kkText = kk.optString("kk");
            String kkImg = kk.optString("kk_img");
            String toneImg = kk.optString("tone_img");
            // do nothing
            if(columnType == KkColumnType.COLUMN_TYPE_UNKNOWN) {
                return;
            }
            if(getContext() == null)
                return;
            // if is splitLine, display toneImage
            if(columnType == KkColumnType.COLUMN_TYPE_SPLIT_LINE) {
                if(rowIndex == 0) {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), toneImg));
                }
                return;
            }
            // tone row
            if(rowIndex == 1) {
                if(columnType == KkColumnType.COLUMN_TYPE_KK_ONLY)
                    return;
                // if mission, display tone image immediately
                if(global.isGameMission()) {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), toneImg));
                    return;
                }
                if(gameMode == GameMode.DRAG) {
                    // The drag listener is set only on answer blocks, so split lines and missions
                    // never accept drops.
                    holder.ivBlock.setOnDragListener(KkFragment.this);
                }
                if(showAnswer || isBlockFinished(i)) {
                    holder.ivBlock.setImageDrawable(AppResource.getToneImage(getContext(), tone));
                } else {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), toneImg));
                }
                return;
            }

            if(global.isGameMission()) {
                holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), kkImg));
                return;
            }
            if(gameMode == GameMode.DRAG) {
                holder.ivBlock.setOnDragListener(KkFragment.this);
            }

            if(showAnswer || isBlockFinished(i)) {
                holder.ivBlock.setImageDrawable(AppResource.getKkBrick(getContext(), kkText));
                return;
            }

            // unfinished block: kk image with the attached key layers on top
            holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), kkImg));

            // Layer j shows the element image for the j-th attached key, drawn over the kk image.
            ArrayList<Integer> attachedKeyIndices = attachedKeys.get(i);
            JSONArray keys = global.getCurrentKeyboard();
            for(int j = 0; j < attachedKeyIndices.size(); j++) {
                int keyIndex = attachedKeyIndices.get(j);
                JSONObject key = keys.optJSONObject(keyIndex);
                holder.ivLayers[j].setImageDrawable(AppResource.getKkElementImage(getContext(), kkText, key.optString("value")));
            }
        }

        /**
         * Kk count times row count, e.g. 4 kks with tones give 8 cells; no rows or no context
         * gives an empty grid.
         */
        @Override
        public int getItemCount() {
            // 2 rows or 1 row, multiply kk count by number of rows
            int rowCount = getRowCount();
            if(rowCount == 0 || getContext() == null) {
                return 0;
            }
            return rowCount * Global.getInstance(getContext()).getCurrentKk().length();
        }

        @Override
        public int getItemViewType(int i) {
            int rowCount = getRowCount();
            if(rowCount == 0)
                return R.layout.kk_block;
            int kkIndex = i / rowCount;
            KkColumnType columnType = Global.getInstance(getContext()).getColumnType(kkIndex);
            if(columnType == KkColumnType.COLUMN_TYPE_SPLIT_LINE)
                return R.layout.kk_line_block;
            return R.layout.kk_block;
        }
    }
}
