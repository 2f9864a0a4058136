/*
 * Shows one of three country maps, chosen by Global's countryIndex. The map has an image button
 * for each island in Global's islandList and a cover image over each island after the first,
 * visible while that island is locked. Tapping an island stores its index and loads the ethnic
 * list. Back loads the country list instead. apiSuccess sends each reply to the host activity's
 * CountryEventListener, which onAttach requires the host to implement.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryFragment extends FirstLevelFragment
		implements ApiReceiver, View.OnClickListener {

	/**
	 * Indexed by countryIndex; the matching ADDITIONAL_COVERS entry adds covers beyond one per
	 * island after the first.
	 */
	private static final int[] LAYOUT_ID = {
			R.layout.country_1, R.layout.country_2, R.layout.country_3};
	private static final int[] ADDITIONAL_COVERS = {
			1, 0,	0};
	/**
	 * Supports at most eight islands per map; a longer islandList would run past this array.
	 */
	private static final int[] BTN_ID = {
			R.id.btn_island_1, R.id.btn_island_2, R.id.btn_island_3, R.id.btn_island_4,
			R.id.btn_island_5, R.id.btn_island_6, R.id.btn_island_7, R.id.btn_island_8};
	/**
	 * Cover i lies over island i+1; the final entry is a second cover on island 8, used only when
	 * countryIndex is 0.
	 */
	private static final int[] COVER_ID = {
			R.id.btn_island_2_cover, R.id.btn_island_3_cover, R.id.btn_island_4_cover,
			R.id.btn_island_5_cover, R.id.btn_island_6_cover, R.id.btn_island_7_cover,
			R.id.btn_island_8_cover, R.id.btn_island_8_cover_2};
	private ImageButton[] btns;

	private ImageView[] covers;

	private CountryEventListener listener;

	public interface CountryEventListener {
		void goToWorldMapFromCountry();
		void goToIslandFromCountry();
	}

	public static CountryFragment newInstance() {
		return new CountryFragment();
	}

	@Override
	public int getLeftBtnMode() {
		return BTN_MODE_BACK;
	}

	@Override
	public int getRightBtnMode() {
		return BTN_MODE_HIDE;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Context context = getContext();
		if (context == null) return null;

		Global global = Global.getInstance(context);
		JSONArray list = global.islandList;
		// -1 means no country is selected, so back navigation starts and no view is created.
		if (global.countryIndex == -1) {
			onBackPressed();
			return null;
		}
		View view = inflater.inflate(LAYOUT_ID[global.countryIndex], container, false);
		// Without an island list, the bare map is returned and refreshView is not run.
		if (list == null) return view;

		btns = new ImageButton[list.length()];
		for (int i = 0; i < list.length(); i++) {
			btns[i] = view.findViewById(BTN_ID[i]);
			btns[i].setTag(i);
			btns[i].setOnClickListener(this);
		}
		// For example, country 0 with 8 islands needs 7 + 1 = 8 covers, while country 1 with 5
		// islands needs 4.
		int count = list.length() - 1 + ADDITIONAL_COVERS[global.countryIndex];
		covers = new ImageView[count];
		for (int i = 0; i < covers.length; i++) {
			covers[i] = view.findViewById(COVER_ID[i]);
		}
		refreshView();
		return view;
	}

	private void refreshView() {
		Context context = getContext();
		if (btns == null || context == null ||
				Global.getInstance(context).islandList == null) return;

		JSONArray list = Global.getInstance(context).islandList;
		for (int i = 0; i < btns.length; i++) {
			JSONObject island = list.optJSONObject(i);
			// An island is unlocked when its "enabled" field is 1 or free entry is on.
			boolean enabled = island.optInt("enabled") == 1
					|| Global.getInstance(context).isFreeEnter();
			btns[i].setImageDrawable(AppResource.getDrawableFromAssets(
					context, island.optString("island_pic")));
			btns[i].setEnabled(enabled);
			if (i > 0) {
				// The first island has no cover, so island i uses covers[i - 1]; the cover is
				// shown only while the island is locked.
				covers[i - 1].setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
				// In country 0, the last island also has a second cover, covers[i], which follows
				// the same locked state.
				if (i == btns.length - 1 && Global.getInstance(context).countryIndex == 0)
					covers[i].setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof CountryEventListener)
			listener = (CountryEventListener) context;
		else throw new RuntimeException(context.toString()
				+ " must implement CountryEventListener");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onBackPressed() {
		Context context = getContext();
		if (context == null) return true;

		// The country-list reply arrives in apiSuccess, which returns to the world map; returning
		// true marks back as handled.
		Global.getInstance(context).loadCountryList(this, getActivity(), true);
		return true;
	}

	@Override
	public void apiSuccess(String command, JSONObject response) {
		Context context = getContext();
		if (context == null) return;

		if (command.equals(getString(R.string.api_get_country_list))) {
			if (listener != null) {
				listener.goToWorldMapFromCountry();
			}
		} else if (command.equals(getString(R.string.api_get_ethnic_list))) {
			if (listener != null) {
				listener.goToIslandFromCountry();
			}
		}
	}

	@Override
	public void apiFailed(String command, JSONObject error) {
		DialogFactory.showErrorDialogJSON(getActivity(), error, null);
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		if (context == null) return;

		// The tag is the island's index in islandList, set in onCreateView.
		Global.getInstance(context).islandIndex = (int) v.getTag();
		Global.getInstance(context).loadEthnicList(this, getActivity(), true);
	}
}
