/*
 * Binds search suggestions to suggestion_item rows, caching each inflated row in hashMap by
 * position and returning that cached row in place of convertView. Each call resets the suggestion
 * name and a count line built from its hit number. An ImageLoader is created and its buffer
 * exposed through getImageBuffer, though getView itself loads no images.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Suggestion> mData;
	private Context mContext;
	/**
	 * Grows by one View for each new position shown; entries stay for the adapter's lifetime.
	 */
	HashMap<Integer, View> hashMap;
	private ImageLoader mImageLoader;

	public SuggestionAdapter(Context context, List<PriviLiaEntity.Suggestion> data) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		mContext = context;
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

	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A cached row wins over convertView, so only the first call for a position inflates.
		View view = hashMap.get(position);
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.suggestion_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.count = (TextView) view.findViewById(R.id.count);
			view.setTag(holder);
			hashMap.put(position, view);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.name.setText(mData.get(position).name);
		// Hits are followed directly by item_count with no separator, for example 42 joined
		// straight to the suffix.
		holder.count.setText(new StringBuilder().append(mData.get(position).hits).append(mContext.getResources().getString(R.string.item_count))
				.toString());
		return view;
	}

	static final class ViewHolder {
		TextView name;
		TextView count;

		@Override
		public int hashCode() {
			// Sum of the two text views' hash codes; equality is still by object identity.
			return name.hashCode() + count.hashCode();
		}
	}

}
