/*
 * Shows a shop's products in a list view, building each commodity_item row once per position and
 * caching it in hashMap. convertView is ignored, so revisiting a position returns its earlier
 * View, and only the binding steps run again. A row shows up to five highlighted rank stars, a
 * cover loaded through ImageLoader, the sellName and the sale price after a currency label.
 * getImageBuffer exposes that loader's bitmap map.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class ShopProductAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.ShopProduct> mData;
	private Context mContext;
	/**
	 * One View per position, added on first display and never removed, so the cache size equals
	 * the number of distinct positions shown.
	 */
	HashMap<Integer, View> hashMap;
	private ImageLoader mImageLoader;

	public ShopProductAdapter(Context context, List<PriviLiaEntity.ShopProduct> data) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		mContext = context;
		hashMap = new HashMap<Integer, View>();
		mImageLoader = new ImageLoader();
	}

	public int getCount() {

		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Looks up the stored row for this position instead of using the recycled convertView
		// passed in.
		View view = hashMap.get(position);
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.commodity_item, null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) view.findViewById(R.id.cover);
			holder.productName = (TextView) view.findViewById(R.id.name);
			holder.priceView = (TextView) view.findViewById(R.id.price);
			holder.mRankLayout = (LinearLayout) view.findViewById(R.id.ranklayout);
			// Five star images are created per new row; CENTER_INSIDE keeps each icon inside its
			// 20dp box without cropping.
			for (int i = 0; i < 5; i++) {
				ImageView img = new ImageView(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FeatureFunction.dip2px(mContext, 20), FeatureFunction.dip2px(mContext,
						20));
				params.setMargins(0, 0, 5, 0);
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				img.setLayoutParams(params);
				img.setImageResource(R.drawable.unchoose_icon);
				holder.mRankLayout.addView(img);
			}
			view.setTag(holder);
			hashMap.put(position, view);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Switches the first rank stars to goodicon; the null check stops at the fifth star, so
		// rank 3 lights stars 0 to 2 and rank 9 lights all five.
		for (int i = 0; i < mData.get(position).rank; i++) {
			if (holder.mRankLayout.getChildAt(i) != null && i < mData.get(position).rank) {
				((ImageView) holder.mRankLayout.getChildAt(i)).setImageResource(R.drawable.goodicon);
			}
		}
		// A cover load is requested only for a non-empty URL; the image view is tagged with its
		// position right before the request.
		if (mData.get(position).imageUrl != null && !mData.get(position).imageUrl.equals("")) {
			holder.mCoverImage.setTag(position);
			mImageLoader.getBitmap(mContext, holder.mCoverImage, null, mData.get(position).imageUrl, 0, false, false, false);
		}
		// sellName goes through String.valueOf, so a missing name shows as "null".
		holder.productName.setText(String.valueOf(mData.get(position).sellName));
		// Price reads as the price_rmb resource, a space and salePrice.
		holder.priceView.setText(mContext.getResources().getString(R.string.price_rmb) + " " + mData.get(position).salePrice);

		return view;
	}

	static final class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		TextView priceView;
		LinearLayout mRankLayout;

		@Override
		public int hashCode() {
			// Adds the four child views' hash codes; since equals is inherited, holder equality
			// remains object identity.
			return mCoverImage.hashCode() + productName.hashCode() + priceView.hashCode() + mRankLayout.hashCode();
		}
	}

}
