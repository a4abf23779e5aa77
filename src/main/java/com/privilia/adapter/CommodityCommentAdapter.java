/*
 * Lists products a customer has bought (CustomerBought items) in commodity_comment_item rows. Each
 * row has a cover image, sell name, a star rating from productSale.avgRank and a write-comment
 * button. Rows come from a per-position cache, their stars start as unchoose_icon when inflated
 * and each bind raises them to goodicon. Covers load through an ImageLoader whose buffer
 * getImageBuffer exposes. Touching the button opens SendCommentActivity for that row's product.
 */
package com.privilia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.SendCommentActivity;
import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class CommodityCommentAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private List<PriviLiaEntity.CustomerBought> mData;

	private Context mContext;
	/**
	 * Row cache keyed by position, filled in getView and never cleared here.
	 */
	HashMap<Integer, View> hashMap;
	private ImageLoader mImageLoader;

	public CommodityCommentAdapter(Context context, List<PriviLiaEntity.CustomerBought> data) {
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

	/**
	 * position is final so the touch listener created below can capture it.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view = hashMap.get(position);
		ViewHolder holder;

		if (view == null) {
			view = mInflater.inflate(R.layout.commodity_comment_item, null);
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) view.findViewById(R.id.cover);

			holder.productName = (TextView) view.findViewById(R.id.name);
			holder.mWriteComment = (Button) view
					.findViewById(R.id.writecomment);

			holder.mRankLayout = (LinearLayout) view
					.findViewById(R.id.ranklayout);

			// Builds five 20dp-square stars with a 5-pixel right margin, all unchoose_icon. The
			// loop below only ever switches stars on.
			for (int i = 0; i < 5; i++) {
				ImageView mImageView = new ImageView(mContext);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						FeatureFunction.dip2px(mContext, 20),
						FeatureFunction.dip2px(mContext, 20));
				lp.setMargins(0, 0, 5, 0);
				mImageView.setLayoutParams(lp);
				mImageView.setImageResource(R.drawable.unchoose_icon);

				holder.mRankLayout.addView(mImageView);
			}
			
			view.setTag(holder);
			hashMap.put(position, view);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// With avgRank 4, children 0 to 3 become goodicon. Indexes past the five children return
		// null from getChildAt and are skipped.
		for (int i = 0; i < mData.get(position).productSale.avgRank; i++) {
			ImageView tempRank = (ImageView) holder.mRankLayout.getChildAt(i);
			if (tempRank != null) {
				if (i < mData.get(position).productSale.avgRank) {
					tempRank.setImageResource(R.drawable.goodicon);
				}
			}
		}

		// A load is started only for a non-empty defaultImageUrl. The position tag is set on the
		// cover before the request. Otherwise the cover keeps its current image.
		if (mData.get(position).productSale.defaultImageUrl != null
				&& !mData.get(position).productSale.defaultImageUrl.equals("")) {
			holder.mCoverImage.setTag(position);
			mImageLoader.getBitmap(mContext, holder.mCoverImage, null,
					mData.get(position).productSale.defaultImageUrl, 0, false,
					false, false);
		}
		// String.valueOf shows "null" for a null sellName instead of throwing.
		holder.productName.setText(String.valueOf(mData.get(position).productSale.sellName));
		
		// Each bind sets a new listener that replaces the earlier one, so the button always
		// belongs to this position's item.
		holder.mWriteComment.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// The activity starts on ACTION_DOWN, so a press that is then dragged off the
				// button still opens it. Returning false leaves the event to the button's own
				// touch handling.
				if (action == MotionEvent.ACTION_DOWN) {
					Intent intent = new Intent(mContext,
							SendCommentActivity.class);
					// productId is read from the list when the button is touched, not when the row
					// is bound, and is passed under the key "productid".
					intent.putExtra("productid",
							mData.get(position).productSale.productId);
					mContext.startActivity(intent);
				}
				return false;
			}
		});

		return view;
	}

	static final class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		Button mWriteComment;
		LinearLayout mRankLayout;

		@Override
		public int hashCode() {
			return mCoverImage.hashCode() + productName.hashCode()
					+ mWriteComment.hashCode() + mRankLayout.hashCode();
		}
	}
}
