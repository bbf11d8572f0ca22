/*
 * Shows pictures in a grid with two modes switched by setSelectionEnabled. Each getView builds a
 * BaseListItem for the loader. Its showData downloads the picture, caches it on the model, scales
 * it and posts it to the cell at a size derived from the screen width. Its showDataOnUIThread
 * reuses a cached bitmap and sets up either the tap listener or, in selection mode, the overlay
 * and checkbox. Selections live in a position-keyed map that getSelectedPictures, isSelected and
 * clearSelection read or reset, and a tap outside selection mode goes to the subclass's
 * onPictureClick.
 */
package com.mirono.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirono.R;
import com.mirono.api.Api;
import com.mirono.api.model.PictureModel;
import com.mirono.helper.image.ImageDownloader;
import com.mirono.helper.image.ShowImage;
import com.mirono.helper.list.BaseListItem;
import com.mirono.helper.list.ListItemLoader;
import com.mirono.util.CALogger;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class PhotoGridAdapter extends BaseListAdapter<PictureModel> implements OnClickListener {

	/**
	 * Read each time a row is bound, so a mode change shows on rows bound after it.
	 */
	private boolean isSelectionEnabled = false;
	private ListItemLoader loader;
	private Handler handler = new Handler();
	private ImageDownloader imageGrabber;
	private int displayWidth = 0;
	/**
	 * Selected pictures keyed by adapter position; the checkbox listener adds and removes entries.
	 */
	private HashMap<Integer,PictureModel> selected = new HashMap<Integer, PictureModel>();
	private int thumbWidth;
	private int thumbHeight;

	/**
	 * The shorter constructors delegate to the three-argument one with fixed values.
	 */
	public PhotoGridAdapter(Context context) {
		this(context, 70, -1);
	}
	
	public PhotoGridAdapter(Context context, int imageHeight) {
		this(context, imageHeight, -1);
	}

	public PhotoGridAdapter(Context context, int imageHeight, int imageWidth) {

		super(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();

        // three thumbnails per row
        thumbWidth = (displayWidth / 3) - 18;
        // The height is the width less 30; for example, on a 720-pixel-wide display thumbWidth is
        // 720 / 3 - 18 = 222 and thumbHeight is 192.
        thumbHeight =  thumbWidth - 30;

		loader = new ListItemLoader() {
			public void onFinished() {
			}
		};

		imageGrabber = new ImageDownloader();
	}

	/**
	 * Returns a new list, so callers can change it without touching the selection; its order
	 * follows the HashMap, not grid position.
	 */
	public ArrayList<PictureModel> getSelectedPictures() {
		ArrayList<PictureModel> pics = new ArrayList<PictureModel>();
		pics.addAll(selected.values());
		return pics;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflator = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
				);

		if (convertView == null) {
			convertView = inflator.inflate(R.layout.list_item_photo_grid, null);
		}
		
		// Checked apart from the inflate step, so any row that arrives without a holder gets one.
		if (convertView.getTag() == null) {
			ViewHolder holder = new ViewHolder();
			holder.picture = (ImageView) convertView.findViewById(R.id.picture);
			holder.selected = (CheckBox) convertView.findViewById(R.id.chk_selected);
			holder.overlay = convertView.findViewById(R.id.overlay);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.position = position; //used on onclick

		final PictureModel model = models.get(position);

		BaseListItem item = new BaseListItem(position, convertView, model) {
			public void showDataOnUIThread() throws Exception {
				PictureModel model = (PictureModel) data;

				ViewHolder holder = (ViewHolder) row.getTag();

                // A bitmap cached on the model by an earlier download is shown at once, before
                // showData's new download completes.
                if (model.bitmap != null) {
                    ShowImage show = new ShowImage(
                            holder.picture, model.bitmap);
                    handler.post(show);

                    // The picture's tag holds the holder so onClick can read the current position;
                    // in selection mode the picture ignores taps and only the checkbox reacts.
                    holder.picture.setTag(holder);
                    if (isSelectionEnabled) {
                        holder.picture.setOnClickListener(null);
                    } else {
                        holder.picture.setOnClickListener(PhotoGridAdapter.this);
                    }

                }

				if(isSelectionEnabled) {
					holder.overlay.setVisibility(View.VISIBLE);
					holder.selected.setVisibility(View.VISIBLE);
					// The old listener is removed before setChecked; otherwise, restoring a
					// recycled checkbox's state would fire the previous cell's listener and add or
					// remove the wrong position.
					holder.selected.setOnCheckedChangeListener(null);
					
					holder.selected.setChecked(selected.containsKey(position));
					
					// The new listener captures this cell's position and model, so ticking the box
					// at position 4 stores entry 4 with that cell's picture.
					holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							if(isChecked) {
								selected.put(position, model);
								CALogger.getInstance(null).print("selected "+position);
							} else {
								selected.remove(position);
								CALogger.getInstance(null).print("un-selected "+position);
							}
							
						}
					});

				} else {
					holder.overlay.setVisibility(View.GONE);
					holder.selected.setVisibility(View.INVISIBLE);
				}

			}

			public void showData() throws Exception {

				final PictureModel model = (PictureModel) data;

                String url = Api.BASE_URL_UPLOAD + model.filename;
                imageGrabber.downloadImage(context, url, new ImageDownloader.OnFinishListener() {
                    public void onFinish(Bitmap bitmap) {

                        try {
                            ViewHolder holder = (ViewHolder) row.getTag();
                            // Skips all work if the row was rebound to another position while the
                            // download ran.
                            if (holder.position == position) {

                                // The full bitmap is kept on the model for later binds, while only
                                // a 100 by 100 scaled copy is shown here.
                                model.bitmap = bitmap;
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                                CALogger.getInstance(context).print("images scaled for postition= "+position,true);

                                ShowImage show = new ShowImage(
                                        holder.picture, scaledBitmap);
                                handler.post(show);

                                // Sizing and tap setup run in a second posted Runnable after the
                                // image, giving the picture thumbWidth by thumbHeight as
                                // RelativeLayout parameters.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.picture.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
                                        holder.picture.setTag(holder);

                                        if (isSelectionEnabled) {
                                            holder.picture.setOnClickListener(null);
                                        } else {
                                            holder.picture.setOnClickListener(PhotoGridAdapter.this);
                                        }

                                    }
                                });

                                CALogger.getInstance(context).print("image shown at position : "+position,true);

                            }

                        } catch (Exception ex) {
                            // A failure in the callback is printed and logged instead of
                            // propagating out of the download callback.
                            ex.printStackTrace();
                            CALogger.getInstance(context).print(ex.getMessage(),true);
                        }

                    }
                });

			}

			public void clean() throws Exception {
			}
		};

		loader.addThread(position, item);

		return convertView;
	}

	class ViewHolder {
		public View overlay;
		public CheckBox selected;
		public ImageView picture;
		public int position;
	}


	@Override
	public void onClick(View v) {

		// The tag set in either bind path supplies the holder, whose position picks the model.
		ViewHolder holder = (ViewHolder)v.getTag();
		PictureModel model = models.get(holder.position);
		onPictureClick(model);

	}

	/**
	 * Rows take on the new mode only when they are next bound.
	 */
	public void setSelectionEnabled(boolean isSelectionEnabled) {
		this.isSelectionEnabled = isSelectionEnabled;
	}
	
	public boolean isSelectionEnabled() {
		return isSelectionEnabled;
	}

	public boolean isSelected(int position) {
		return selected.containsKey(position);
	}

	/**
	 * Empties the map only; checkboxes already on screen keep their state until rebound, when
	 * setChecked reads the emptied map.
	 */
	public void clearSelection() {
		selected.clear();
		
	}

    public abstract void onPictureClick(PictureModel picture);

}
