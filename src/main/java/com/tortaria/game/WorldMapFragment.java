/*
 * Shows the world map: three country buttons, each paired with an extend button, and six drifting
 * clouds. onCreateView binds the views, makes this the click listener, and calls refreshViews to
 * enable the buttons from Global.countryList; onResume starts the animations. A click stores the
 * chosen countryIndex in Global and asks Global to load the island list with this fragment as the
 * ApiReceiver. When that API succeeds, the host activity, required in onAttach to implement
 * OnChooseCountryListener, is told to move on.
 */
package com.tortaria.game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.FirstLevelFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link FirstLevelFragment} subclass.
 * Use the {@link WorldMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WorldMapFragment extends FirstLevelFragment implements View.OnClickListener
    , ApiReceiver {
    /**
     * There is one row per country: column 0 is shown when the country is disabled and column 1
     * when it is enabled. The first row uses the same drawable for both.
     */
    private static final int[][] EXTEND_IMAGES = new int[][] {
            { R.drawable.wm_btn1_bg, R.drawable.wm_btn1_bg },
            { R.drawable.wm_btn2_mask1, R.drawable.wm_btn2_mask2 },
            { R.drawable.wm_btn3_mask1, R.drawable.wm_btn3_mask2 },
    };

    private ImageButton[] countryBtns;
    private ImageButton[] countryExtends;
    private ImageView[] clouds;
    /**
     * Entry i animates clouds[i], so the two arrays must keep the same length and order.
     */
    private static final int[] cloudAnims = new int[] {
            R.anim.cloud_1  , R.anim.cloud_2  , R.anim.cloud_3
            , R.anim.cloud_4, R.anim.cloud_5  , R.anim.cloud_6
    };

    public WorldMapFragment() {
        // Required empty public constructor
    }

    public static WorldMapFragment newInstance() {
        return new WorldMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_world_map, container, false);

        // Size three matches the rows of EXTEND_IMAGES. refreshViews indexes these arrays by
        // position in countryList, so that list is expected to hold at most three entries.
        this.countryBtns = new ImageButton[3];
        this.countryExtends = new ImageButton[3];

        this.countryBtns[0] = root.findViewById(R.id.btn_country_1);
        this.countryExtends[0] = root.findViewById(R.id.btn_country_1_extend);
        this.countryBtns[1] = root.findViewById(R.id.btn_country_2);
        this.countryExtends[1] = root.findViewById(R.id.btn_country_2_extend);
        this.countryBtns[2] = root.findViewById(R.id.btn_country_3);
        this.countryExtends[2] = root.findViewById(R.id.btn_country_3_extend);

        this.clouds = new ImageView[6];
        this.clouds[0] = root.findViewById(R.id.cloud_1);
        this.clouds[1] = root.findViewById(R.id.cloud_2);
        this.clouds[2] = root.findViewById(R.id.cloud_3);
        this.clouds[3] = root.findViewById(R.id.cloud_4);
        this.clouds[4] = root.findViewById(R.id.cloud_5);
        this.clouds[5] = root.findViewById(R.id.cloud_6);

        // Main buttons and extend buttons share one listener; onClick tells them apart by view id.
        for (ImageButton btn: this.countryBtns)
            btn.setOnClickListener(this);
        for (ImageButton btnExtend: this.countryExtends)
            btnExtend.setOnClickListener(this);

        this.refreshViews();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarted on every resume, so the animations pick up again after the fragment returns to
        // the foreground.
        this.startAnimation();
    }

    private void startAnimation() {
        if (this.getContext() == null)
            return;

        // Only the second and third country buttons move; the first stays still.
        this.countryBtns[1].startAnimation(AnimationUtils
                .loadAnimation(this.getContext(), R.anim.btn_country_2));
        this.countryBtns[2].startAnimation(AnimationUtils
                .loadAnimation(this.getContext(), R.anim.btn_country_3));

        for (int i = 0; i < this.clouds.length; i++) {
            this.clouds[i].startAnimation(AnimationUtils.loadAnimation(this.getContext(), cloudAnims[i]));
        }
    }

    private void refreshViews() {
        if (this.getContext() == null)
            return;

        JSONArray countryList = Global.getInstance(this.getContext()).countryList;
        if (countryList == null)
            return;

        for (int i = 0; i < countryList.length(); i++) {
            int enabled = countryList.optJSONObject(i).optInt("enabled");
            // A country with "enabled" missing reads as 0, so it is disabled unless Global allows
            // free entry, which unlocks every country.
            boolean isEnabled = enabled == 1 || Global.getInstance(this.getContext()).isFreeEnter();

            this.countryBtns[i].setEnabled(isEnabled);
            this.countryExtends[i].setEnabled(isEnabled);
            this.countryBtns[i].setImageDrawable(AppResource
                .getDrawableFromAssets(
                        this.getContext(), countryList.optJSONObject(i).optString("btn_pic")
                )
            );
            // The extend button's picture follows the same enabled state as its main button.
            this.countryExtends[i].setImageResource(
                    isEnabled ? EXTEND_IMAGES[i][1] : EXTEND_IMAGES[i][0]
            );
        }
    }

    /**
     * Implemented by the host activity to switch from the map to the chosen country once its
     * islands are loaded.
     */
    public interface OnChooseCountryListener {
        void goToCountryFromWorldMap();
    }

    private OnChooseCountryListener listener;

    @Override
    public int getLeftBtnMode() {
        // Both side buttons of the first-level frame are hidden on the map.
        return BTN_MODE_HIDE;
    }

    @Override
    public int getRightBtnMode() {
        return BTN_MODE_HIDE;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host without this interface fails at once, so apiSuccess can rely on the
        // cast.
        if (context instanceof OnChooseCountryListener) {
            this.listener = (OnChooseCountryListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChooseCountryListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that an island-list reply arriving after detach finds no listener and is
        // dropped by the null check in apiSuccess.
        this.listener = null;
    }

    @Override
    public void onClick(View v) {
        if (this.getContext() == null)
            return;

        // An id outside these cases leaves countryIndex as it was, yet the island list is still
        // requested for that index.
        switch (v.getId()) {
            case R.id.btn_country_1:
            case R.id.btn_country_1_extend:
                Global.getInstance(this.getContext()).countryIndex = 0;
                break;
            case R.id.btn_country_2:
            case R.id.btn_country_2_extend:
                Global.getInstance(this.getContext()).countryIndex = 1;
                break;
            case R.id.btn_country_3:
            case R.id.btn_country_3_extend:
                Global.getInstance(this.getContext()).countryIndex = 2;
                break;
        }

        // then, go to next country
        Global.getInstance(this.getContext())
                .loadIslandList(this, this.getActivity(), true);
    }

    @Override
    public void apiSuccess(String api, JSONObject res) {
        if (this.getContext() == null)
            return;
        // Only the island-list reply triggers navigation; other APIs reporting here are ignored.
        if (api.equals(this.getString(R.string.api_get_island_list))
            && this.listener != null)
            listener.goToCountryFromWorldMap();
    }

    @Override
    public void apiFailed(String api, JSONObject error) {
        // Failures are shown as an error dialog built from the error object.
        DialogFactory.showErrorDialogJSON(this.getActivity(), error, null);
    }
}
