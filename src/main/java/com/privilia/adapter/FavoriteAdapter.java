/*
 * Shows favourite products as commodity_item rows with cover image, name, price, five rating stars
 * and an optional cancel button. Cancel taps are reported to the owning screen through the Handler
 * passed in. Rows are built once per position and held in hashMap, so convertView is ignored. Each
 * rebind rewrites the stars, button, listener and texts of that position's cached view. Cover
 * bitmaps go through this adapter's own ImageLoader, whose buffer map getImageBuffer hands out.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.MyFavoriteActivity;
import com.privilia.R;
import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class FavoriteAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Favorite> mData;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Read on every bind, so it takes effect only once the rows are rebound, for example after
	 * notifyDataSetChanged. It then shows or hides the cancel button on all of them.
	 */
	public boolean mIsCancel = false;
	/**
	 * Position-to-row cache. Rows are added on first display and never removed or reused for
	 * another position.
	 */
	HashMap<Integer, View> hashMap;
	/** 图片加载工具类 */
	private ImageLoader mImageLoader;
	
	public FavoriteAdapter(Context context, List<PriviLiaEntity.Favorite> data,Handler handler) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		mContext = context;
		mHandler = handler;
		hashMap = new HashMap<Integer, View>();
		mImageLoader = new ImageLoader();
	}
	
	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this. mData.get(position);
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
	public View getView(int index, View convertView, ViewGroup parent) {
		// Copied into a final local so the click listener created below can capture it.
		final int position = index;
		View v = hashMap.get(position);
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.commodity_item, null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) v.findViewById(R.id.cover);
			holder.productName = (TextView) v.findViewById(R.id.name);
			holder.priceView = (TextView) v.findViewById(R.id.price);
			holder.mCancelBtn = (Button) v.findViewById(R.id.modifybtn);
			holder.mRankLayout =  (LinearLayout) v.findViewById(R.id.ranklayout);
			// Adds the five star images only once per cached row. Each is 20dp square via dip2px,
			// with a 5-pixel right margin because setMargins takes pixels, and each starts as the
			// unselected icon.
			for(int i=0;i< 5;i++)
			{
				ImageView sepImage = new ImageView(mContext); 
		    	RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams(FeatureFunction.dip2px(mContext, 20), 
		    			FeatureFunction.dip2px(mContext, 20));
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
		
		// Marks the first avgRank of the five stars and sets the others back to the placeholder,
		// since a cached row may have shown another book.
		for(int i=0;i< 5;i++)
		{
			ImageView sepImage = (ImageView) holder.mRankLayout.getChildAt(i);
			if(sepImage != null)
				sepImage.setImageResource(i < mData.get(position).avgRank ? R.drawable.goodicon : R.drawable.unchoose_icon);
		}

		holder.mCancelBtn.setVisibility(this.mIsCancel?View.VISIBLE:View.GONE);
		// Each bind replaces the previous listener. A tap posts a message whose what is
		// CANCEL_FAVORITE and whose obj is this row's position boxed as an Integer.
		holder.mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = mHandler.obtainMessage(MyFavoriteActivity.CANCEL_FAVORITE,position);
				mHandler.sendMessage(msg);
			}
		});
		// Skips the image load when the URL is null or empty, leaving whatever the cover view
		// already shows.
		if((mData.get(position).imageUrl!=null)&&
				!mData.get(position).imageUrl.equals(""))
		{
			holder.mCoverImage.setTag(position);
			 this.mImageLoader.getBitmap(this.mContext, holder.mCoverImage, null,
					 mData.get(position).imageUrl, 0, false, false, false);
		}
		// String.valueOf turns a null name into the text "null" instead of passing null.
		holder.productName.setText(String.valueOf(mData.get(position).name) );
		// Reads as the price_rmb string, a space, then salePrice.
		holder.priceView.setText(this.mContext.getResources().getString(R.string.price_rmb)+" "+ mData.get(position).salePrice);

		return v;
	}
	

	static final class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		TextView priceView;
		LinearLayout mRankLayout;
		Button mCancelBtn;
		public int hashCode() {
			return mCoverImage.hashCode() + productName.hashCode() + priceView.hashCode() + mRankLayout.hashCode();
		}
	}

}
