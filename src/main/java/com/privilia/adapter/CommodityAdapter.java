/*
 * Shows PriviLiaEntity.CategoryProduct items as commodity_item rows with cover image, sell name,
 * price and a five-star rating. A freshly inflated row gets five unchoose_icon stars, and each
 * bind then turns the first avgRank stars to goodicon. Cover images are requested from an
 * ImageLoader whose buffer getImageBuffer exposes. Rows are cached per position in hashMap rather
 * than taken from convertView.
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

public class CommodityAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.CategoryProduct> mData;
	private Context mContext;
	HashMap<Integer, View> hashMap;
	/**
	 * Loads cover images into the rows. Its buffer is exposed through getImageBuffer.
	 */
	private ImageLoader mImageLoader;

	public CommodityAdapter(Context context, List<PriviLiaEntity.CategoryProduct> data) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		
		View view = hashMap.get(position);
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.commodity_item, null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) view.findViewById(R.id.cover);
			holder.productName = (TextView) view.findViewById(R.id.name);
			holder.priceView = (TextView) view.findViewById(R.id.price);
			holder.mRankLayout = (LinearLayout) view
					.findViewById(R.id.ranklayout);

			// Every star starts as unchoose_icon here, and the bind loop below only ever switches
			// stars to goodicon.
			for (int i = 0; i < 5; i++) {
				ImageView rankView = new ImageView(mContext);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						FeatureFunction.dip2px(mContext, 20),
						FeatureFunction.dip2px(mContext, 20));
				layoutParams.setMargins(0, 0, 5, 0);
				rankView.setLayoutParams(layoutParams);
				rankView.setImageResource(R.drawable.unchoose_icon);
				holder.mRankLayout.addView(rankView);
			}
			
			view.setTag(holder);
			hashMap.put(position, view);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// With avgRank 3, children 0 to 2 become goodicon. An avgRank above 5 asks for children
		// that do not exist, and getChildAt returns null for those, so the null check skips them.
		// A fractional avgRank rounds up: 2.5 lets i reach 2, which lights three stars.
		for (int i = 0; i < mData.get(position).avgRank; i++) {
			ImageView tempRank = (ImageView) holder.mRankLayout.getChildAt(i);
			if (tempRank != null) {
				if (i < mData.get(position).avgRank) {
					tempRank.setImageResource(R.drawable.goodicon);
				}
			}
		}

		// A load is started only for a non-empty imageUrl. The position tag is set on the cover
		// before getBitmap runs. With no URL, the cover keeps its current image.
		if (mData.get(position).imageUrl != null
				&& !mData.get(position).imageUrl.equals("")) {
			holder.mCoverImage.setTag(position);
			mImageLoader.getBitmap(mContext, holder.mCoverImage, null,
					mData.get(position).imageUrl, 0, false, false, false);
		}

		// If sellName is null, String.valueOf shows the text "null" instead of throwing.
		holder.productName.setText(String.valueOf(mData.get(position).sellName));
		// The price reads as price_rmb, then a space, then salePrice.
		holder.priceView.setText(String.valueOf(new StringBuilder().append(
				mContext.getResources().getString(R.string.price_rmb)).append(
				" ").append(mData.get(position).salePrice)));
		
		return view;
	}

	static final class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		TextView priceView;
		LinearLayout mRankLayout;

		@Override
		public int hashCode() {
			return mCoverImage.hashCode() + productName.hashCode()
					+ priceView.hashCode() + mRankLayout.hashCode();
		}
	}
}
