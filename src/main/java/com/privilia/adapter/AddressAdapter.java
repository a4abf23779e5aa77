/*
 * Shows a list of shipping addresses, one row per PriviLiaEntity.Address, and turns touches on a
 * row's buttons into Handler messages that carry the row position. getView keeps one inflated row
 * per position in hashMap and reuses it each time that position is drawn, instead of the
 * convertView the list offers. The public mIsEdit flag decides on each draw whether the delete
 * control and the edit layout show, so a change takes effect on the next redraw. The handler's
 * owner reads the message code (DELETE_ADDR, MODIFY_ADDR or SET_DEFAULT_ADDR) and the Integer
 * position in obj to act on the matching address.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.MyAddressActivity;
import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 收货地址Adapter
 */
public class AddressAdapter extends BaseAdapter {
	/**
	 * Receives the DELETE_ADDR, MODIFY_ADDR and SET_DEFAULT_ADDR messages built in the touch
	 * listeners of each row.
	 */
	private Handler mHandler;
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Address> mData;
	private ImageLoader mImageLoader;
	public boolean mIsEdit = false;

	 /**
	  * Inflated rows keyed by list position; an entry is added the first time a position is drawn
	  * and is never removed, so a position keeps the same row View for the adapter's lifetime.
	  */
	 HashMap<Integer, View> hashMap;
	/**
	 * creator
	 * 
	 * @param context
	 * @param data
	 */
	public AddressAdapter(Context context, List<PriviLiaEntity.Address> data, Handler handler) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		this.mHandler= handler;
		hashMap = new HashMap<Integer, View>();
		mImageLoader = new ImageLoader();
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
	
	/**
	 * Exposes the bitmap buffer of this adapter's own ImageLoader.
	 */
	public HashMap<String,Bitmap> getImageBuffer(){
		return mImageLoader.getImageBuffer();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The convertView argument is discarded: the row cached for this position is used, or a
		// new one is inflated and cached below.
		convertView = hashMap.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.address_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.mobile = (TextView) convertView.findViewById(R.id.mobile);
			holder.mEditLayout = (LinearLayout) convertView.findViewById(R.id.editlayout);
			holder.mEditAddrBtn = (Button) convertView.findViewById(R.id.editaddr);
			holder.mSetDefaultBtn = (Button) convertView.findViewById(R.id.setdefault);
			holder.mEditBtn = (Button) convertView.findViewById(R.id.modifybtn);
			holder.mDefaultAddr = (TextView) convertView.findViewById(R.id.defaultaddr);
			convertView.setTag(holder);
			hashMap.put(position, convertView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
			if (mIsEdit) {
				holder.mEditBtn.setVisibility(View.VISIBLE);
			}else{
				holder.mEditBtn.setVisibility(View.GONE);
			}
			// Listeners are set again on every draw, and each captures the final position, so the
			// message always names the row drawn now. Returning false lets the touch go on to the
			// button's normal handling.
			holder.mEditBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						Message msg = mHandler.obtainMessage(MyAddressActivity.DELETE_ADDR, position);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
			
			if (mIsEdit) {
				holder.mEditLayout.setVisibility(View.VISIBLE);
			}else{
				holder.mEditLayout.setVisibility(View.GONE);
			}
			
			holder.mEditAddrBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						Message msg = mHandler.obtainMessage(MyAddressActivity.MODIFY_ADDR, position);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
			
			// The default address shows the default label in place of the set-default button;
			// every other row shows the button instead.
			if (mData.get(position).usual){
				holder.mSetDefaultBtn.setVisibility(View.GONE);
				holder.mDefaultAddr.setVisibility(View.VISIBLE);
			}else{
				holder.mDefaultAddr.setVisibility(View.GONE);
				holder.mSetDefaultBtn.setVisibility(View.VISIBLE);
			}
			
			holder.mSetDefaultBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						Message msg = mHandler.obtainMessage(MyAddressActivity.SET_DEFAULT_ADDR, position);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		
		
		holder.name.setText(mData.get(position).consignee);
		// Province, city, district and street text are joined with no separator between them.
		holder.address.setText(mData.get(position).province.name + mData.get(position).city.name
				+mData.get(position).district.name+mData.get(position).address);
		// Mobile is preferred and phone is the fallback. If both are null or empty the text is
		// cleared, so a cached row does not keep another entry's number.
		if (mData.get(position).mobile!=null && !mData.get(position).mobile.equals("")) {
			holder.mobile.setText(mData.get(position).mobile);
		} else if (mData.get(position).phone!=null && !mData.get(position).phone.equals("")) {
			holder.mobile.setText(mData.get(position).phone);
		} else {
			holder.mobile.setText("");
		}

		return convertView;
	}

	/**
	 * Class containing the cached views for a list item.
	 */
	static final class ViewHolder {
		TextView name;
		TextView address;
		TextView mobile;
		TextView mDefaultAddr;
		LinearLayout mEditLayout;
		Button mEditBtn;
		Button mEditAddrBtn;
		Button mSetDefaultBtn;
		
		/**
		 * Sums the hash codes of six of the held views.
		 */
		@Override
		public int hashCode() {
			return name.hashCode() +address.hashCode() + mobile.hashCode()+mEditLayout.hashCode() + 
					mEditBtn.hashCode() +mDefaultAddr.hashCode();
		}
	}
}
