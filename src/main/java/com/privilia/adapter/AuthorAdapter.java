/*
 * Lists plain strings, one per row, in the category_name text of the category_item layout, caching
 * one inflated row per position in hashMap and reusing it whenever that position is drawn again.
 */
package com.privilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.R;

import java.util.HashMap;
import java.util.List;

/**
 * 作者Adapter
 */
public class AuthorAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<String> mData;
	/**
	 * Row views by list position; entries are added on a position's first draw and never removed.
	 */
	HashMap<Integer, View> hashMap;
	/**
	 * creator
	 * 
	 * @param context
	 * @param data
	 */
	public AuthorAdapter(Context context, List<String> data) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		hashMap = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The list's convertView is replaced by this adapter's own cached row for the position, or
		// null when the position has not been drawn yet.
		convertView = hashMap.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_item, null);
			holder = new ViewHolder();
			holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
			convertView.setTag(holder);
			hashMap.put(position, convertView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.categoryName.setText(mData.get(position));
		return convertView;
	}
	/**
	 * Class containing the cached views for a list item.
	 */
	static final class ViewHolder {
		TextView categoryName;
		
		@Override
		public int hashCode() {
			return categoryName.hashCode();
		}
	}
}
