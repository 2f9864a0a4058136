/*
 * Shows the current keyboard from Global as a fixed, non-scrolling grid of key images, with the
 * layout chosen from the country index and the number of keys. Two arrays sized in onCreate track
 * each key: used hides it and animated keeps its appear animation from replaying. In drag mode a
 * touch starts a drag when Global.isPlayable is set, and the drag result decides whether the key
 * stays used. In click mode taps are only forwarded to listener as a key index. Between onResume
 * and onPause a local broadcast receiver takes hint broadcasts, marks keys matching the given
 * tones and kks as used and redraws the grid.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.libs.AppResource;
import com.tortaria.game.libs.RandomIndexGenerator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyboardFragment extends Fragment implements View.OnTouchListener, View.OnDragListener, View.OnClickListener{

    /**
     * One entry per key, indexed like the keyboard JSONArray and the adapter positions; a true
     * entry draws the key invisible.
     */
    private boolean[] used;
    /**
     * Set once a key has played its appear animation, so rebinding the same position does not
     * replay it.
     */
    private boolean[] animated;
    private KeyboardAdapter adapter;
    private HintReceiver hintReceiver;
    /**
     * Assigned directly by other classes in the package rather than in onAttach, and cleared in
     * onDetach.
     */
    KeyboardListener listener;
    /**
     * Row 0 is used when countryIndex is below 2, row 1 otherwise; columns are for up to 8 keys,
     * up to 12 keys, and more; both of the first two short entries point at the same 4x3 layout.
     */
    private static final int[][] LAYOUT_IDS = {
            {R.layout.fragment_keyboard_tall_4x2, R.layout.fragment_keyboard_tall_4x3, R.layout.fragment_keyboard_tall_6x3},
            {R.layout.fragment_keyboard_short_4x3, R.layout.fragment_keyboard_short_4x3, R.layout.fragment_keyboard_short_6x3},
    };

    //根据答案的音标在key中标出被用掉的项目
    private void useTones(String[] tones) {

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        JSONArray keyboard = Global.getInstance(context).getCurrentKeyboard();
        if (keyboard == null) {
            return;
        }
        // Keys are visited in the order returned by RandomIndexGenerator instead of index order,
        // so when more than one unused key matches, which one is hidden follows that order.
        ArrayList<Integer> randomIndices = RandomIndexGenerator.generate(keyboard.length());
        // Each tone marks at most one key and already used keys are skipped, so a tone listed
        // twice marks two matching keys if two exist; a tone with no unused match marks nothing.
        for (String tone : tones) {
            //从key里面找到这个项目，并标记 遍历key 在键盘中找到音调然后衣次遍历选项 然后寻找具体的音调
            for (int j = 0; j < keyboard.length(); j++) {
                int keyIndex = randomIndices.get(j);
                JSONObject key = keyboard.optJSONObject(keyIndex);
                if (!used[keyIndex]) {
                    if (key.optString("type").equals("tone") && key.optString("value").equals(tone)) {
                        used[keyIndex] = true;
                        break;
                    }
                }
            }
        }
    }

    private void useKks(String[] kks) {

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        JSONArray keyboard = Global.getInstance(context).getCurrentKeyboard();
        if (keyboard == null) {
            return;
        }
        ArrayList<Integer> randomIndices = RandomIndexGenerator.generate(keyboard.length());
        for (String kk : kks) {
            //从key里面找到这个项目，并标记
            for (int j = 0; j < keyboard.length(); j++) {
                int keyIndex = randomIndices.get(j);
                JSONObject key = keyboard.optJSONObject(keyIndex);
                if (!used[keyIndex]) {
                    // Any key whose type is not "tone" counts as a kk key here, the reverse of the
                    // test in useTones.
                    if (!key.optString("type").equals("tone") && key.optString("value").equals(kk)) {
                        used[keyIndex] = true;
                        break;
                    }
                }
            }
        }

    }

    public void useKeyAt(int index) {
        // Redraws the whole grid so the newly used key turns invisible.
        used[index] = true;
        adapter.notifyDataSetChanged();
    }

    private int getLayoutId() {

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return 0;
        }

        int row, col;
        int countryIndex = Global.getInstance(getContext()).countryIndex;
        // Example: countryIndex 3 with 10 keys gives row 1, column 1, so
        // fragment_keyboard_short_4x3.
        row = countryIndex < 2 ? 0 : 1;

        JSONArray keyboard = Global.getInstance(context).getCurrentKeyboard();
        if (keyboard == null) {
            return 0;
        }
        // Example: 8 keys give column 0, 12 give column 1 and 13 or more give column 2.
        col = keyboard.length() <= 8 ? 0 : (keyboard.length() <= 12 ? 1 : 2);

        return LAYOUT_IDS[row][col];
    }

    private int getColumnCount() {

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return 0;
        }

        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if (keyboard == null) {
            return 0;
        }
        // Matches the layout choice: the 4x2 and 4x3 layouts both take 4 columns, and above 12
        // keys the 6x3 layouts take 6.
        return keyboard.length() <= 12 ? 4 : 6;
    }

    public static KeyboardFragment newInstance() {
        return new KeyboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new KeyboardAdapter();

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        JSONArray keyboard = Global.getInstance(context).getCurrentKeyboard();
        if (keyboard == null) {
            return;
        }
        // Both arrays are sized once here, so the keyboard must already be current in Global when
        // the fragment is created.
        used = new boolean[keyboard.length()];
        animated = new boolean[keyboard.length()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Vertical scrolling is turned off so the grid stays fixed in its layout.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), getColumnCount()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        if (hintReceiver != null) {
            // Hints are only received while the fragment is resumed; the receiver is dropped here
            // and a new one is made in onResume.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(hintReceiver);
            hintReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        hintReceiver = new HintReceiver();
        IntentFilter filter = new IntentFilter(KkFragment.ACTION_GAME_HINT);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(hintReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private class KeyboardAdapter extends RecyclerView.Adapter<KeyboardHolder>{
        @Override
        public KeyboardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new KeyboardHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.keyboard_block, parent, false));
        }

        @Override
        public void onBindViewHolder(final KeyboardHolder holder, final int position) {

            Context context = getContext();
            if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
                return;
            }

            Global global = Global.getInstance(getContext());
            JSONArray keyboard = global.getCurrentKeyboard();
            if (keyboard == null) {
                return;
            }

            // INVISIBLE rather than GONE keeps the cell's space, so the other keys do not shift
            // when one is used.
            holder.ivBlock.setVisibility(used[position] ? View.INVISIBLE : View.VISIBLE);
            holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), keyboard.optJSONObject(position).optString("img")));
            if (!animated[position] && !used[position]) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_appear);
                holder.ivBlock.startAnimation(animation);
                animated[position] = true;
            }
            //tag = position + questionIndex * 100, so tag % 100 is the key index
            holder.ivBlock.setTag(position + global.questionIndex * 100);

            // The listeners are chosen on every bind, so the mode read from Global at bind time
            // decides how a key reacts.
            if(global.getGameMode() == GameMode.DRAG) {
                holder.ivBlock.setOnTouchListener(KeyboardFragment.this);
                holder.ivBlock.setOnDragListener(KeyboardFragment.this);
            } else {
                holder.ivBlock.setOnClickListener(KeyboardFragment.this);
            }
        }

        @Override
        public int getItemCount() {

            Context context = getContext();
            if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
                return 0;
            }

            JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
            if (keyboard == null) {
                return 0;
            }
            return keyboard.length();
        }

    }

    private static class KeyboardHolder extends RecyclerView.ViewHolder{
        private final ImageView ivBlock;

        private KeyboardHolder(View itemView) {
            super(itemView);
            ivBlock = (ImageView) itemView.findViewById(R.id.iv_block);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN while the game is playable starts a drag; every other case returns
        // false and leaves the event unhandled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Context context = getContext();
                if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
                    return false;
                }
                if(Global.getInstance(context).isPlayable) {
                    startDrag(v);
                    return true;
                }
        }

        return false;
    }

    private void startDrag(View v) {

        Context context = getContext();
        if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
            return;
        }

        //tag = position + questionIndex * 100, so tag % 100 is the key index
        int keyIndex = (int) v.getTag() % 100;
        JSONObject key = Global.getInstance(context).getCurrentKeyboard()
                .optJSONObject(keyIndex);
        // A tone key shows its tone image while dragged, so the drag shadow built from v shows it;
        // ACTION_DRAG_ENDED puts the key's normal "img" back.
        if (key.optString("type").equals("tone")) {
            ((ImageView) v).setImageDrawable(AppResource.getToneImage(getContext(), key.optString("value")));

        }
        // The key view itself is passed as local state, which is how onDrag picks out the origin
        // key among all keys getting the events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(null, new View.DragShadowBuilder(v), v, View.DRAG_FLAG_OPAQUE);
        } else {
            v.startDrag(null, new View.DragShadowBuilder(v), v, 0);
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Every key has this listener in drag mode, so each drag event reaches all keys, and only
        // the one matching getLocalState reacts.
        switch (event.getAction()){
            case DragEvent.ACTION_DRAG_STARTED:
                if (v == event.getLocalState()) {
                    // The origin key hides and counts as used as soon as the drag starts; other
                    // keys return false and decline the drag.
                    v.setVisibility(View.INVISIBLE);
                    //tag = position + questionIndex * 100, so tag % 100 is the key index
                    int keyIndex = (int) v.getTag() % 100;
                    used[keyIndex] = true;
                    if (listener != null) {
                        listener.onDragStart();
                    }
                    return true;
                }
                return false;
            case DragEvent.ACTION_DROP:
                if (v == event.getLocalState()) {
                    // A drop back onto the origin key shows it again.
                    v.setVisibility(View.VISIBLE);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (v == event.getLocalState()) {

                    Context context = getContext();
                    if (context == null) {//防止外面的条件更改而出现未预算到的情况 则部分出现崩溃
                        return true;
                    }

                    //tag = position + questionIndex * 100, so tag % 100 is the key index
                    int keyIndex = (int) v.getTag() % 100;
                    JSONObject key = Global.getInstance(context).getCurrentKeyboard()
                            .optJSONObject(keyIndex);
                    if (key.optString("type").equals("tone")) {
                        ((ImageView) v).setImageDrawable(AppResource.getDrawableFromAssets(getContext(), key.optString("img")));
                    }
                    // getResult is true only when a drop target accepted the drop; otherwise the
                    // key becomes free and visible again and the wrong-drag sound plays.
                    used[keyIndex] = event.getResult();
                    if(!event.getResult()) {
                        v.setVisibility(View.VISIBLE);
                        Global.getInstance(v.getContext()).playSound(R.raw.wrong_drag_sound);
                    }
                }
                break;
        }
        return true;
    }

    public interface KeyboardListener{
        void onDragStart();
        void onKeyClick(int keyIndex);
    }

    @Override
    public void onClick(View v) {

        //tag = position + questionIndex * 100, so tag % 100 is the key index
        int keyIndex = (int) v.getTag() % 100;
        if (listener != null) {
            listener.onKeyClick(keyIndex);
        }
    }

    private class HintReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String[] usedTones = intent.getStringArrayExtra(KkFragment.ARG_USED_TONES);
            String[] usedKks = intent.getStringArrayExtra(KkFragment.ARG_USED_KKS);

            // Tones are marked before kks, and a single redraw then hides every newly used key.
            useTones(usedTones);
            useKks(usedKks);
            adapter.notifyDataSetChanged();
        }
    }
}
