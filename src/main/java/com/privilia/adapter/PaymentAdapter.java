/*
 * Lists payment choices given as PriviLiaEntity.Status entries, one payment_item row per entry
 * showing its name. The arrow image is looked up but left as inflated. Rows are cached by position
 * in hashMap, and their text is set again on every getView call.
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
 * Shows PriviLiaEntity.Status entries by name, one payment_item row each.
 */
public class PaymentAdapter extends BaseAdapter {

	private final LayoutInflater mInflater; 
	private List<PriviLiaEntity.Status> mData; 
	HashMap<Integer,View> hashMap;

	public PaymentAdapter(Context context, List<PriviLiaEntity.Status> data) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		hashMap = new HashMap<Integer,View>();
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}
	
	/**
	 * The id is the position itself.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = hashMap.get(position);
		ViewHolder holder=null;
		// On a miss, inflate the row, keep its two child views in the tag and cache the row by
		// position. On a hit, the holder comes back from the tag.
		if(v==null){
			v= mInflater.inflate(R.layout.payment_item, null);
			holder=new ViewHolder();
			holder.categoryName = (TextView)v.findViewById(R.id.category_name);
			holder.iconView = (ImageView)v.findViewById(R.id.arrow);
			v.setTag(holder);
			hashMap.put(position, v);
		}else{
			holder=(ViewHolder)v.getTag();
		}

		holder.categoryName.setText(mData.get(position).name);
		return v;
	}
	
	final static class ViewHolder {
		TextView categoryName;
		ImageView iconView;
		@Override
		public int hashCode() {
			// Sums the hashes of the name text and the arrow image.
			return categoryName.hashCode() + iconView.hashCode();
		}

	}

}
