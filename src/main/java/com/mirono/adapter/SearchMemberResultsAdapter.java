/*
 * Shows a list of users from a member search, each row with photo, full name and a checkbox, and
 * keeps the ids of ticked members in a list that clear() leaves alone. getView reuses row views
 * through a ViewHolder kept in the view's tag, then wraps the row and its user in a BaseListItem
 * registered with the adapter's ListItemLoader under the position. That item's callbacks set the
 * name and checkbox visibility, start the photo download, and reset photo and tick. The adapter is
 * its own click listener: a checkbox tick updates both the user's selected flag and
 * checkedMembers, while a row click goes to the subclass's onClickedUser.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.CALogger;

import java.util.ArrayList;

/**
 * The Class SearchMemberResultsAdapter.
 */
public abstract class SearchMemberResultsAdapter
        extends BaseAdapter
        implements View.OnClickListener {

    /**
     * The Class ViewHolder.
     */
    private class ViewHolder {
        public ImageView imgProfilePic;
        public CheckBox chkTask;
        public TextView txtName;
        /**
         * Position this row was last bound to; the download callback and row clicks read it, since
         * a recycled view's holder is rebound to a new position.
         */
        public int position;
    }

    /** The models. */
    private ArrayList<UserModel> models;

    /** The handler. */
    private Handler handler;

    /** The context. */
    private Context context;

    /** The loader. */
    private ListItemLoader loader;

    /** The image grabber. */
    private ImageDownloader imageGrabber;

    /** The ids of the checked members. */
    private ArrayList<String> checkedMembers;

    /**
     * Instantiates a new search member results adapter.
     * 
     * @param context
     *            the context
     */
    public SearchMemberResultsAdapter(Context context) {
        this.models = new ArrayList<UserModel>();
        // Handler() binds to the constructing thread's Looper, so the adapter must be built on a
        // thread that has one, and downloaded images are posted back to that thread.
        this.handler = new Handler();
        // Starts empty and is never emptied by clear(), so ticks carry over when a new search
        // refills the list.
        checkedMembers = new ArrayList<String>();
        this.context = context;

        // One loader and one downloader serve every row of this adapter; the loader's onFinished
        // does nothing here.
        loader = new ListItemLoader() {

            @Override
            public void onFinished() {
            }
        };
        imageGrabber = new ImageDownloader();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return models.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so after clear and add the same id names a different user.
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated and given its holder; a recycled convertView already carries
        // its holder in the tag.
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.list_item_add_team, null);
            ViewHolder holder = new ViewHolder();
            holder.imgProfilePic = (ImageView) convertView
                    .findViewById(R.id.img_profile_pic);
            holder.chkTask = (CheckBox) convertView
                    .findViewById(R.id.chk_task);
            holder.txtName = (TextView) convertView
                    .findViewById(R.id.txt_name);
            convertView.setTag(holder);
        }

        // Holder fields are rebound on every call because a recycled view may have shown another
        // position before.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        // Row and checkbox both route to onClick, which tells them apart by view id.
        convertView.setOnClickListener(this);

        final UserModel user = models.get(position);
        // onClick unboxes this Integer tag to find the user, so it must be reset here or a
        // recycled checkbox would point at its old position.
        holder.chkTask.setTag(Integer.valueOf(position));
        holder.chkTask.setOnClickListener(this);

        // A fresh item is made on every call for this row and user and handed to the loader under
        // the position.
        BaseListItem item = new BaseListItem(position, convertView, user) {

            @Override
            public void showDataOnUIThread() throws Exception {
                ViewHolder holder = (ViewHolder) row.getTag();
                UserModel user = (UserModel) data;
                // A null first or last name is joined in as the text null.
                holder.txtName.setText(user.first_name + " "
                        + user.last_name);
                StringBuilder text = new StringBuilder();

                if ((user.work_number != null)
                        && (user.work_number.trim().length() > 0)) {
                    text.append("Work: " + user.work_number + ", ");
                }

                if ((user.cell_number != null)
                        && (user.cell_number.trim().length() > 0)) {
                    text.append("Cell: " + user.cell_number + ", ");
                }
                // INVISIBLE hides the box but keeps its space in the row, so team members cannot
                // be ticked here; the else branch restores it on recycled rows.
                if (user.isTeamMember()) {
                    holder.chkTask.setVisibility(View.INVISIBLE);
                } else {
                    holder.chkTask.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void showData() throws Exception {
                UserModel m = (UserModel) data;

                // With no user_id neither the photo nor the checkbox state is set by this
                // callback.
                if (m.user_id != null) {
                    if (m.profile_pic != null && !m.profile_pic.equals("")) {
                        // profile_pic is appended to the upload base URL with no separator added.
                        String imageUrl = Api.BASE_URL_UPLOAD
                                + m.profile_pic;

                        imageGrabber
                                .downloadImage(
                                        context,
                                        imageUrl,
                                        new ImageDownloader.OnFinishListener() {

                                            @Override
                                            public void onFinish(Bitmap bmap) {
                                                ViewHolder tempHolder = (ViewHolder) row
                                                        .getTag();
                                                // only show the image if the row was not recycled meanwhile
                                                if (tempHolder.position == position) {
                                                    handler.post(new ShowImage(
                                                            tempHolder.imgProfilePic,
                                                            bmap));
                                                }
                                            }
                                        });
                    }

                    ViewHolder tempholder = (ViewHolder) row.getTag();
                    // Follows the model's selected flag, which onClick keeps in step with ticks.
                    tempholder.chkTask.setChecked(m.isSelected());
                }

            }

            @Override
            public void clean() throws Exception {
                ViewHolder holder = (ViewHolder) row.getTag();
                UserModel m = (UserModel) data;
                // Blanks the photo so a recycled row does not keep the previous user's picture,
                // then rebuilds the tick from checkedMembers.
                holder.imgProfilePic.setImageBitmap(null);
                holder.chkTask.setChecked(false);

                // Matching here ignores case: with checkedMembers holding "AB", a row for user id
                // "ab" is ticked.
                for (String user : checkedMembers) {
                    if (user.equalsIgnoreCase(m.user_id)) {
                        holder.chkTask.setChecked(true);
                        break;
                    }
                }

            }
        };

        // The view is returned straight after registration; name, checkbox and photo are set by
        // the item's callbacks, not in getView itself.
        loader.addThread(position, item);
        return convertView;

    }

    /**
     * Clear.
     */
    public void clear() {
        // Only the users are dropped; checkedMembers keeps its ids. Neither clear nor add notifies
        // the list view, so callers must call notifyDataSetChanged.
        models.clear();
    }

    /**
     * Adds a user.
     * 
     * @param m
     *            the user
     */
    public void add(UserModel m) {
        models.add(m);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Any click that is not on the checkbox is taken to come from a row whose tag is a
        // ViewHolder.
        if (v.getId() == R.id.chk_task) {
            CALogger.getInstance(context).print("in ");
            int position = (Integer) v.getTag();

            UserModel member = models.get(position);
            CheckBox cb = (CheckBox) v;
            // A CheckBox toggles before its click listener runs, so isChecked is already the new
            // state.
            member.setSelected(cb.isChecked());

            if (cb.isChecked()) {
                // An id already stored, as after a new search, is not added twice, so unticking
                // removes it. Ids are matched case-sensitively.
                if (!checkedMembers.contains(member.user_id)) {
                    addCheckedMember(member.user_id);
                }
            } else {
                if (checkedMembers.contains(member.user_id)) {
                    checkedMembers.remove(member.user_id);
                }
            }

        } else {

            try {
                // Failures here, such as a view whose tag is not a ViewHolder, are printed and
                // swallowed, so the click simply does nothing.
                ViewHolder holder = (ViewHolder) v.getTag();
                UserModel user = models.get(holder.position);
                onClickedUser(user);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Marks a member as checked.
     * 
     * @param userId
     *            the id of the member
     */
    public void addCheckedMember(String userId) {
        // No duplicate check here; onClick checks contains first, but a direct caller can add an
        // id twice, and each untick removes only one copy.
        checkedMembers.add(userId);
    }

    /**
     * @return the ids of the checked members
     */
    public ArrayList<String> getCheckedMembers() {
        // Returns the adapter's own list, not a copy, so caller changes affect later ticks and the
        // checkbox state set in clean.
        return checkedMembers;
    }

    /**
     * Receives the user behind a clicked row; what happens next is up to the subclass.
     */
    public abstract void onClickedUser(UserModel user);

}
