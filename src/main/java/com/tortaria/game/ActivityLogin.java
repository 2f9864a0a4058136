/*
 * Acts as the launch gate: it drops a duplicate launcher start, asks for storage write permission
 * on Android 6 and later, optionally shows a debug dialog, then routes the player onward.
 * Registered players first request an access token, and only its success opens the main screen.
 * Unregistered players see the intro video, whose result comes back here and re-enters the same
 * routing. A failed token call with code INVALID removes the stored player keys, and the error
 * dialog's callback then reruns the routing.
 */
package com.tortaria.game;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.tortaria.game.activities.BasicActivity;
import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONObject;

public class ActivityLogin extends BasicActivity implements ApiReceiver {
  private final static int REQUEST_PERMISSION = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the launcher starts another copy of this activity on top of an existing task, the copy
    // closes so the screen already running is kept.
    if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
      finish();
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      requestPermission();
    else //Skip permission when not android 6
      showDebugOrForward();

  }

  private void requestPermission() {
    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the first result is read because exactly one permission was requested.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      showDebugOrForward();
    else {
      // On Android 6 and later the error dialog's callback asks again, so the flow loops until the
      // permission is granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        DialogFactory.showErrorDialog(ActivityLogin.this, getString(R.string.permission_hint),
            () -> requestPermission());
      else
        showDebugOrForward();
    }
  }

  private void showDebugOrForward() {
    if (getResources().getBoolean(R.bool.is_debug_mode))
      DialogFactory.showDebugModeDialog(this, this::goToNextPage);
    else
      goToNextPage(); //Real operation
  }

  private void goToNextPage() {
    if (Global.getInstance(this).isPlayerRegistered())
      goToMainPage();
    else
      goToIntroVideo();
  }

  private void goToMainPage() {
    if (Global.getInstance(this).isPlayerRegistered())
      Global.getInstance(this).getAccessToken(this, this, true);
    else
      showMainPage();
  }

  private void goToIntroVideo() {
    String videoPath = AppResource.getResPath(this, R.raw.app_intro);
    Global.getInstance(this).showVideo(this, videoPath, false, true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the request code is checked, so the intro returning with any result code still moves
    // on.
    if (requestCode == Global.REQUEST_VIDEO) //Returned from the intro video
      goToMainPage();
  }

  @Override
  public void apiSuccess(String apiName, JSONObject json) {
    if (apiName.equals(getString(R.string.api_get_player_access_token)))
      showMainPage();
  }

  @Override
  public void apiFailed(String apiName, JSONObject json) {
    if (json.optString("code").equals("INVALID")) { //Token 錯誤的話才清除資料
      SharedPreferences.Editor editor = Global.getInstance(this).getLocalStorage().edit();
      editor.remove(getString(R.string.key_player_sn));
      editor.remove(getString(R.string.key_id_token));
      editor.apply();
    }
    // The dialog's callback reruns goToNextPage, which checks registration again after any key
    // removal above.
    DialogFactory.showErrorDialogJSON(this, json, this::goToNextPage);
  }

  private void showMainPage() {
    // finish() removes this screen, so going back from the main screen does not land here.
    startActivity(new Intent(this, ActivityMain.class));
    finish();
  }
}
