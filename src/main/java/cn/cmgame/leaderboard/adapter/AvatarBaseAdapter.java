/*
 * Base for leaderboard list adapters that adds avatar loading and list status flags. Avatars come
 * from three places in turn. First is a static map of soft-referenced bitmaps keyed by picture URL
 * and shared by every adapter, then a per-instance map of encoded bytes keyed by uid, and last a
 * network load through ImageLoader whose result fills the byte map. Subclasses read the empty,
 * footerShown and loadError flags in getView to pick status rows.
 */
package cn.cmgame.leaderboard.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cmgame.billing.util.ImageLoader;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataMap;
import cn.cmgame.sdk.util.Logger;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AvatarBaseAdapter extends BaseAdapter {

	protected Context mContext;
	// 头像图片缓存
	protected static Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Per adapter, keyed by uid, and never trimmed here; unlike imageCache it keeps strong
	 * references to the bytes.
	 */
	private Map<String, byte[]> byteCache = new HashMap<String, byte[]>();
	// 批量加载头像图片请求是否忙
	private boolean busy = false;
	// 要下载头像的列表
	private List<String> pendingIds = new ArrayList<String>();

	protected ProgressDialog progressDialog = null;
	// 数据列表是否为空
	protected boolean empty = false;
	// 是否显示分页标志
	protected boolean footerShown;
	// 加载分页过程中是否出错
	protected boolean loadError = false;

	public AvatarBaseAdapter(Context context) {
		this.mContext = context;
	}

	public void setEmpty(boolean empty) {
		// Clears the pending list in place, so a list handed in by setPendingIds is emptied too.
		this.pendingIds.clear();
		this.empty = empty;
	}

	public boolean isListEmpty() {
		return empty;
	}

	public void setFooterShown(boolean footerShown) {
		this.footerShown = footerShown;
	}

	public boolean isFooterShown() {
		return this.footerShown;
	}

	public void setLoadError(boolean loadError) {
		this.loadError = loadError;
	}

	public boolean isLoadError() {
		return this.loadError;
	}

	@Override
	public void notifyDataSetChanged() {
		// Any data change resets the paging error, so after a successful reload the error row is
		// no longer shown.
		this.loadError = false;
		super.notifyDataSetChanged();
	}

	public void updateLoadError(boolean loadError) {
		this.loadError = loadError;
		// Calls the superclass directly so the override above does not reset the flag just set.
		super.notifyDataSetChanged();
	}

	public void fetchAvatar(final Context context, final DataMap data,
			final ImageView imageView) {
		if (data != null) {
			final String uid = data.get("uid");
			if (uid == null) {
				return;
			}

			// A byte hit is decoded again on every call; nothing here stores the decoded bitmap in
			// imageCache.
			if (getCachedBytes(uid) != null) {
				imageView
						.setImageBitmap(Logger.bytesToBitmap(getCachedBytes(uid)));

			} else {
				// The default icon goes on the background, so it stays behind the image set on
				// success and remains alone when the load fails, since onFailure does nothing.
				imageView.setBackgroundResource(ResourceUtil
						.getDrawableId("gc_default_icon"));
				ImageLoader.loadImage(data.get("profilepictureurl"), new ResultCallback() {

					@Override
					public void onFailure(String errorCode, String errorMessage) {
					}

					@Override
					public void onSuccess(Object t) {
						// The processed bitmap, not the raw download, is what gets cached and
						// shown.
						Bitmap bitmap = ToastUtil.processAvatar(context,
								(Bitmap) t);
						cacheBytes(uid, Logger.bitmapToBytes(bitmap));
						imageView.setImageBitmap(bitmap);
					}

				});
			}

		}

	}

	public void loadAvatar(DataMap data, ImageView imageView) {
		// Rows lacking a uid or picture URL get the default icon and start no load.
		if (data == null || TextUtils.isEmpty(data.get("uid"))
				|| TextUtils.isEmpty(data.get("profilepictureurl"))) {
			imageView.setImageResource(ResourceUtil
					.getDrawableId("gc_leaderboard_default_icon"));
			return;
		}
		// 首先在内存缓存中查找图片，如果未找到，则加载图片。
		if (imageCache.containsKey(data.get("profilepictureurl"))) {
			// The soft reference may have been cleared by the garbage collector; such a stale
			// entry is removed and the load falls through.
			if (imageCache.get(data.get("profilepictureurl")).get() != null) {
				imageView.setImageBitmap(imageCache.get(
						data.get("profilepictureurl")).get());
				return;
			} else {
				imageCache.remove(data.get("profilepictureurl"));
			}
		}
		// Shown as a placeholder until a bitmap is available; while busy nothing more happens and
		// the row keeps it.
		imageView.setImageResource(ResourceUtil
				.getDrawableId("gc_leaderboard_default_icon"));
		// 如果没有批量加载头像的请求，则加载头像
		if (!isBusy()) {
			byte[] bytes = getCachedBytes(data
					.get("uid"));
			if (data != null && bytes != null) {
				Bitmap b = Logger.bytesToBitmap(bytes);
				// Promotes bytes found for the uid into the URL-keyed bitmap cache so the next
				// bind for this URL hits the first lookup.
				imageCache.put(data.get("profilepictureurl"),
						new SoftReference<Bitmap>(b));
				imageView.setImageBitmap(b);
			} else {
				// Trims the shared cache before a network fetch adds more; see clearCache for the
				// threshold.
				clearCache();
				fetchAvatar(mContext, data, imageView);
			}
		}

	}

	// 缓存的图片超过50张时，清理图片缓存。
	public void clearCache() {
		// Drops everything rather than the overflow: at 51 entries all are released, at 50 none.
		if (imageCache.size() > 50) {
			release();
		}
	}

	// 释放缓存中的所有图片的内存
	public void release() {
		for (Map.Entry<String, SoftReference<Bitmap>> key : imageCache.entrySet()) {
			if (key.getValue() != null) {
				Bitmap bitmap = key.getValue().get();
				if (bitmap != null && bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		// imageCache is static, so this empties it for every adapter, not only this one.
		imageCache.clear();
		// Only a request to the collector; the runtime may ignore it.
		System.gc();
	}

	public void setPendingIds(List<String> pendingIds) {
		// Keeps the caller's list itself, so later changes on either side are shared.
		this.pendingIds = pendingIds;
	}

	public List<String> getPendingIds() {
		return this.pendingIds;
	}

	// 头像请求状态设置繁忙标记
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	// 查询头像请求状态
	public boolean isBusy() {
		return this.busy;
	}

	// 内存中缓存用户头像的数据
	public void cacheBytes(String uid, byte[] data) {
		byteCache.put(uid, data);
	}

	// 取得内存中缓存的用户头像数据
	public byte[] getCachedBytes(String uid) {
		// Linear scan matching keys with equals, giving the same result a map lookup by uid would;
		// returns null when the uid was never cached.
		for (Map.Entry<String, byte[]> entry : byteCache.entrySet()) {
			if (entry.getKey().equals(uid)) {
				return entry.getValue();
			}
		}
		return null;
	}

}
