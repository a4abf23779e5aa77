/*
 * Lists comment items as commodity_item rows. Each row shows the comment title, the commented
 * product's cover, its sellName in the price slot, the comment time, and stars from the product's
 * avgRank. Rows are inflated once per position and cached in hashMap, and convertView is ignored.
 * Covers load through this adapter's own ImageLoader, whose bitmap buffer getImageBuffer exposes.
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

public class MyCommentAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.UserCommentItem> mData;
	private Context mContext;
	/**
	 * Position-to-row cache held for the adapter's lifetime.
	 */
	HashMap<Integer, View> hashMap;
	/** 图片加载工具类 */
	private ImageLoader mImageLoader;

	public MyCommentAdapter(Context context, List<PriviLiaEntity.UserCommentItem> data) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mData = data;
		mContext = context;
		hashMap = new HashMap<Integer, View>();
		mImageLoader = new ImageLoader();
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 返回图片缓存hashmap
	 * 
	 * @return HashMap<String, Bitmap>
	 */
	public HashMap<String, Bitmap> getImageBuffer() {
		return this.mImageLoader.getImageBuffer();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = hashMap.get(position);
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.commodity_item, null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) v.findViewById(R.id.cover);
			holder.productName = (TextView) v.findViewById(R.id.name);
			holder.priceView = (TextView) v.findViewById(R.id.price);
			holder.createTimeView = (TextView) v.findViewById(R.id.time);
			// The same commodity_item layout also backs FavoriteAdapter, which never touches this
			// time view. Here it is switched on for every row.
			holder.createTimeView.setVisibility(View.VISIBLE);
			holder.mRankLayout = (LinearLayout) v
					.findViewById(R.id.ranklayout);
			// Builds five 20dp star images with a 5-pixel right margin, all unselected. This
			// happens once per cached row.
			for(int i=0;i< 5;i++)
			{
				ImageView sepImage = new ImageView(mContext);
				RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams(FeatureFunction.dip2px(
						mContext, 20), FeatureFunction.dip2px(mContext, 20));
				vLayoutParams.setMargins(0, 0, 5, 0);
				sepImage.setLayoutParams(vLayoutParams);
				sepImage.setImageResource(R.drawable.unchoose_icon);
				holder.mRankLayout.addView(sepImage);
			}
			v.setTag(holder);
			hashMap.put(position, v);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Turns the first avgRank stars to goodicon, so avgRank 3 fills children 0 to 2. Indexes
		// past the fifth star get null from getChildAt and are skipped. Stars at or beyond avgRank
		// are left as they are. productSale must be non-null.
		for(int j=0;j< mData.get(position).productSale.avgRank;j++)
		{
			ImageView sepImage = (ImageView) holder.mRankLayout.getChildAt(j);
			if(sepImage != null && j < mData.get(position).productSale.avgRank)
				sepImage.setImageResource(R.drawable.goodicon);
		}

		// Loads the cover only for a non-null, non-empty defaultImageUrl. Otherwise the image view
		// keeps what it had.
		if ((mData.get(position).productSale.defaultImageUrl != null)
				&& !mData.get(position).productSale.defaultImageUrl.equals("")) {
			holder.mCoverImage.setTag(position);
			this.mImageLoader.getBitmap(this.mContext, holder.mCoverImage,
					null, mData.get(position).productSale.defaultImageUrl, 0,
					false, false, false);
		}
		holder.productName.setText(mData.get(position).title);
		// The price view carries the product's sellName text here rather than an amount.
		holder.priceView.setText(mData.get(position).productSale.sellName);
		holder.createTimeView.setText(mData.get(position).commentTime);

		return v;
	}

	static final class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		TextView priceView;
		LinearLayout mRankLayout;
		TextView createTimeView;

		public int hashCode() {
			return mCoverImage.hashCode() + productName.hashCode()
					+ priceView.hashCode() + mRankLayout.hashCode()
					+ createTimeView.hashCode();
		}
	}

}
