/*
 * Builds small error JSON objects and filters option arrays by their enabled flag. The filter is
 * skipped when the shared Global instance reports free entry.
 */
package com.tortaria.game.libs;

import android.content.Context;

import com.tortaria.game.Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONGenerator {

    /**
     *  產生錯誤回應，message為錯誤訊息 。
     */
    public static JSONObject errorResponseWithMessage(String message){

            JSONObject data = new JSONObject();
            try {

                data.putOpt("status", "error");
                data.putOpt("message", message);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
    }

    /**
     * putOpt ignores a null value, so a null code yields an object holding only status.
     */
    public static JSONObject errorResponseWithCode(String code) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("status", "error");
            data.putOpt("code", code);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     *  剃除不能進入的選項
     */
    public static JSONArray eliminateDisabledItem(final Context context, final JSONArray original) {

        Global global = Global.getInstance(context);

        // 如果有免費進入的權限，回傳原始資料。
        if (global.isFreeEnter() == true) {

            return original;
        }

        // 剃除不能進入的條件選項
        int i = 0;
        // Items are removed in place, so the caller's array is modified. i grows only when an item
        // is kept, because remove shifts later items left. Enabled values 0, 1, 0 leave one item,
        // and a missing enabled key reads as 0.
        while(i < original.length()) {

            if (original.optJSONObject(i).optInt("enabled") != 1){

                original.remove(i);
            }
            else{
                i++;
            }
        }

        return original;
    }

}
