/*
 * A Gallery that rotates banner images. start fills images with default drawables, starts one
 * download thread per url, rebuilds one dot per image in ovalLayout and schedules turn. turn
 * advances the selection and reschedules itself every switchTime ms, and the selection listener
 * moves the lit dot. Downloads post their bitmaps through handler, so the image slot is replaced
 * and the adapter refreshed on the view's thread.
 */
package com.torritro.foundation.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 滑动广告栏：显示网络图片（没有时显示默认图片），定时翻到下一张，下方的圆点标出当前一张
 */
@SuppressWarnings("deprecation")
public class MyAdGallery extends Gallery {
	/**
	 * Bound to the constructing thread's Looper; both the turn timer and the download results run
	 * on it.
	 */
	private final Handler handler = new Handler();
	private final List<Drawable> images = new ArrayList<Drawable>();
	private LinearLayout ovalLayout;
	private int focusedId;
	private int normalId;
	private int switchTime;
	private MyOnItemClickListener myOnItemClickListener;

	public interface MyOnItemClickListener {
		void onItemClick(int curIndex);
	}

	/**
	 * With 3 images, position 2 wraps to 0. The task reschedules itself even when there is only
	 * one image, so the loop keeps going.
	 */
	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			if (images.size() > 1) {
				setSelection((getSelectedItemPosition() + 1) % images.size(), true);
			}
			handler.postDelayed(turn, switchTime);
		}
	};

	private final BaseAdapter adapter = new BaseAdapter() {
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
			// Only ImageView views are reused, and their scale and layout are set again every
			// time.
			ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageView.setImageDrawable(images.get(position));
			return imageView;
		}
	};

	public MyAdGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showDot(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position passed on equals the image's index in images.
				if (myOnItemClickListener != null) {
					myOnItemClickListener.onItemClick(position);
				}
			}
		});
	}

	/**
	 * Shows the images at urls, or the defaultIds images while urls is empty. Each url shows the
	 * first default image until its download arrives. A new call replaces the previous one.
	 */
	public void start(Context context, List<String> urls, int[] defaultIds, int switchTime,
			LinearLayout ovalLayout, int focusedId, int normalId) {
		// Removing any pending turn first keeps a repeated start from running two timers at once.
		handler.removeCallbacks(turn);
		this.switchTime = switchTime;
		this.ovalLayout = ovalLayout;
		this.focusedId = focusedId;
		this.normalId = normalId;
		images.clear();
		if (urls.isEmpty()) {
			for (int id : defaultIds) {
				images.add(context.getResources().getDrawable(id));
			}
		} else {
			for (int i = 0; i < urls.size(); i++) {
				// defaultIds must hold at least one id when urls is not empty, because every url
				// slot starts with defaultIds[0].
				images.add(context.getResources().getDrawable(defaultIds[0]));
				download(i, urls.get(i));
			}
		}
		ovalLayout.removeAllViews();
		// There is one dot per image, in the same order, so showDot(i) lights the dot for image i.
		for (int i = 0; i < images.size(); i++) {
			ImageView dot = new ImageView(context);
			dot.setPadding(4, 0, 4, 0);
			ovalLayout.addView(dot);
		}
		setAdapter(adapter);
		// Dot 0 is lit right away to match the first image.
		showDot(0);
		handler.postDelayed(turn, switchTime);
	}

	public void setMyOnItemClickListener(MyOnItemClickListener listener) {
		myOnItemClickListener = listener;
	}

	private void showDot(int position) {
		// Dots are matched by index, so a position beyond the last dot lights none.
		for (int i = 0; i < ovalLayout.getChildCount(); i++) {
			((ImageView) ovalLayout.getChildAt(i)).setImageResource(i == position ? focusedId : normalId);
		}
	}

	private void download(final int position, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream is = connection.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					// decodeStream returns null for data it cannot decode, which leaves the
					// default image in place.
					if (bitmap != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A later start may have shrunk the list, so a result whose slot
								// no longer exists is dropped.
								if (position < images.size()) {
									images.set(position, new BitmapDrawable(getResources(), bitmap));
									adapter.notifyDataSetChanged();
								}
							}
						});
					}
				} catch (Exception e) {
					// Any failure, whether network or decoding, leaves the slot showing its
					// default image.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
