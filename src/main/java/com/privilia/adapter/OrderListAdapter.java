/*
 * Shows a user's orders as rows of order number, processing status, total paid, consignee name and
 * creation time, each prefixed by a label from string resources. getView caches one inflated row
 * per position in hashMap and rewrites all five texts from the PriviLiaEntity.Order at that
 * position on every call. The ImageLoader is created in the constructor, and in this class it is
 * reached only through getImageBuffer. The constructor keeps the caller's list reference, so
 * changes to that list show on the next getView.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 我的订单列表适配器
 * 用于显示订单的列表，主要显示订单的主要信息
 */
public class OrderListAdapter extends BaseAdapter {
	
	private final LayoutInflater mInflater; 
	private List<PriviLiaEntity.Order> mData; 
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Maps a position to its row. A cached view is reused for that position instead of the
	 * convertView passed in, and no entry is ever removed here.
	 */
	HashMap<Integer,View> hashMap;
	
	public OrderListAdapter(Context context, List<PriviLiaEntity.Order> data) {
		mInflater = (LayoutInflater)context.getSystemService
								(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		mContext = context;
		hashMap = new HashMap<Integer,View>();
		mImageLoader = new ImageLoader();
	}

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Ids are positions, so they shift whenever the list order changes.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

    /**
     * Every text reads mData.get(position) afresh. The order's processStatus and consignee objects
     * must be non-null for the labels to be built.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        	View v = hashMap.get(position);
            ViewHolder holder=null;
            // On the first request for a position, inflate my_order_item, gather its views into a
            // ViewHolder tagged on the row, then cache the row.
            if(v==null){
                v = mInflater.inflate(R.layout.my_order_item,null);
                holder=new ViewHolder();
                
                holder.mOrderNum = (TextView)v.findViewById(R.id.ordernum);
                holder.mOrderState = (TextView)v.findViewById(R.id.orderstate);
                holder.mOrderPrice = (TextView)v.findViewById(R.id.orderprice);
                holder.mOrderName = (TextView)v.findViewById(R.id.ordername);
                holder.mOrderTime = (TextView)v.findViewById(R.id.ordertime);
                // mOrderLayout is stored in the holder, but getView sets nothing on it.
                holder.mOrderLayout = (RelativeLayout)v.findViewById(R.id.order_layout);
                v.setTag(holder);
                hashMap.put(position,v);
            }else{
                holder=(ViewHolder)v.getTag();
            }            
            holder.mOrderNum.setText(mContext.getResources().getString(R.string.order_num)+mData.get(position).orderId);
            holder.mOrderState.setText(mContext.getResources().getString(R.string.order_state)+mData.get(position).processStatus.name);
            holder.mOrderPrice.setText(mContext.getResources().getString(R.string.order_price)+mData.get(position).totalPayMoney);
            // When the consignee name is null the row shows only the label. Otherwise the name is
            // appended straight after the label with no separator.
            String consignee = mContext.getResources().getString(R.string.order_name);
            if(mData.get(position).consignee.consignee != null){
            	consignee+= mData.get(position).consignee.consignee;
            }
            holder.mOrderName.setText(consignee);
            holder.mOrderTime.setText(mContext.getResources().getString(R.string.order_time)+mData.get(position).createTime);
            
            return v;
    }

    final static class ViewHolder {
    	TextView mOrderNum;
    	TextView mOrderState;
    	TextView mOrderPrice;
    	TextView mOrderName;
    	TextView mOrderTime;
    	RelativeLayout mOrderLayout;
        @Override
        public int hashCode() {
        	// Combines the six held views' hashes by addition.
        	return mOrderNum.hashCode() +
        			mOrderState.hashCode() + 
        			mOrderPrice.hashCode() + 
        			mOrderName.hashCode() + 
        			mOrderTime.hashCode() + 
        			mOrderLayout.hashCode();
        }         
    }
}
