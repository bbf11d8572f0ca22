package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.UserModel;

/**
 * The Class SponsorshipAdapter.
 */
public class SponsorshipAdapter extends BaseListAdapter<UserModel> {

    /**
     * The Class ViewHolder.
     */
    private class ViewHolder {

        /** The name. */
        public TextView name;

        /** The amount. */
        public TextView amount;

        /** The position. */
        public int      position;
    }

    /**
     * Instantiates a new sponsorship adapter.
     * 
     * @param context
     *            the context
     */
    public SponsorshipAdapter(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.list_item_sponsorship, null);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.txt_name);
            holder.amount = (TextView) convertView.findViewById(R.id.txt_amount);
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        // Odd positions get the light gray background. Even positions get the layout's clear one
        // back, as a recycled odd row may be reused here.
        if((position % 2) != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.gray_light));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        UserModel user = models.get(position);
        // A null name part prints as "null" through string concatenation.
        holder.name.setText(user.first_name + " " + user.last_name);
        // Every row shows the amount as "NA", whatever the user.
        holder.amount.setText("NA");

        return convertView;
    }

}
