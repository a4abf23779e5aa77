/*
 * Feeds a list of logistics entries to a list view, one delivery_item row per entry, showing its
 * context text and its time split over two lines. Each row is inflated once for its position and
 * kept in hashMap for the adapter's lifetime. Later calls for that position rebind the same view
 * and ignore convertView.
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

public class DeliveryAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private List<PriviLiaEntity.Logistics> mData;
	/**
	 * Maps a list position to the row built for it. Entries are never removed, so it ends up
	 * holding one view per position that has been shown.
	 */
	HashMap<Integer, View> hashMap;

	public DeliveryAdapter(Context context, List<PriviLiaEntity.Logistics> data) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mData = data;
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
			v = mInflater.inflate(R.layout.delivery_item, null);
			holder = new ViewHolder();
			holder.mDeliveryContext = (TextView) v
					.findViewById(R.id.delivery_context);
			holder.mDeliveryTime = (TextView) v.findViewById(R.id.time);
			v.setTag(holder);
			hashMap.put(position, v);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.mDeliveryContext.setText(this.mData.get(position).context);
		// Expects time as two space-separated parts, so "A B" becomes "A\nB". Text after a second
		// space is dropped. With no space, times has one element and times[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] times = this.mData.get(position).time.split(" ");
		holder.mDeliveryTime.setText(times[0] + "\n" + times[1]);

		return v;
	}

	/**
	 * Keeps the row's text views on the row's tag, so a cached row is rebound without calling
	 * findViewById again.
	 */
	static final class ViewHolder {
		TextView mDeliveryContext;
		TextView mDeliveryTime;

		public int hashCode() {
			return mDeliveryContext.hashCode() + mDeliveryTime.hashCode();
		}
	}

}
