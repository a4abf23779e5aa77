/*
 * Feeds search results to a list view, inflating one commodity_item row per position and keeping
 * it in hashMap keyed by that position, so a position gets back the same View on later calls and
 * convertView is ignored. Each call rebinds the row: stars, cover image through ImageLoader, name
 * and a currency-prefixed price. getImageBuffer hands callers the bitmap map held by this
 * adapter's own ImageLoader.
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

public class SearchAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Search> mData;
	private Context mContext;
	/**
	 * Row cache keyed by list position with no removal, so it holds one View per position ever
	 * shown; a row built for index 3 is reused for whatever item later sits at index 3.
	 */
	HashMap<Integer, View> hashMap;
	private ImageLoader mImageLoader;

	public SearchAdapter(Context context, List<PriviLiaEntity.Search> data) {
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
	
	public HashMap<String, Bitmap> getImageBuffer(){
		return mImageLoader.getImageBuffer();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cached row for this position is used in place of convertView, so each position owns
		// its own inflated View and ViewHolder.
		View view=hashMap.get(position);
		ViewHolder holder = null;
		if(view==null){
			view = mInflater.inflate(R.layout.commodity_item, null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) view.findViewById(R.id.cover);
			holder.productName = (TextView) view.findViewById(R.id.name);
			holder.priceView = (TextView) view.findViewById(R.id.price);
			holder.mRankLayout = (LinearLayout) view.findViewById(R.id.ranklayout);
			// Adds exactly five 20dp star images, all starting with the unselected drawable; the
			// rank loop below only switches a leading run of them to goodicon.
			for (int i = 0; i < 5; i++) {
				ImageView img = new ImageView(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FeatureFunction.dip2px(mContext, 20), FeatureFunction.dip2px(mContext,
						20));
				params.setMargins(0, 0, 5, 0);
				img.setLayoutParams(params);
				img.setImageResource(R.drawable.unchoose_icon);
				holder.mRankLayout.addView(img);
			}
			view.setTag(holder);
			hashMap.put(position, view);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		// Lights stars 0 to rank-1; getChildAt returns null beyond the fifth child, so a rank of 7
		// lights five stars and a rank of 0 or less lights none.
		for (int i = 0; i < mData.get(position).rank; i++) {
			if (holder.mRankLayout.getChildAt(i) != null && i < mData.get(position).rank) {
				((ImageView) holder.mRankLayout.getChildAt(i)).setImageResource(R.drawable.goodicon);
			}
		}
		// Only a non-null, non-empty URL starts a load; otherwise the cover keeps whatever image
		// the row already shows.
		if(mData.get(position).imageUrl!=null && !mData.get(position).imageUrl.equals("")){
			holder.mCoverImage.setTag(position);
			mImageLoader.getBitmap(mContext, holder.mCoverImage, null, mData.get(position).imageUrl, 0, false, false, false);
		}
		// String.valueOf shows a null name as the text "null" instead of throwing.
		holder.productName.setText(String.valueOf(mData.get(position).name));
		// Price text is the price_rmb string, one space, then salePrice, for example the prefix
		// followed by " 12.5".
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
			// Sums the hash codes of the four views; equals is not overridden, so two holders are
			// still equal only when they are the same object.
			return mCoverImage.hashCode()+productName.hashCode()+priceView.hashCode()+mRankLayout.hashCode();
		}
	}
}
