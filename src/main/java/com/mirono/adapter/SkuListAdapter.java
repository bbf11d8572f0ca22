/*
 * Lists purchasable SKUs, each row showing title, description and price with a buy button, and
 * hides that button for products listed as owned. Rows reuse views through a ViewHolder tag and
 * alternate background colours. Each buy button carries its SkuModel as tag, so the adapter,
 * acting as its own click listener, can pass it straight to the subclass's onClickedBuy.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.SkuModel;

import java.util.ArrayList;

/**
 * <code>SkuListAdapter</code> is responsible for Sku List. User can perform purchase operation on a sku item.
 * 
 */
public abstract class SkuListAdapter extends BaseListAdapter<SkuModel> implements android.view.View.OnClickListener {

    private static class ViewHolder {

        public TextView title;
        public TextView description;
        public TextView price;
        public Button   buy;
    }

    /**
     * Product ids already owned; null hides no buttons. Stored by reference, and setting it does
     * not refresh rows already shown.
     */
    private ArrayList<String>  ownedItems;

    /**
     * @param context
     *            the context
     */
    public SkuListAdapter(Context context) {
        super(context);
    }

    public void setOwnedItems(ArrayList<String> ownedItems) {
        this.ownedItems = ownedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.list_item_sku, null);
            final ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.txt_title);
            holder.description = (TextView) convertView.findViewById(R.id.txt_description);
            holder.price = (TextView) convertView.findViewById(R.id.txt_price);
            holder.buy = (Button) convertView.findViewById(R.id.btnBuy);

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // Both branches set a colour so a recycled row drops its old one; position 4 gets
        // gray_very_light, position 5 white.
        if(position % 2 == 0) {
            convertView.setBackgroundResource(R.color.gray_very_light);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }

        SkuModel model = getItem(position);
        holder.title.setText(model.title);
        holder.description.setText(model.description);
        holder.price.setText(model.price);
        // Visibility is reset first because a recycled row may still have the button hidden from
        // an owned item.
        holder.buy.setVisibility(View.VISIBLE);
        holder.buy.setTag(model);
        holder.buy.setOnClickListener(this);

        // hide the buy button for items the user already owns
        if(ownedItems != null) {
            for(String x : ownedItems) {
                // Ids must match exactly, case included; INVISIBLE keeps the button's space in the
                // row.
                if(x.equals(model.product_id)) {
                    holder.buy.setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnBuy) {
            // The tag set in getView holds the row's SkuModel, so no position lookup is needed.
            SkuModel model = (SkuModel) v.getTag();
            onClickedBuy(model);
        }
    }

    public abstract void onClickedBuy(SkuModel model);
}
