/*
 * Binds a list of ImageStateBean entries to grid cells, each showing a thumbnail loaded from the
 * entry's imagePath, a time label cut from that path, a play icon for video paths and, in select
 * mode, a tap-to-toggle selection icon. getView reuses cells through an ImageGridViewHolder kept
 * in the view tag, then passes loading to ImageLoadUtils with a callback that may reload from a
 * snapshot path. Selection state lives in the shared ImageStateBean objects, so the caller reads
 * isSelected from the same list it passed in.
 */
package com.megvii.cubelive.adapter;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.cubelive.R;
import com.megvii.cubelive.model.ImageStateBean;
import com.megvii.cubelive.util.DateUtils;
import com.megvii.cubelive.util.ImageLoadUtils;
import com.megvii.cubelive.util.LogUtil;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
	private static final String SEPARATOR = ":";
	private List<ImageStateBean> images;
	private LayoutInflater inflater;
	private boolean selectMode = false;
	private Context context;

	public ImageGridAdapter(Context context, List<ImageStateBean> list, boolean selectMode) {
		super();
		this.images = list;
		this.selectMode = selectMode;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid instead of failing.
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageGridViewHolder holder;
		// A row is inflated only when no recycled view is offered, and its child lookups are
		// cached in the tag; a recycled cell still shows the previous item, so everything below
		// must be rebound.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_images_gridview, null);
			holder = new ImageGridViewHolder();
			holder.selectIcon = (ImageView) convertView
					.findViewById(R.id.id_item_select);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.id_item_image);
			holder.playIcon = (ImageView) convertView
					.findViewById(R.id.id_item_image_Play);
			holder.time = (TextView) convertView
					.findViewById(R.id.id_item_image_time);
			convertView.setTag(holder);
		} else {
			holder = (ImageGridViewHolder) convertView.getTag();
		}
		
		String file = images.get(position).imagePath;
		
		ImageLoadUtils.loadWithListener(context, file, holder.imageView, new RequestListener() {
            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                try {
                    // A video that fails to load falls back to its snapshot image
                    String url = (String)model;
                    // Path rewrite example: "a/videos/x_120530.mp4" becomes
                    // "a/snapshot/x_120530.mp4", then everything from the last dot is replaced to
                    // give "a/snapshot/x_120530.jpg". A path with no dot makes substring throw,
                    // and the catch below reports it.
                    if (url.contains("/videos/")) {
                        String snapshotUrl = url.replace("/videos/", "/snapshot/");
                        String jpgUrl = snapshotUrl.substring(0, snapshotUrl.lastIndexOf(".")) + ".jpg";
                        ImageLoadUtils.loadWithTimestamp(context, jpgUrl, holder.imageView);
                        LogUtil.logDebug("vcLog", "ImageGridAdapter file:" + jpgUrl);
                    }
                } catch (Exception ex) {
                    LogUtil.reportException(ex);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        });
		
		// The six characters after the first underscore are read as HHmmss, so "dir/x_120530.jpg"
		// yields "120530", shown as "12:05:30". With no underscore, indexOf gives -1 and the first
		// six characters are used; the path needs at least six characters after that point.
		int startIndex = file.indexOf("_");
		String subFileSubjectStr = file.substring(startIndex + 1, startIndex + 7);
		String timeStr = DateUtils.reformatDate(subFileSubjectStr, "HHmmss", "HH:mm:ss");
		holder.time.setText(timeStr);
		if (selectMode) {
			holder.selectIcon.setVisibility(View.VISIBLE);
			if (images.get(position).isSelected) {
				holder.selectIcon.setBackgroundResource(R.drawable.image_choose);
			} else {
				holder.selectIcon.setBackgroundResource(R.drawable.image_not_chose);
			}
			// The listener writes the new state straight into the shared bean and swaps the icon
			// in place, so the tapped cell needs no notifyDataSetChanged.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (images.get(position).isSelected) {
						images.get(position).isSelected = false;
						holder.selectIcon.setBackgroundResource(R.drawable.image_not_chose);
					} else {
						images.get(position).isSelected = true;
						holder.selectIcon.setBackgroundResource(R.drawable.image_choose);
					}
				}
			});
		} else {
			// Clears any tint, so a recycled cell shows the image unaltered.
			holder.imageView.setColorFilter(null);
			holder.selectIcon.setVisibility(View.GONE);
		}

		// Any path containing "video" gets the play overlay; the else branch hides it again on
		// recycled cells.
		if (file.contains("video")) {
			holder.playIcon.setVisibility(View.VISIBLE);

		}else {
			holder.playIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ImageGridViewHolder {
		ImageView imageView;
		ImageView selectIcon;
		ImageView playIcon;
		TextView time;
	}
}
