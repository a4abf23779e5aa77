/*
 * Lists presents as gift_item rows showing id, value, expiry date, state and description. Each row
 * is inflated once per position, cached in hashMap and fully rebound on every call. convertView is
 * never used.
 */
package com.privilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class GiftAdapter  extends BaseAdapter
{
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Present> mData;
	private Context mContext;
	/**
	 * Position-to-row cache that lives as long as the adapter.
	 */
	HashMap<Integer, View> hashMap;

	public GiftAdapter(Context context, List<PriviLiaEntity.Present> data) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mData = data;
		mContext = context;
		hashMap = new HashMap<Integer, View>();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = hashMap.get(position);
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.gift_item, null);
			holder = new ViewHolder();
			holder.mGiftNum = (TextView) v.findViewById(R.id.gift_code);
			holder.mGiftPrice = (TextView) v.findViewById(R.id.gift_price);
			holder.mGiftValid = (TextView) v.findViewById(R.id.gift_valid);
			holder.mGiftIntro  = (TextView) v
					.findViewById(R.id.gift_intro);
			holder.mGiftState = (TextView) v.findViewById(R.id.gift_state);
		
			v.setTag(holder);
			hashMap.put(position, v);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// String.valueOf hands setText text whatever the type of id is. A numeric id passed
		// directly would select setText(int), which treats the number as a resource id.
		holder.mGiftNum.setText(String.valueOf(this.mData.get(position).id) );
		// No space sits between the price_rmb string and value here, unlike the other price rows.
		holder.mGiftPrice.setText(this.mContext.getResources().getString(R.string.price_rmb)+ this.mData.get(position).value);
		// Keeps endDate up to its first space, so "D T" gives "D". With no space, indexOf returns
		// -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
		int pos = this.mData.get(position).endDate.indexOf(" ");
		String time = this.mData.get(position).endDate.substring(0,pos);
		holder.mGiftValid.setText(time);
		holder.mGiftState.setText(this.mData.get(position).state);
		holder.mGiftIntro.setText(this.mData.get(position).description);

		return v;
	}

	/**
	 * Holds the five text views found at inflation so rebinding skips findViewById.
	 */
	static final class ViewHolder {
		TextView mGiftNum;
		TextView mGiftPrice;
		TextView mGiftValid;
		TextView mGiftIntro;
		TextView mGiftState;
		

		public int hashCode() {
			return mGiftNum.hashCode() + mGiftValid.hashCode() + 
					mGiftPrice.hashCode() + mGiftIntro.hashCode() + mGiftState.hashCode();
		}
	}

}
