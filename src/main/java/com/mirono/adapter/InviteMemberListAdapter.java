/*
 * Removes an entry only after the user confirms. The delete link's click reaches onClick, which
 * reads the row's current position from the holder and opens a dialog; the dialog's accept step
 * drops that item and refreshes the list.
 */
package com.mirono.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.model.EmailModel;
import com.hs.view.ConfirmationDialog;

/**
 * Lists invitee emails with a delete link on each row.
 */
public class InviteMemberListAdapter extends BaseListAdapter<EmailModel> implements OnClickListener {

	public InviteMemberListAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.list_item_invite_member, null);
			ViewHolder holder = new ViewHolder();
			holder.email = (TextView) convertView.findViewById(R.id.txt_email);
            holder.delete = (TextView)convertView.findViewById(R.id.txt_delete);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		EmailModel model = getItem(position);
		holder.position = position;
		holder.email.setText(model.email);
        // The link carries the holder rather than a fixed position, so a click reads the position
        // the row was last bound to, even after recycling.
        holder.delete.setTag(holder);
        holder.delete.setOnClickListener(this);

		return convertView;

	}

	private static class ViewHolder {
		public TextView email;
        public TextView delete;
		public int position;
	}
	
	@Override
	public void onClick(View v) {

        // Clicks from views other than the delete link do nothing.
        if(v.getId()==R.id.txt_delete) {
            ViewHolder holder = (ViewHolder)v.getTag();
            onDelete(holder.position);
        }

	}

    /**
     * The position is captured when the dialog opens, and removal happens only in onAccept; for
     * example, accepting for position 2 of three emails leaves two rows.
     */
    private synchronized void onDelete(final int position) {
        ConfirmationDialog dialog = new ConfirmationDialog(context, "DELETE", "Are you sure you want to delete?", "Yes", "Cancel") {
            protected void onAccept() {
                // Keeps the dialog's own accept handling before the list is edited.
                super.onAccept();
                models.remove(position);
                notifyDataSetChanged();
            }
        };
        dialog.show();
    }
}
