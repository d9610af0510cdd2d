/*
 * Lists billing SkuDetails as subscription_list_item rows with title, original price and
 * description, tapped rows going to the listener passed to GenericRecyclerView. The row background
 * comes from stored preferences, not from the bound SKU. When the "memo_purchased" flag is set and
 * the saved Purchase JSON gives a purchase with state 1, the row uses color_3, and otherwise
 * white. Every row therefore gets the same background.
 */
package com.ralvatec.newmemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatec.newmemo.R;
import com.ralvatec.newmemo.util.AppPreferenceManager;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

public class PurchaseAdapter extends GenericRecyclerView<SkuDetails> {
    private final Context context;

    public PurchaseAdapter(Context context, OnViewHolderClick listener) {
        super(context, listener);
        this.context = context;
    }

    @Override
    protected View createView(Context context, ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.subscription_list_item, parent, false);
    }

    @Override
    protected void bindView(SkuDetails skuDetail, ViewHolder holder) {
        if(skuDetail != null) {
            ((TextView) holder.getView(R.id.title)).setText(skuDetail.getTitle());
            ((TextView) holder.getView(R.id.price)).setText(skuDetail.getOriginalPrice());
            ((TextView) holder.getView(R.id.description)).setText(skuDetail.getDescription());
            // Reads the saved purchase only when the flag is set. Gson rebuilds the Purchase from
            // the JSON string kept under "memo_purchase_details".
            if(AppPreferenceManager.getBoolean("memo_purchased")) {
                String strJson = AppPreferenceManager.getString("memo_purchase_details");
                Gson gson = new Gson();
                Purchase savedMemoPurchase = gson.fromJson(strJson, Purchase.class);
                // A null result from Gson, or any state other than 1, falls back to a white
                // background.
                if(savedMemoPurchase != null && savedMemoPurchase.getPurchaseState() == 1) {
                    holder.getView(R.id.parent_layout).setBackgroundColor(context.getResources().getColor(R.color.color_3));
                } else holder.getView(R.id.parent_layout).setBackgroundColor(context.getResources().getColor(android.R.color.white));
            } else
                holder.getView(R.id.parent_layout).setBackgroundColor(context.getResources().getColor(android.R.color.white));
        }
    }
}
