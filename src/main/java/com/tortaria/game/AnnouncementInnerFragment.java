/*
 * Lists announcements in a table: onCreate requests the list, apiSuccess stores the returned
 * "info" array and refreshes the adapter, and each row's tag, colours and text are read from that
 * array by row index. Clicking a row requests that announcement's details. When they arrive, a
 * message dialog shows them, and confirming it requests the list again.
 */
package com.tortaria.game;

import android.graphics.Color;
import android.os.Bundle;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.views.recycler_table.TableFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementInnerFragment extends TableFragment implements ApiReceiver {
  private JSONArray announcements;

  public static AnnouncementInnerFragment newInstance() {
    return new AnnouncementInnerFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    reloadAnnouncement();
  }

  @Override
  public int getRowCount() {
    // Until the first list reply arrives the array is null, so the table has no rows and the
    // per-row getters are not reached.
    if (announcements == null)
      return 0;
    else
      return announcements.length();
  }

  @Override
  public String getTagText(int row) {
    // Any type other than "game", including a missing one, is labelled as a system announcement.
    return getString(announcements.optJSONObject(row).optString("type").equals("game") ? R.string.announcement_tag_game : R.string.announcement_tag_system);
  }

  @Override
  public int getTagBgColor(int row) {
    boolean isGame = announcements.optJSONObject(row).optString("type").equals("game");
    return getResources().getColor(isGame ? R.color.announcement_tag_game : R.color.announcement_tag_system);
  }

  @Override
  public int getTagTextColor(int row) {
    boolean isGame = announcements.optJSONObject(row).optString("type").equals("game");
    return isGame ? Color.WHITE : Color.BLACK;
  }

  @Override
  public String getContentText(int row) {
    return announcements.optJSONObject(row).optString("title");
  }

  @Override
  public int getContentTextColor(int row) {
    return Color.BLACK;
  }

  @Override
  public int getContentBgColor(int row) {
    // Rows whose is_read is anything but "1", including missing, get the colour for new items.
    boolean isRead = announcements.optJSONObject(row).optString("is_read").equals("1");
    return isRead ? Color.WHITE : getResources().getColor(R.color.announcement_content_new);
  }

  @Override
  public void onRowClick(int row) { //顯示該公告的內容
    if (getContext() == null) return;
    Global.getInstance(getContext()).getAnnouncementInfo(announcements.optJSONObject(row).optString("sn"), this, getActivity(), true);
  }

  private void reloadAnnouncement() {
    if (getContext() == null) return;
    Global.getInstance(getContext()).callGetAnnouncementListAPI(this, getActivity(), true);
  }

  private void showAnnouncement(String title, String content) {
    DialogFactory.showMessageDialog(getActivity(), title, content, this::reloadAnnouncement); //User confirm
  }

  @Override
  public void apiSuccess(String apiName, JSONObject json) {
    // Replies arriving after the fragment is detached are ignored, since getString below needs a
    // context.
    if (getContext() == null)
      return;

    if (apiName.equals(getString(R.string.api_get_announcement_list))) {
      // A reply without an "info" array sets the field to null, which getRowCount treats as empty.
      announcements = json.optJSONArray("info");
      adapter.notifyDataSetChanged();
    }
    else if (apiName.equals(getString(R.string.api_get_announcement_info))) {
      JSONObject info = json.optJSONObject("info");
      showAnnouncement(info.optString("title"), info.optString("content"));
    }
  }

  @Override
  public void apiFailed(String apiName, JSONObject json) {
    DialogFactory.showErrorDialogJSON(getActivity(), json, null);
  }
}
