/*
 * Renders customer complaints as question_item rows showing title, state, email, phone, content,
 * creation time, an optional order id and any replies. getView builds each row once per position
 * and caches it in hashMap. The reply views are added only during that build, while the plain
 * texts are rewritten on every call. The order block starts hidden and is made visible when the
 * complaint carries an order.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class QuestionAdapter extends BaseAdapter{
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.CustomerComplaint> mData; 
	private ImageLoader mImageLoader;
	/**
	 * Maps a position to its fully built row, reply views included. Entries are never removed.
	 */
	HashMap<Integer,View> hashMap;

	public QuestionAdapter(Context context,List<PriviLiaEntity.CustomerComplaint> data,Handler handler) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
		hashMap = new HashMap<Integer,View>();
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
		View v = hashMap.get(position);
		ViewHolder holder=null;
		// The first call for a position inflates the row and fills the holder. Later calls only
		// refresh the texts.
		if(v==null){
			v= mInflater.inflate(R.layout.question_item, null);
			holder=new ViewHolder();

			holder.title = (TextView)v.findViewById(R.id.complaint_title);
			holder.state = (TextView)v.findViewById(R.id.complaint_state);
			holder.email = (TextView)v.findViewById(R.id.complaint_email);
			holder.mOrderLayout = (LinearLayout)v.findViewById(R.id.orderlayout);
			// The order block is hidden by default and is shown in the refresh step only when the
			// complaint has an order.
			holder.mOrderLayout.setVisibility(View.GONE);
			holder.order = (TextView)v.findViewById(R.id.complaint_order);
			holder.phone = (TextView)v.findViewById(R.id.complaint_phone);
			holder.content = (TextView)v.findViewById(R.id.complaint_content);
			holder.time = (TextView)v.findViewById(R.id.complaint_time);
			holder.mReplyLayout = (LinearLayout)v.findViewById(R.id.reply_layout);
			// Replies are added once, when the row view is first built
			if ((mData.get(position).replyList == null) || (mData.get(position).replyList.size() == 0) ){
				holder.mReplyLayout.setVisibility(View.GONE);
			} else {
				holder.mReplyLayout.setVisibility(View.VISIBLE);
				for(int i = 0; i < mData.get(position).replyList.size(); i++) {
					View reply = mInflater.inflate(R.layout.reply_item, null);
					LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// setMargins takes pixels, so each reply sits 10 px below the previous one,
					// full width and wrapping its height.
					mParams.setMargins(0, 10, 0, 0);
					reply.setLayoutParams(mParams);
					TextView reply_content = (TextView)reply.findViewById(R.id.reply_content);
					TextView reply_time = (TextView)reply.findViewById(R.id.reply_time);
					reply_content.setText(mData.get(position).replyList.get(i).content);
					reply_time.setText(mData.get(position).replyList.get(i).replyTime);
					holder.mReplyLayout.addView(reply);
				}
			}

			v.setTag(holder);
			hashMap.put(position, v);
		}else{
			holder=(ViewHolder)v.getTag();
		}

		holder.title.setText(mData.get(position).title);
		// The complaint's state object must be non-null, since only its name is shown.
		holder.state.setText(mData.get(position).state.name);
		holder.email.setText(mData.get(position).email);
		// With a null order nothing changes here, so the block keeps its current visibility. That
		// is hidden from the build, or visible if an earlier call showed it.
		if (mData.get(position).order != null) {
			holder.mOrderLayout.setVisibility(View.VISIBLE);
			holder.order.setText(mData.get(position).order.id);
		}
		holder.phone.setText(mData.get(position).phone);
		holder.time.setText(mData.get(position).createTime);
		holder.content.setText(mData.get(position).content);
		return v;
	}

	final static class ViewHolder {
		TextView title;
		TextView state;
		TextView email;
		TextView order;
		TextView phone;
		TextView content;
		TextView time;
		LinearLayout mOrderLayout;
		LinearLayout mReplyLayout;
		@Override
		public int hashCode() {
			// Adds up the hashes of all nine held views.
			return content.hashCode() + 
					time.hashCode() + 
					mReplyLayout.hashCode() + 
					title.hashCode() + 
					state.hashCode() +
					email.hashCode() + 
					order.hashCode() + 
					phone.hashCode() + 
					mOrderLayout.hashCode();
		}

	}
}
