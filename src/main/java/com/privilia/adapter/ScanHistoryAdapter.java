/*
 * Shows a scanned-product history in commodity_item rows with cover image, sell name, price and a
 * five-star rating. getView builds each row once per position and caches it in hashMap with five
 * empty star images. On every call it marks the first avgRank stars as filled, picks a cover URL,
 * starts the image load through the adapter's ImageLoader and refreshes the texts.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class ScanHistoryAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Product> mData; 
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Maps a position to its row; stars and holder are created with the row and live as long as it
	 * does.
	 */
	HashMap<Integer,View> hashMap;
	public boolean mIsCancel = false;

	public ScanHistoryAdapter(Context context,
			List<PriviLiaEntity.Product> data) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		View v = hashMap.get(position);
		ViewHolder holder=null;
		if(v==null){
			v = mInflater.inflate(R.layout.commodity_item,null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView)v.findViewById(R.id.cover);
			holder.productName= (TextView)v.findViewById(R.id.name);
			holder.priceView = (TextView)v.findViewById(R.id.price);
			holder.mCancelBtn = (Button)v.findViewById(R.id.modifybtn);
			holder.mRankLayout =  (LinearLayout)v.findViewById(R.id.ranklayout);
			// Five empty rating stars, filled in below according to avgRank
			for(int j=0;j<5;j++){
				ImageView item = new ImageView(mContext);
				RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(FeatureFunction.dip2px(mContext, 20.0F), FeatureFunction.dip2px(mContext, 20.0F));
				mParams.setMargins(0, 0, 5, 0);
				item.setLayoutParams(mParams);
				item.setImageResource(R.drawable.unchoose_icon);
				holder.mRankLayout.addView(item);
			}


			v.setTag(holder);
			hashMap.put(position,v);
		}else{
			holder=(ViewHolder)v.getTag();
		}
		// Stars 0 through avgRank-1 get goodicon, so an avgRank of 3 fills the first three.
		// getChildAt returns null past the fifth child, which the null check skips, so a rank
		// above 5 fills all five. This loop only switches stars to filled and never back to empty.
		for(int i=0; i<mData.get(position).avgRank; i++){
			ImageView item = (ImageView)holder.mRankLayout.getChildAt(i);
			if(item!=null && i < mData.get(position).avgRank){
				item.setImageResource(R.drawable.goodicon);
			}
		}
		String url = null;
		// A non-empty imageUrl wins. A null or empty imageUrl falls back to coverPath, so imageUrl
		// "" with a coverPath set loads coverPath. If both are null or empty, no load is started.
		if(mData.get(position).imageUrl == null || mData.get(position).imageUrl.equals("")){
			url = mData.get(position).coverPath;
		}else{
			url = mData.get(position).imageUrl;
		}
		if (url != null && !url.equals("")) {
			holder.mCoverImage.setTag(position);
			mImageLoader.getBitmap(mContext, holder.mCoverImage, null, url,0,false,false, false);
		}
		// String.valueOf turns a null sellName into the text "null".
		holder.productName.setText(String.valueOf(mData.get(position).sellName));
		holder.priceView.setText(String.valueOf(mContext.getResources().getString(R.string.price_rmb)+" "+mData.get(position).salePrice));
		return v;
	}

	final static class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		TextView priceView;
		Button mCancelBtn;
		LinearLayout mRankLayout;
		@Override
		public int hashCode() {
			// Sums the hashes of four of the five held views; mCancelBtn is left out.
			return mCoverImage.hashCode()+productName.hashCode()+priceView.hashCode()+mRankLayout.hashCode();
		}         
	}
}
