/*
 * Shows the player's cards in a grid whose column count comes from a resource, reading card data
 * straight from the shared bag list on the Global instance. onCreate starts loading either the bag
 * or the starting cards, and any successful reply just refreshes the adapter. A card is drawn with
 * its pressed image when it is the current avatar or one of the chosen ability cards. Local
 * broadcasts about player info or ability changes, registered only between onResume and onPause,
 * trigger a redraw so the highlight follows. Clicks pass the card position up through
 * InnerBagListener; long presses, when enabled, show the big picture full screen.
 */
package com.tortaria.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.buttons.CardButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class BagInnerFragment extends ArgumentFragment implements View.OnClickListener, CardButton.ShowCardListener, ApiReceiver {
  private static final String ARG_LONG_PRESS_ENABLED = "long_press_enabled";
  private static final String ARG_IS_INITIAL_CARDS = "is_initial_cards";
  private static final String ARG_HIGHLIGHT_MODE = "highlight_mode";

  static final int HIGHLIGHT_MODE_NONE = 0;
  static final int HIGHLIGHT_MODE_AVATAR = 1;
  static final int HIGHLIGHT_MODE_ABILITY = 2;

  /**
   * Assigned by the parent BagFragment when it attaches and cleared on detach, so every use here
   * checks for null.
   */
  public InnerBagListener listener;
  private BagAdapter adapter;
  private boolean longPressEnabled;
  private int highlightMode;
  private boolean isInitialCards;
  private PlayerInfoChangeReceiver infoChangeReceiver;
  private AbilityChangeReceiver abilityChangeReceiver;

  /**
   * @param longPressEnabled false for viewing mode
   */
  public static BagInnerFragment newInstance(boolean longPressEnabled, int highlightMode, boolean isInitialCards) {
    BagInnerFragment fragment = new BagInnerFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_LONG_PRESS_ENABLED, longPressEnabled);
    args.putInt(ARG_HIGHLIGHT_MODE, highlightMode);
    args.putBoolean(ARG_IS_INITIAL_CARDS, isInitialCards);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void loadArguments() {
    super.loadArguments();

    if (getArguments() != null) {
      longPressEnabled = getArguments().getBoolean(ARG_LONG_PRESS_ENABLED);
      highlightMode = getArguments().getInt(ARG_HIGHLIGHT_MODE);
      isInitialCards = getArguments().getBoolean(ARG_IS_INITIAL_CARDS);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The adapter exists before any view, so apiSuccess and the receivers can refresh it even if
    // the list reply arrives first.
    adapter = new BagAdapter();
    reloadBagList();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_recycler_view, container, false);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.bag_column)));
    return recyclerView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getContext() == null) return;
    // Receivers are unregistered and dropped on pause so no redraw is requested while paused;
    // onResume registers fresh ones.
    if (infoChangeReceiver != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(infoChangeReceiver);
      infoChangeReceiver = null;
    }
    if (abilityChangeReceiver != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(abilityChangeReceiver);
      abilityChangeReceiver = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getContext() == null) return;
    infoChangeReceiver = new PlayerInfoChangeReceiver();
    IntentFilter filter = new IntentFilter("com.tortaria.game.PLAYER_INFO_CHANGED");
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(infoChangeReceiver, filter);
    abilityChangeReceiver = new AbilityChangeReceiver();
    filter = new IntentFilter(TeamInnerFragment.ACTION_ABILITY_CARDS_CHANGED);
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(abilityChangeReceiver, filter);
    // The selection may have changed while paused (the game clears the team when it returns).
    refreshHighlight();
  }

  @Override
  public void onClick(View v) {
    // The tag holds the adapter position set in onBindViewHolder.
    if (listener != null)
      listener.onCardClick((Integer) v.getTag());
  }

  @Override
  public void needShowCard(String cardPic) {
    if (getContext() == null) return;
    DialogFactory.showFullImageDialog(getActivity(), AppResource.getDrawableFromAssets(getContext(), cardPic));
  }

  private void reloadBagList() {
    if (getContext() == null) return;
    if (isInitialCards)
      Global.getInstance(getContext()).loadInitialCards(this, getActivity(), true);
    else
      Global.getInstance(getContext()).loadBagList(this, getActivity(), true);
  }

  private void refreshHighlight() {
    if (adapter == null) return; //Just get used but onCreate() hasn't been called
    adapter.notifyDataSetChanged();
  }

  @Override
  public void apiSuccess(String apiName, JSONObject json) {
    // Every reply, whatever its name, only triggers a redraw, since the grid reads the list from
    // Global rather than from json.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void apiFailed(String apiName, JSONObject json) {
    Runnable run = null;
    // With no listener attached, the error dialog has no follow-up action.
    if (listener != null)
      run = () -> listener.onLoadingFailed();
    DialogFactory.showErrorDialogJSON(getActivity(), json, run);
  }

  private class PlayerInfoChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshHighlight();
    }
  }

  private class AbilityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshHighlight();
    }
  }

  private class BagAdapter extends RecyclerView.Adapter<BagViewHolder> {

    @NonNull
    @Override
    public BagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View itemView = inflater.inflate(R.layout.bag_slot, parent, false);
      return new BagViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BagViewHolder holder, int position) {
      if (getContext() == null) return;
      JSONArray bagList = Global.getInstance(getContext()).bagList;
      // getItemCount already returns 0 while the list is null, so this only guards a bind that
      // arrives before loading.
      if (bagList == null) return;
      JSONObject card = bagList.optJSONObject(position);
      String cardSn = card.optString("card_sn");

      // Example: in avatar mode, a card whose card_sn equals the player's avatar value is drawn
      // with pic_pressed; in ability mode the test is whether this position is in the abilities
      // collection.
      boolean isPressed = false;
      switch (highlightMode) {
        case HIGHLIGHT_MODE_AVATAR:
          JSONObject playerInfo = Global.getInstance(getContext()).playerInfo;
          if (playerInfo != null)
            isPressed = playerInfo.optString("avatar").equals(cardSn);
          break;
        case HIGHLIGHT_MODE_ABILITY:
          isPressed = Global.getInstance(getContext()).abilities.contains(position);
          break;
        case HIGHLIGHT_MODE_NONE:
        default:
          break;
      }

      // Both the normal and pressed pictures are loaded by name from the app assets.
      holder.btnSlot.setImageDrawable(AppResource.getDrawableFromAssets(getContext(),
          card.optString(isPressed ? "pic_pressed" : "pic")));
      holder.btnSlot.cardPic = card.optString("big_pic");

      holder.btnSlot.setTag(position);
      // The listener is set in both branches because a recycled holder keeps the value from its
      // previous binding.
      if (longPressEnabled)
        holder.btnSlot.showCardListener = BagInnerFragment.this;
      else
        holder.btnSlot.showCardListener = null;
    }

    @Override
    public int getItemCount() {
      if (getContext() == null) return 0;
      JSONArray bagList = Global.getInstance(getContext()).bagList;
      if (bagList == null) return 0;
      return bagList.length();
    }
  }

  private class BagViewHolder extends RecyclerView.ViewHolder {
    private CardButton btnSlot;

    /**
     * The click listener is set once per holder; the position it reports comes from the tag
     * updated on every bind.
     */
    private BagViewHolder(View itemView) {
      super(itemView);

      btnSlot = (CardButton) itemView.findViewById(R.id.btn_slot);
      btnSlot.setOnClickListener(BagInnerFragment.this);
    }
  }

  public interface InnerBagListener {
    void onCardClick(int position); //Answer when clicking on a card

    void onLoadingFailed(); //Failed to load the bag list
  }
}
