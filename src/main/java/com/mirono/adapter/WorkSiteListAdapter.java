/*
 * Binds each LocationModel in the adapter's list to a recycled row that shows the site name, the
 * address and the creator, with buttons to view details and to leave the site. A row is inflated
 * once and its child views are cached in a ViewHolder kept as the view tag; every getView call
 * then refills them. Both buttons carry their LocationModel as a tag and send clicks to onClick,
 * which passes the model to the abstract viewSiteDetail or removeFromSite of a subclass. The
 * current user is read from Session once, at construction.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Session;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.UserModel;

public abstract class WorkSiteListAdapter extends BaseListAdapter<LocationModel> implements View.OnClickListener {

	public WorkSiteListAdapter(Context context) {
		super(context);
		Session session = new Session(context);
		you = session.getUser();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only new rows are inflated and given a ViewHolder; a recycled row reuses the holder
		// already stored in its tag.
		if (convertView == null) {
			convertView = this.getLayoutInflater().inflate(R.layout.list_item_worksite, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.txt_site_name);
			holder.address = (TextView) convertView.findViewById(R.id.txt_site_address);
			holder.viewDetail = (Button) convertView.findViewById(R.id.btnViewSiteDetails);
			holder.removeFromSite = (Button) convertView.findViewById(R.id.btnRemoveFromSite);
			holder.createdBy = (TextView) convertView.findViewById(R.id.txt_created_by);
			convertView.setTag(holder);

		}

		// Rows alternate colours: even positions (0, 2, 4) are very light gray and odd ones are
		// white. The colour is set on every call because a recycled row keeps the colour of its
		// last position.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(context.getResources()
					.getColor(R.color.gray_very_light));
		} else {
			convertView.setBackgroundColor(context.getResources() .getColor(R.color.white));
		}

		try {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.position = position;

			LocationModel loc = models.get(position);

			if (loc.name != null) {
				holder.name.setText(loc.name);
			} else {
				// With no name, the label is built from the id, so location_id "42" shows "Site
				// #42".
				holder.name.setText("Site #" + loc.location_id);
			}

			// The street goes on the first line and "city, state zip" on the second; city
			// "Austin", state "TX", zip "78701" gives "Austin, TX 78701". A blank city is skipped,
			// so no lone comma appears.
			StringBuffer address = new StringBuffer();
			address.append((loc.address != null ? loc.address : "") + "\n");
			if (loc.city != null && loc.city.trim().length() > 0) {
				address.append(loc.city + ", ");
			}

			if (loc.state != null)
				address.append(loc.state);
			if (loc.zip != null)
				address.append(" " + loc.zip);

			holder.address.setText(address.toString());

			holder.viewDetail.setTag(loc);
			holder.viewDetail.setOnClickListener(this);

			// Visibility is reset to VISIBLE on every bind because a recycled row may have hidden
			// it for a site this user created.
			holder.removeFromSite.setVisibility(View.VISIBLE);
			holder.removeFromSite.setTag(loc);
			holder.removeFromSite.setOnClickListener(this);

			// The creator cannot leave their own site, so the remove button is hidden.
			// getCreatedByUserId prefers the nested creator info over the plain created_by_user
			// field.
			if (you.user_id.equals(loc.getCreatedByUserId())) {
				holder.createdBy.setText("Created by You");
				holder.removeFromSite.setVisibility(View.GONE);
			} else {
				String name = "";
				if (loc.created_by_user_info != null)
					name = loc.created_by_user_info.getFullName();

				holder.createdBy.setText("Created by " + name);
			}

		} catch (Exception ex) {
			// If binding fails, the row is still returned partly filled, so the rest of the list
			// keeps rendering.
			ex.printStackTrace();
		}

		return convertView;
	}

	public abstract void viewSiteDetail(LocationModel loc);
	public abstract void removeFromSite(LocationModel loc);
	
	/**
	 * Child views of one row, looked up once at inflation so that binding does not repeat
	 * findViewById.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView address;
		public Button viewDetail;
		public Button removeFromSite;
		public TextView createdBy;
		public int position;
	}

	private UserModel you;

	/**
	 * Dispatches on the button id. Each button's tag is the LocationModel from its last bind, so
	 * the callback receives the site the row currently shows.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnViewSiteDetails){
			LocationModel loc = (LocationModel) v.getTag();
			this.viewSiteDetail(loc);			
		}else if(v.getId() == R.id.btnRemoveFromSite){
			LocationModel loc = (LocationModel) v.getTag();
			this.removeFromSite(loc);
		}
	}

}
