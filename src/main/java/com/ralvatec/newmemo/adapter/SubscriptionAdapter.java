/*
 * Turns each SkuDetails into a row showing the title, the price with "/Month" appended, and the
 * description. The row is tinted color_3 when the given BillingProcessor reports that product as
 * subscribed, and white otherwise.
 */
package com.ralvatec.newmemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatec.newmemo.R;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

public class SubscriptionAdapter extends GenericRecyclerView<SkuDetails> {

    /**
     * This processor is asked on every bind, so the subscription state is read fresh each time a
     * row is shown.
     */
    private BillingProcessor bp;
    private Context context;

    public SubscriptionAdapter(Context context, OnViewHolderClick mListener, BillingProcessor billingProcessor) {
        super(context, mListener);
        this.bp = billingProcessor;
        this.context = context;
    }

    @Override
    protected View createView(Context context, ViewGroup mParent, int mViewType) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return inflater.inflate(R.layout.subscription_list_item, mParent, false);
    }

    @Override
    protected void bindView(SkuDetails mListItem, ViewHolder mHolder) {
        if (mListItem != null) {
            ((TextView) mHolder.getView(R.id.title)).setText(mListItem.title);
            ((TextView) mHolder.getView(R.id.price)).setText(mListItem.priceText + "/Month");
            ((TextView) mHolder.getView(R.id.description)).setText(mListItem.description);
            // Both branches set a colour, so a recycled holder never keeps the subscribed tint
            // from a row shown earlier.
            if (bp.isSubscribed(mListItem.productId)) {
                mHolder.getView(R.id.parent_layout).setBackgroundColor(context.getResources().getColor(R.color.color_3));
            } else {
                mHolder.getView(R.id.parent_layout).setBackgroundColor(context.getResources().getColor(android.R.color.white));
            }
        }
    }
}
