/*
 * Shows the mission list as a table and starts a mission once the player confirms a row. onCreate
 * asks Global for the list, apiSuccess stores the filtered "info" array, and the table callbacks
 * read each row's "status", "title" and "sn" from it. Confirming a row stores its sn in
 * Global.missionSn and requests mission info. That request's success launches MissionActivity, and
 * its result reloads the list.
 */
package com.tortaria.game;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.JSONGenerator;
import com.tortaria.game.views.recycler_table.TableFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionListInnerFragment extends TableFragment implements ApiReceiver {
    /**
     * Marks MissionActivity's result in onActivityResult so the list is fetched again when a
     * mission returns.
     */
    private static final int REQUEST_START_MISSION = 1001;
    /**
     * Null until the first list reply arrives, and getRowCount reports 0 until then. The per-row
     * callbacks read it without a null check.
     */
    private JSONArray missionList;

    public static MissionListInnerFragment newInstance() {
        return new MissionListInnerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_START_MISSION) {
            loadMissions();
        }
    }

    private void loadMissions() {
        // Global needs a context, and there is none once the fragment is detached.
        if (getContext() == null) {
            return;
        }
        Global.getInstance(getContext()).callGetMissionListAPI(this, getActivity(), true);
    }

    @Override
    public int getRowCount() {
        return missionList == null ? 0 : missionList.length();
    }

    @Override
    public String getTagText(int position) {
        // Any status other than "pass" or "fail" shows the waiting label, including a missing one,
        // for which optString gives "".
        String status = missionList.optJSONObject(position).optString("status");
        switch (status) {
            case "pass":
                return getString(R.string.mission_status_pass);
            case "fail":
                return getString(R.string.mission_status_failed);
            default:
                return getString(R.string.mission_status_waiting);
        }
    }

    @Override
    public String getContentText(int position) {
        return missionList.optJSONObject(position).optString("title");
    }

    @Override
    public int getTagTextColor(int position) {
        return Color.WHITE;
    }

    @Override
    public int getTagBgColor(int position) {
        // Uses the same three-way mapping as getTagText, so a tag's label and colour always agree.
        String status = missionList.optJSONObject(position).optString("status");
        switch (status) {
            case "pass":
                return getResources().getColor(R.color.mission_tag_pass);
            case "fail":
                return getResources().getColor(R.color.mission_tag_failed);
            default:
                return getResources().getColor(R.color.mission_tag_waiting);
        }
    }

    @Override
    public int getContentTextColor(int position) {
        return Color.BLACK;
    }

    @Override
    public int getContentBgColor(int position) {
        String status = missionList.optJSONObject(position).optString("status");
        // Only the literal "none" tints the row. An empty or unknown status stays white, although
        // its tag reads as waiting.
        if (status.equals("none")) {
            return getResources().getColor(R.color.mission_content_waiting);
        }
        return Color.WHITE;
    }

    @Override
    public void onRowClick(final int position) {
        // The cancel action does nothing. Only OK stores the row's sn and loads the mission info.
        DialogFactory.showImageTwoBtnDialog(getActivity(), R.drawable.bg_pop_start_mission,
                R.drawable.btn_cancel, R.drawable.btn_ok, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The dialog can still be showing after the fragment detaches, so the
                        // context is checked again when OK runs.
                        if (getContext() == null) {
                            return;
                        }
                        // The row's sn is put on the shared Global before the info request. That
                        // request's success reply starts MissionActivity in apiSuccess.
                        Global.getInstance(getContext()).missionSn = missionList.optJSONObject(position).optString("sn");
                        Global.getInstance(getContext()).loadMissionInfo(MissionListInnerFragment.this, getActivity(), true);
                    }
                });
    }

    @Override
    public void apiSuccess(String name, JSONObject reaponse) {
        if (getContext() == null) {
            return;
        }
        // Both replies arrive here, and they are told apart by comparing the name with string
        // resources.
        if (name.equals(getString(R.string.api_get_mission_list))) {
            // JSONGenerator drops the disabled entries before the adapter is told to redraw.
            missionList = JSONGenerator.eliminateDisabledItem(getContext(), reaponse.optJSONArray("info"));
            adapter.notifyDataSetChanged();
        } else if (name.equals(getString(R.string.api_get_mission_info))) {
            startActivityForResult(new Intent(getContext(), MissionActivity.class), REQUEST_START_MISSION);
        }
    }

    @Override
    public void apiFailed(String name, JSONObject response) {
        // A failure of either the list request or the info request shows the same error dialog.
        DialogFactory.showErrorDialogJSON(getActivity(), response, null);
    }
}
