/*
 * Shows PriviLiaEntity.ChooseGift items as gift_item rows with gift id, value, expiry day, state,
 * description and a check box. Inflated rows are cached by position and reused in place of
 * convertView, and each bind rewrites every field from the item. As with gift cards, the present's
 * state is matched against the valid and unvalid string resources to show or hide the check box.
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

public class ChooseGiftAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private List<PriviLiaEntity.ChooseGift> mData;

	/**
	 * getView needs this to read the valid, unvalid and price_rmb strings.
	 */
	private Context mContext;
	HashMap<Integer, View> hashMap;

	public ChooseGiftAdapter(Context context, List<PriviLiaEntity.ChooseGift> list) {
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
			view = mInflater.inflate(R.layout.gift_item, null);
			holder = new ViewHolder();
			holder.mGiftNum = (TextView) view.findViewById(R.id.gift_code);
			holder.mGiftPrice = (TextView) view.findViewById(R.id.gift_price);
			holder.mGiftValid = (TextView) view.findViewById(R.id.gift_valid);
			holder.mGiftIntro = (TextView) view.findViewById(R.id.gift_intro);
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.checkgift);
			holder.mGiftState = (TextView) view.findViewById(R.id.gift_state);

			view.setTag(holder);
			hashMap.put(position, view);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A valid state shows the check box and an unvalid state hides it with GONE. Any other
		// state changes neither visibility nor the row's flags.
		if (mData.get(position).mPresent.state.equals(mContext
				.getResources().getString(R.string.valid))) {

			holder.mCheckBox.setVisibility(View.VISIBLE);
			view.setEnabled(true);
		} else if (mData.get(position).mPresent.state.equals(mContext
				.getResources().getString(R.string.unvalid))) {

			holder.mCheckBox.setVisibility(View.GONE);
			view.setFocusable(true);
			view.setClickable(true);
		}

		holder.mGiftNum.setText(String.valueOf(mData.get(position).mPresent.id));

		// The value follows price_rmb directly, with no space.
		holder.mGiftPrice.setText(new StringBuilder().append(
				mContext.getResources().getString(R.string.price_rmb)).append(
				mData.get(position).mPresent.value).toString());

		// The expiry shows only the part before the first space, so "D T" becomes "D". An endDate
		// with no space makes substring(0, -1) throw.
		int spaceIndex = mData.get(position).mPresent.endDate.indexOf(" ");
		String endDay = mData.get(position).mPresent.endDate
				.substring(0, spaceIndex);
		holder.mGiftValid.setText(endDay);
		
		// State and description are set as they are, with no null or empty check, so an empty
		// string clears the view.
		holder.mGiftState.setText(mData.get(position).mPresent.state);

		holder.mGiftIntro.setText(mData.get(position).mPresent.description);
		
		holder.mCheckBox.setChecked(mData.get(position).isIschek());
		return view;
	}

	static final class ViewHolder {
		TextView mGiftNum;
		TextView mGiftPrice;
		TextView mGiftValid;
		TextView mGiftIntro;
		TextView mGiftState;
		CheckBox mCheckBox;

		@Override
		public int hashCode() {
			return mGiftNum.hashCode() + mGiftValid.hashCode()
					+ mGiftPrice.hashCode() + mGiftIntro.hashCode()
					+ mCheckBox.hashCode() + mGiftState.hashCode();
		}

	}
}
