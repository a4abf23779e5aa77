/*
 * Shows PriviLiaEntity.ChooseAddress items as choose_addr_item rows with consignee, a joined
 * address line, a contact number and a check box. getView first looks in a per-position cache of
 * inflated rows and inflates only on a miss, so convertView is not used. Every call then rebinds
 * all fields from the held list, so changes to the items show on the next bind.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class ChooseAddrAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.ChooseAddress> mData;
	private Handler mHandler;
	/**
	 * Row cache keyed by list position. getView adds entries and nothing here removes them, so a
	 * position keeps the view first built for it.
	 */
	HashMap<Integer, View> hashMap;
	private ImageLoader mImageLoader;

	public ChooseAddrAdapter(Context context, List<PriviLiaEntity.ChooseAddress> list,
			Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = list;
		mHandler = handler;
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

	/**
	 * Returns the ImageLoader's string-keyed bitmap buffer so callers can reach the bitmaps this
	 * adapter's loader holds.
	 */
	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A hit returns the earlier row together with the ViewHolder stored in its tag.
		View view = hashMap.get(position);
		final ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.choose_addr_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.address = (TextView) view.findViewById(R.id.address);
			holder.mobile = (TextView) view.findViewById(R.id.mobile);
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.checkaddress);
			view.setTag(holder);
			hashMap.put(position, view);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.name.setText(mData.get(position).mAddress.consignee);
		// Province, city and district names and the street address are appended with no separator
		// between them.
		holder.address.setText(new StringBuilder().append(
				mData.get(position).mAddress.province.name).append(
				mData.get(position).mAddress.city.name).append(
				mData.get(position).mAddress.district.name).append(
				mData.get(position).mAddress.address).toString());

		// Mobile is preferred and phone is the fallback when mobile is null or empty. If both are
		// empty, the TextView keeps the text it already had.
		if (mData.get(position).mAddress.mobile != null
				&& !mData.get(position).mAddress.mobile.equals("")) {
			holder.mobile.setText(mData.get(position).mAddress.mobile);
		} else if (mData.get(position).mAddress.phone != null
				&& !mData.get(position).mAddress.phone.equals("")) {
			holder.mobile.setText(mData.get(position).mAddress.phone);
		}

		// The check mark mirrors the item's flag, so changing a selection means updating the item
		// and rebinding.
		holder.mCheckBox.setChecked(mData.get(position).isIschek());

		return view;
	}

	static final class ViewHolder {
		TextView name;
		TextView address;
		TextView mobile;
		CheckBox mCheckBox;

		@Override
		public int hashCode() {
			return name.hashCode() + address.hashCode() + mobile.hashCode()
					+ mCheckBox.hashCode();
		}
	}
}
