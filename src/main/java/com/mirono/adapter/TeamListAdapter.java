/*
 * Shows team members with photo, full name and their latest check-in time, turning the name green
 * once that check-in has a check-out. getView reuses row views through a ViewHolder kept in the
 * view's tag, then wraps the row and its user in a BaseListItem registered with the adapter's
 * ListItemLoader under the position. That item's callbacks set the texts, start the photo
 * download, whose bitmap is posted through the Handler only if the row still shows the same
 * position, and reset photo and name colour. Callers fill the list with add and clear.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.DateUtil;

import java.util.ArrayList;

/**
 * The Class TeamListAdapter.
 */
public class TeamListAdapter
        extends BaseAdapter {

    /**
     * The Class ViewHolder.
     */
    class ViewHolder {
        public ImageView imgProfilePic;
        public TextView txtName;
        public TextView txtDate;
        /**
         * Position this row was last bound to; the download callback compares it to spot a row
         * recycled while the image loaded.
         */
        public int position;

    }

    /** The models. */
    private ArrayList<UserModel> models;

    /** The handler. */
    Handler handler;

    /** The context. */
    Context context;

    /** The loader. */
    private ListItemLoader loader;

    /** The image grabber. */
    ImageDownloader imageGrabber;

    /**
     * Instantiates a new team list adapter.
     * 
     * @param context
     *            the context
     */
    public TeamListAdapter(Context context) {
        this.models = new ArrayList<UserModel>();
        // Handler() binds to the constructing thread's Looper, so the adapter must be built on a
        // thread that has one, and downloaded images are posted back to that thread.
        handler = new Handler();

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
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a new row is inflated and given its holder; a recycled convertView already carries
        // its holder in the tag.
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.list_item_team_or_file, null);

            final ViewHolder holder = new ViewHolder();

            holder.imgProfilePic = (ImageView) convertView
                    .findViewById(R.id.img_profile_pic);
            holder.txtDate = (TextView) convertView
                    .findViewById(R.id.txt_date);
            holder.txtName = (TextView) convertView
                    .findViewById(R.id.txt_name);
            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // Rebound on every call because a recycled view may have shown another position before.
        holder.position = position;

        final UserModel user = models.get(position);

        // A fresh item is made on every call for this row and user and handed to the loader under
        // the position.
        BaseListItem item = new BaseListItem(position, convertView, user) {

            @Override
            public void showDataOnUIThread() throws Exception {
                ViewHolder holder = (ViewHolder) row.getTag();

                final UserModel user = (UserModel) data;
                holder.txtName.setText(user.first_name + " " + user.last_name);

                // A date needs both latest_check_in and its date_check_in; otherwise the row reads
                // No check in. A check-in without a check-out shows the date and leaves the name
                // colour as clean set it.
                if (user.latest_check_in != null && user.latest_check_in.date_check_in != null) {
                    String date = DateUtil.formatTeamListItem(user.latest_check_in.date_check_in);
                    holder.txtDate.setText("Last check in at " + date);

                    // A recorded check-out turns the name green. clean() sets it back.
                    if (user.latest_check_in.date_check_out != null) {
                        holder.txtName.setTextColor(context.getResources().getColor(R.color.green));
                    }
                } else {
                    holder.txtDate.setText("No check in");
                }

            }

            @Override
            public void showData() throws Exception {
                final UserModel m = (UserModel) data;

                // A photo is fetched only with a user_id and a non-empty profile_pic; otherwise
                // the image stays blank as clean left it.
                if (m.user_id != null && m.profile_pic != null
                        && !m.profile_pic.equals("")) {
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

            }

            @Override
            public void clean() throws Exception {
                ViewHolder holder = (ViewHolder) row.getTag();
                // Blanks the photo so a recycled row does not keep the previous member's picture.
                holder.imgProfilePic.setImageBitmap(null);
                // The layout gives the name and the date the same colour.
                holder.txtName.setTextColor(holder.txtDate.getTextColors());
            }
        };

        // The view is returned straight after registration; name, date and photo are set by the
        // item's callbacks, not in getView itself.
        loader.addThread(position, item);
        return convertView;

    }

    /**
     * Clear.
     */
    public void clear() {
        // Neither clear nor add notifies the list view, so callers must call notifyDataSetChanged
        // after changing the list.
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
}
