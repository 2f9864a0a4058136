/*
 * Lists the diamond packs sold in the store and starts a purchase when a row is tapped. onCreate
 * requests the pack list once through the shared Global object. The list arrives in apiSuccess,
 * which stores it and refreshes the adapter. Until then, getRowCount reports zero rows. Rows have
 * no header, no buttons and no friend icon.
 */
package com.tortaria.game;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;
import com.tortaria.game.views.recycler_list.ListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopListFragment extends ListFragment implements ApiReceiver {

    /**
     * Holds the "info" array from the store-list response. Each row index is a position in this
     * array, and each element supplies pic, qty, price, price_cn and product_id_android.
     */
    private JSONArray storeDiamondList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadStoreDiamondList();
    }

    private void loadStoreDiamondList() {
        if (getContext() == null) {
            return;
        }

        // The result comes back to this fragment through its ApiReceiver methods.
        Global.getInstance(getContext()).callGetStoreDiamondListAPI(this, getActivity(), true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ShopListFragment.
     */
    public static ShopListFragment newInstance() {
        return new ShopListFragment();
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder holder) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public int btnImage(int row, int whichBtn) {
        return 0;
    }

    @Override
    public int getBgColor(int row) {
        return getResources().getColor(R.color.list_row_bg_normal);
    }

    @Override
    public Drawable getPic(int row) {
        if (getContext() == null) {
            return null;
        }

        // Loads the pack image from the app assets, using the file name in "pic".
        return AppResource.getDrawableFromAssets(getContext(), storeDiamondList.optJSONObject(row).optString("pic"));
    }

    @Override
    public int getRowCount() {
        return storeDiamondList == null ? 0 : storeDiamondList.length();
    }

    @Override
    public boolean showFbIcon(int row) {
        return false;
    }

    @Override
    public String getTitle(int row) {
        // The title joins the buy string, the pack's qty and the diamond-amount string, with no
        // spaces added between them.
        return getString(R.string.buy) + storeDiamondList.optJSONObject(row).optString("qty") + getString(R.string.amount_of_diamond);
    }

    @Override
    public String getDetail(int row) {
        // China builds show price_cn and other builds show price. Both follow the same price and
        // currency strings.
        if (getContext() != null && Global.getInstance(getContext()).isChinaVersion()) {
            return getString(R.string.price) + getString(R.string.dollar) + storeDiamondList.optJSONObject(row).optString("price_cn");
        }
        return getString(R.string.price) + getString(R.string.dollar) + storeDiamondList.optJSONObject(row).optString("price");
    }

    @Override
    public int buttonCount(int row) {
        return 0;
    }

    @Override
    public void onButtonClick(final int row, int whichBtn) {

    }

    @Override
    public void onRowClick(int row) {
        if (getContext() == null) {
            return;
        }

        final Global global = Global.getInstance(getContext());
        // China builds pay through a WeChat order, with this fragment passed as the result
        // receiver. Other builds use in-app billing. Both are keyed by the pack's
        // product_id_android.
        if (global.isChinaVersion()) {
            global.startWechatOrder(
                    storeDiamondList.optJSONObject(row).optString("product_id_android"),
                    null,
                    this,
                    getActivity(),
                    true,
                    true
            );
        } else {
            global.buyDiamondIab(
                    storeDiamondList.optJSONObject(row).optString("product_id_android"),
                    getActivity()
            );
        }
    }

    @Override
    public void apiSuccess(String apiName, JSONObject result) {
        if (getContext() == null) {
            return;
        }

        // Responses for other API names are ignored. getString needs the fragment attached, which
        // is why the context check comes first.
        if (apiName.equals(getString(R.string.api_get_store_diamond_list))) {
            Log.d(getString(R.string.debug_tag), "Diamond list loaded");
            // Replaces any earlier list. Notifying the adapter makes it read the new row count.
            storeDiamondList = result.optJSONArray("info");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void apiFailed(String apiName, JSONObject result) {
        // Shows the error for any failed call without checking the API name.
        DialogFactory.showErrorDialogJSON(getActivity(), result, null);
    }
}
