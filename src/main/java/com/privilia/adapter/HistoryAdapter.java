/*
 * Shows plain strings as suggestion_item rows with the count view hidden and the name drawn bold
 * at 16sp in history_color. Rows are inflated once per position, cached in hashMap and rebound on
 * each call, with convertView unused.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.R;

import java.util.HashMap;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private List<String> mData;
	private Context mContext;
	/**
	 * Position-to-row cache that is never cleared.
	 */
	HashMap<Integer, View> hashMap;

	public HistoryAdapter(Context context, List<String> data) {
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
			v = mInflater.inflate(R.layout.suggestion_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.count = (TextView) v.findViewById(R.id.count);
			// Hidden once at inflation. Each cached row belongs to a single position, so it is
			// never shown again.
			holder.count.setVisibility(View.GONE);
			v.setTag(holder);
			hashMap.put(position, v);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// setTextSize(float) takes sp units. The fixed styling is reapplied on every bind, not
		// only at inflation.
		holder.name.setTextSize(16f);
		holder.name.setTypeface(Typeface.DEFAULT_BOLD);
		holder.name.setTextColor(this.mContext.getResources().getColor(R.color.history_color));
		holder.name.setText(mData.get(position));

		return v;
	}

	/**
	 * Holds both text views so a cached row can be restyled and rebound without lookups.
	 */
	static final class ViewHolder {
		TextView name;
		TextView count;

		public int hashCode() {
			return name.hashCode() + count.hashCode();
		}
	}

}
