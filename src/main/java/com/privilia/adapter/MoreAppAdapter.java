/*
 * Supplies one row per module to a list or grid, pairing names and icons by position and reusing
 * row views through a ViewHolder kept in each view's tag.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.R;

import java.util.List;

/**
 * 更多页面的模块图标（图标 + 名称）
 */
public class MoreAppAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Parallel to mIcons; getCount follows this list, so mIcons needs at least as many entries or
	 * getView throws IndexOutOfBoundsException.
	 */
	private List<String> mNames;
	private List<Drawable> mIcons;

	public MoreAppAdapter(Context context, List<String> names, List<Drawable> icons) {
		mInflater = LayoutInflater.from(context);
		mNames = names;
		mIcons = icons;
	}

	@Override
	public int getCount() {
		return mNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the lists change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates only when no recycled row is offered; attachToRoot is false because the
		// AdapterView adds the row itself.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.more_app_item, parent, false);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.mName = (TextView) convertView.findViewById(R.id.app_name);
			convertView.setTag(holder);
		} else {
			// Recycled rows carry their ViewHolder, so no findViewById runs when a row is bound.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mIcon.setImageDrawable(mIcons.get(position));
		holder.mName.setText(mNames.get(position));
		return convertView;
	}

	static final class ViewHolder {
		ImageView mIcon;
		TextView mName;
	}
}
