/*
 * Lists payment entries as payway_item rows with the payment method's name and, from the second
 * row on, the amount. Rows are made clickable and focusable and are inflated once per position.
 * They are cached in hashMap, and convertView is ignored. An ImageLoader is held and its buffer
 * exposed through getImageBuffer, though getView loads no images.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class OrderDetailPayWayAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Payment> mData;
	private Context mContext;
	/**
	 * Position-to-row cache, never cleared.
	 */
	HashMap<Integer, View> hashMap;
	/** 图片加载工具类 */
	private ImageLoader mImageLoader;
	public OrderDetailPayWayAdapter(Context context, List<PriviLiaEntity.Payment> data) {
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
			v = mInflater.inflate(R.layout.payway_item, null);
			// Set only at inflation, and each cached row keeps these flags for its whole life.
			v.setClickable(true);
			v.setFocusable(true);
			holder = new ViewHolder();
			holder.payName = (TextView) v.findViewById(R.id.paywayname);
			holder.priceView=(TextView) v.findViewById(R.id.payprice);
			v.setTag(holder);
			hashMap.put(position, v);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Row 0 never shows a price. INVISIBLE keeps the view's space in the layout, unlike GONE.
		// Because rows are cached per position, only position 0's view is ever hidden.
		if (position == 0)
		{
			holder.priceView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Reads as the price_rmb string, a space, then payMoney.
			holder.priceView.setText(this.mContext.getResources().getString(R.string.price_rmb) +" "+mData.get(position).payMoney);
		}
		// The name comes from the entry's nested payment object, which must be non-null for every
		// row, row 0 included.
		holder.payName.setText(mData.get(position).payment.name);

		return v;
	}

	static final class ViewHolder {
		TextView payName;
		TextView priceView;

		public int hashCode() {
			return  payName.hashCode() + priceView.hashCode() ;
		}
	}

}
