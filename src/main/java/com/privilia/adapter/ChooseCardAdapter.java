/*
 * Shows PriviLiaEntity.ChooseGiftCard items as giftcard_item rows with card id, face value, expiry
 * day, balance, state and a check box. Rows come from a per-position cache rather than
 * convertView, and each bind refreshes every field from the list item. The card's state text is
 * compared with the valid and unvalid string resources to decide whether the check box is shown.
 */
package com.privilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class ChooseCardAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private List<PriviLiaEntity.ChooseGiftCard> mData;

	/**
	 * getView needs this for the valid, unvalid and price_rmb string resources.
	 */
	private Context mContext;
	/**
	 * Row cache keyed by position. Entries are only ever added.
	 */
	HashMap<Integer, View> hashMap;

	public ChooseCardAdapter(Context context, List<PriviLiaEntity.ChooseGiftCard> list) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = list;
		mContext = context;
		hashMap = new HashMap<Integer, View>();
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

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = hashMap.get(position);
		final ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.giftcard_item, null);
			holder = new ViewHolder();
			holder.mGiftNum = (TextView) view.findViewById(R.id.gift_code);
			holder.mGiftPrice = (TextView) view.findViewById(R.id.gift_price);
			holder.mGiftValid = (TextView) view.findViewById(R.id.gift_valid);
			holder.mGiftBalance = (TextView) view
					.findViewById(R.id.gift_balance);
			holder.mGiftState = (TextView) view.findViewById(R.id.gift_state);
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.checkcard);

			view.setTag(holder);
			hashMap.put(position, view);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A state equal to the valid resource shows the check box. A state equal to unvalid hides
		// it with GONE, so it takes no space. Any other state leaves the row's visibility and
		// flags as they were.
		if (mData.get(position).mPresentcard.state.equals(mContext
				.getResources().getString(R.string.valid))) {

			holder.mCheckBox.setVisibility(View.VISIBLE);
			view.setEnabled(true);
		} else if (mData.get(position).mPresentcard.state.equals(mContext
				.getResources().getString(R.string.unvalid))) {

			holder.mCheckBox.setVisibility(View.GONE);
			view.setFocusable(true);
			view.setClickable(true);
		}

		// If the id is numeric, String.valueOf keeps it away from the setText(int) overload, which
		// would treat it as a resource id.
		holder.mGiftNum.setText(String.valueOf(mData.get(position).mPresentcard.id));

		// The price reads as the price_rmb text followed directly by the denomination, with no
		// space.
		holder.mGiftPrice.setText(new StringBuilder().append(
				mContext.getResources().getString(R.string.price_rmb)).append(
				mData.get(position).mPresentcard.denomination).toString());

		// Only the text before the first space is shown, so an endDate of "D T" displays "D". If
		// there is no space, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int spaceIndex = mData.get(position).mPresentcard.endDate.indexOf(" ");
		String endDay = mData.get(position).mPresentcard.endDate
				.substring(0, spaceIndex);
		holder.mGiftValid.setText(endDay);

		holder.mCheckBox.setChecked(mData.get(position).isIschek());

		holder.mGiftBalance.setText(new StringBuilder().append(
				mContext.getResources().getString(R.string.price_rmb)).append(
				mData.get(position).mPresentcard.balance).toString());

		// A null or empty state leaves gift_state with its earlier text.
		if (mData.get(position).mPresentcard.state != null
				&& !mData.get(position).mPresentcard.state.equals("")) {
			holder.mGiftState.setText(mData.get(position).mPresentcard.state);
		}

		return view;
	}
	
	static final class ViewHolder {
		TextView mGiftNum;
		TextView mGiftPrice;
		TextView mGiftValid;
		TextView mGiftBalance;
		TextView mGiftState;
		CheckBox mCheckBox;

		@Override
		public int hashCode() {
			return mGiftNum.hashCode() + mGiftValid.hashCode()
					+ mGiftPrice.hashCode() + mCheckBox.hashCode()
					+ mGiftBalance.hashCode() + mGiftState.hashCode();
		}

	}
}
