/*
 * Shows a fixed five-row list: a header with checkpoint progress, then one button row per level
 * read from Global's levelList. Tapping a level either asks whether to skip it, when its info has
 * skip_checkpoint_enabled equal to 1, or stores the index in Global and broadcasts a navigation
 * action. Back press and a successful skip both start API calls, and apiSuccess routes each reply:
 * a loaded checkpoint list sends the user back through listener, a skip reloads the level list,
 * and a loaded level list rebinds the rows. All list data lives in the Global singleton, so the
 * adapter keeps no copy of its own.
 */
package com.tortaria.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.interfaces.BackPresseListener;
import com.tortaria.game.libs.AppResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class LevelListFragment extends Fragment implements View.OnClickListener, BackPresseListener, ApiReceiver {
  // Row layout per position; the layout id is also used as the view type
  private static final int[] ROW_LAYOUTS = new int[] {
      R.layout.level_row_0,
      R.layout.level_row_1,
      R.layout.level_row_2,
      R.layout.level_row_3,
      R.layout.level_row_4
  };

  /**
   * Indexed by position - 2, so rows 2, 3 and 4 use entries 0, 1 and 2; for example position 3
   * gets game3_animation_2.
   */
  private static final int[] ANIM_RES = new int[] {
      R.drawable.game3_animation_3,
      R.drawable.game3_animation_2,
      R.drawable.game3_animation_1
  };

  /**
   * Uses the same position - 2 index as ANIM_RES and replaces the animation when the level is not
   * enabled.
   */
  private static final int[] DISABLE_RES = new int[] {
      R.drawable.game3_antelope_01_disable,
      R.drawable.game3_rabbit_01_disable,
      R.drawable.game3_tortoise_01_disable
  };

  private LevelAdapter adapter;
  /**
   * Set by the host; cleared in onDetach so a late API reply no longer reaches a detached host.
   */
  public LevelListListener listener;

  public static LevelListFragment newInstance() {
    return new LevelListFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter holds no data and reads Global at bind time, so creating it once in onCreate
    // lets it outlive view recreation.
    adapter = new LevelAdapter();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
    view.setAdapter(adapter);
    view.setLayoutManager(new LinearLayoutManager(getContext()));
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onClick(View v) {
    if (getContext() == null) {
      return;
    }
    final Context context = getContext();
    // The tag is set in onBindViewHolder as position - 1, so the row at position 1 opens level 0.
    final int levelIndex = (int) v.getTag();
    final Global global = Global.getInstance(getContext());
    if (global.levelList == null) {
      return;
    }

    final JSONObject info = global.levelList.optJSONObject(levelIndex);
    if (info == null) {
      return;
    }

    if (info.optInt("skip_checkpoint_enabled") == 1) {
      // Level index 1 gets the high-level skip text and any other index the mid-level text; yes
      // skips through the API, no starts the level as usual.
      DialogFactory.showYesNoDialog(getActivity(), null, getString(levelIndex == 1 ? R.string.skip_high_level : R.string.skip_mid_level), new Runnable() {
        @Override
        public void run() {
          // The reply arrives in apiSuccess under the skip API name, which then reloads the level
          // list.
          global.skipCheckpointLevel(info.optString("level_sn"), LevelListFragment.this, getActivity(), true, false);
        }
      }, new Runnable() {
        @Override
        public void run() {
          // Start checkpoint level
          global.levelIndex = levelIndex;
          LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
          // Level 0 goes through teammate choice first; every other level starts the game
          // directly.
          manager.sendBroadcast(new Intent(levelIndex == 0 ? ActivityMain.ACTION_GO_TO_CHOOSE_TEAMMATE : ActivityMain.ACTION_START_GAME));
        }
      }, R.drawable.btn_skip, R.drawable.btn_dont_skip);
    } else {
      // Start checkpoint level
      global.levelIndex = levelIndex;
      LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
      manager.sendBroadcast(new Intent(levelIndex == 0 ? ActivityMain.ACTION_GO_TO_CHOOSE_TEAMMATE : ActivityMain.ACTION_START_GAME));
    }
  }

  @Override
  public boolean onBackPressed() {
    if (getContext() == null) {
      return true;
    }

    // Always returns true; the actual return to the checkpoint list happens only when this reload
    // succeeds and apiSuccess calls the listener.
    Global.getInstance(getContext()).loadCheckpointList(this, getActivity(), true);
    return true;
  }

  @Override
  public void apiSuccess(String apiName, JSONObject response) {
    if (getContext() == null) {
      return;
    }

    // Replies are told apart by comparing the API name with string resources; names that match
    // none of the three are ignored.
    if (apiName.equals(getString(R.string.api_get_checkpoint_list))) {
      if (listener != null) {
        listener.backToCheckpointList();
      }
    } else if (apiName.equals(getString(R.string.api_skip_checkpoint_level))) {
      Global.getInstance(getContext()).loadLevelList(this, getActivity(), true);
    } else if (apiName.equals(getString(R.string.api_get_checkpoint_level_list))) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void apiFailed(String apiName, JSONObject response) {
    if (getContext() == null) {
      return;
    }
    // The UI is unfrozen on every failure before either dialog appears.
    Global.getInstance(getContext()).unfreezeUI();
    // Only the "Diamond is not enough" code offers a purchase, whose yes button broadcasts the
    // buy-diamond action; any other failure shows the generic error dialog.
    if (response != null && response.optString("code").equals("Diamond is not enough")) {
      DialogFactory.showYesNoDialog(getActivity(), null, getString(R.string.no_diamond_buy),
          new Runnable() {
            @Override
            public void run() {
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                  new Intent(ActivityMain.ACTION_GO_TO_BUY_DIAMOND)
              );
            }
          },
          null);
      return;
    }
    DialogFactory.showErrorDialogJSON(getActivity(), response, null);
  }

  private class LevelHolder extends RecyclerView.ViewHolder {
    private TextView tvProgress;
    private ImageButton button;
    private View animView;

    private LevelHolder(View itemView) {
      super(itemView);
      tvProgress = itemView.findViewById(R.id.tv_progress);
      button = itemView.findViewById(R.id.button);
      animView = itemView.findViewById(R.id.anim_view);
    }
  }

  private class LevelAdapter extends RecyclerView.Adapter<LevelHolder> {
    @Override
    public LevelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // viewType is the layout id returned by getItemViewType, so it can be inflated directly.
      return new LevelHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(LevelHolder holder, int position) {
      if (getContext() == null) {
        return;
      }
      Global global = Global.getInstance(getContext());
      JSONArray checkpointList = global.checkpointList;
      JSONArray levelList = global.levelList;
      // Rows stay unbound until both lists are loaded; the notifyDataSetChanged after the level
      // list reply binds them again.
      if (checkpointList == null || levelList == null) {
        return;
      }

      // Row 0 is the header, so levels start at position 1; at position 0 info is null but is
      // never read.
      int levelIndex = position - 1;
      JSONObject info = levelList.optJSONObject(levelIndex);

      if (position == 0) {
        // Header
        String text = getString(R.string.mission_progress) + " " + (global.checkpointIndex + 1) + " / " + checkpointList.length();
        holder.tvProgress.setText(text);
      } else {
        // isFreeEnter enables every level regardless of its own enabled flag.
        boolean isEnabled = info.optInt("enabled") == 1 || global.isFreeEnter();

        holder.button.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), info.optString("btn_pic")));
        holder.button.setEnabled(isEnabled);
        holder.button.setTag(levelIndex);
        holder.button.setOnClickListener(LevelListFragment.this);

        if (position > 1) {
          View animView = holder.animView;
          animView.setBackgroundResource(isEnabled ? ANIM_RES[position - 2] : DISABLE_RES[position - 2]);
          if (isEnabled) {
            ((AnimationDrawable) animView.getBackground()).start();
          }
        }
      }
    }

    @Override
    public int getItemViewType(int position) {
      // Each position has its own layout, and the count is fixed at five whatever the length of
      // levelList.
      return ROW_LAYOUTS[position];
    }

    @Override
    public int getItemCount() {
      return ROW_LAYOUTS.length;
    }
  }

  /**
   * Called after the checkpoint list reloads following a back press, so the host can show that
   * list again.
   */
  public interface LevelListListener {
    void backToCheckpointList();
  }
}
