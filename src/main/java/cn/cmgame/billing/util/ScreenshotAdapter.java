package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screenshots of GameDetailView, one fixed-size image each, for a vertical ListView or a
 * horizontal Gallery. The list is shared with the caller, which adds to it and then calls
 * notifyDataSetChanged().
 */
public class ScreenshotAdapter extends BaseAdapter {
	private final Context context;
	private final int width, height;
	private List<Bitmap> images = new ArrayList<Bitmap>();
	private boolean vertical;

	public ScreenshotAdapter(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	public void setImages(List<Bitmap> images) {
		this.images = images != null ? images : new ArrayList<Bitmap>();
		notifyDataSetChanged();
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	@Override
	public int getCount() {
		return images.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(context);
		// ListView and Gallery each need their own kind of layout params.
		view.setLayoutParams(vertical ? new AbsListView.LayoutParams(width, height)
				: new Gallery.LayoutParams(width, height));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageBitmap(images.get(position));
		return view;
	}
}
