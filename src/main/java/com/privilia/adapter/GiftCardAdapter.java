/*
 * Lists present cards as giftcard_item rows showing id, face value, expiry date, remaining balance
 * and state. Rows are inflated once per position and cached in hashMap, and convertView is
 * ignored. Every call rewrites the texts of the cached row from the entry at that position.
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

public class GiftCardAdapter  extends BaseAdapter
{
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Presentcard> mData;
	private Context mContext;
	/**
	 * Position-to-row cache, kept for the adapter's lifetime.
	 */
	HashMap<Integer, View> hashMap;

	public GiftCardAdapter(Context context, List<PriviLiaEntity.Presentcard> data) {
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
			v = mInflater.inflate(R.layout.giftcard_item, null);
			holder = new ViewHolder();
			holder.mGiftNum = (TextView) v.findViewById(R.id.gift_code);
			holder.mGiftPrice = (TextView) v.findViewById(R.id.gift_price);
			holder.mGiftValid = (TextView) v.findViewById(R.id.gift_valid);
			holder.mGiftBalance  = (TextView) v
					.findViewById(R.id.gift_balance); 
			holder.mGiftState = (TextView) v.findViewById(R.id.gift_state);
		
			v.setTag(holder);
			hashMap.put(position, v);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// String.valueOf keeps setText on its text overload whatever type id has.
		holder.mGiftNum.setText(String.valueOf(this.mData.get(position).id) );
		// Face value and balance both read as the price_rmb string followed directly by the
		// amount.
		holder.mGiftPrice.setText(this.mContext.getResources().getString(R.string.price_rmb)+ this.mData.get(position).denomination);
		
		// Cuts endDate at its first space, so "D T" shows "D". An endDate without a space makes
		// indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		int pos = this.mData.get(position).endDate.indexOf(" ");
		String time = this.mData.get(position).endDate.substring(0, pos);
		holder.mGiftValid.setText(time);
		holder.mGiftBalance.setText(this.mContext.getResources().getString(R.string.price_rmb)+this.mData.get(position).balance);
		// State is written only when non-null and non-empty. Otherwise the view keeps the layout's
		// own text, or, on a cached row, the text an earlier bind set.
		if((this.mData.get(position).state != null)
				&& !this.mData.get(position).state.equals(""))
		holder.mGiftState.setText(this.mData.get(position).state);

		return v;
	}

	static final class ViewHolder {
		TextView mGiftNum;
		TextView mGiftPrice;
		TextView mGiftValid;
		TextView mGiftBalance;
		TextView mGiftState;
		

		public int hashCode() {
			return mGiftNum.hashCode() + mGiftValid.hashCode() + 
					mGiftPrice.hashCode() + mGiftBalance.hashCode() + mGiftState.hashCode();
		}
	}

}
