/*
 * Lists category entries that are either PriviLiaEntity.Status or
 * PriviLiaEntity.SearchCategoryItem, one per row in the category_item layout, caching an inflated
 * row per position in hashMap. The mIsSearch flag given to the constructor picks the style for
 * every row: search results hide the arrow, use the result color and append the count, while plain
 * lists show the arrow and the name only.
 */
package com.privilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 分类Adapter
 */
public class CategoryAdapter<T> extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<T> mData;
	/**
	 * Set only in the constructor, so one adapter uses a single style for all its rows.
	 */
	private boolean mIsSearch;
	private Context mContext;
	HashMap<Integer, View> hashMap;
	/**
	 * creator
	 * 
	 * @param context
	 * @param data
	 */
	public CategoryAdapter(Context context, List<T> data, boolean isSearch) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		this.mIsSearch = isSearch;
		mContext = context;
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
		// The convertView argument is ignored; the row cached for this position is reused, or one
		// is inflated on first draw.
		convertView = hashMap.get(position);
		T data = mData.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_item, null);
			holder = new ViewHolder();
			holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
			holder.iconView = (ImageView) convertView.findViewById(R.id.arrow);
			convertView.setTag(holder);
			hashMap.put(position, convertView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Status items are checked first; any other item is cast to SearchCategoryItem, which
		// throws ClassCastException if it is neither type.
		if (data instanceof PriviLiaEntity.Status) {
			PriviLiaEntity.Status dt = (PriviLiaEntity.Status) data;
			if (mIsSearch) {
				holder.iconView.setVisibility(View.GONE);
				holder.categoryName.setTextColor(mContext.getResources().getColor(R.color.result_color));
				// Example: a name of "Shoes" with a count of 12 shows "Shoes(12)".
				holder.categoryName.setText(dt.name + "(" + dt.count + ")");
			} else {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.categoryName.setText(dt.name);
			}
		} else {
			PriviLiaEntity.SearchCategoryItem dt = (PriviLiaEntity.SearchCategoryItem)data;
			if (mIsSearch) {
				holder.iconView.setVisibility(View.GONE);
				holder.categoryName.setTextColor(mContext.getResources().getColor(R.color.result_color));
				holder.categoryName.setText(dt.name + "(" + dt.count + ")");
			} else {
				holder.iconView.setVisibility(View.VISIBLE);
				holder.categoryName.setText(dt.name);
			}
		}
		return convertView;
	}

	/**
	 * Class containing the cached views for a list item.
	 */
	static final class ViewHolder {
		TextView categoryName;
		ImageView iconView;
		
		@Override
		public int hashCode() {
			return categoryName.hashCode() +iconView.hashCode();
		}
	}
}
