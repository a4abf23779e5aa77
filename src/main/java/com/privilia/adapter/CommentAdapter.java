/*
 * Shows PriviLiaEntity.Comment items as comment_item rows with author name, posting day, title,
 * content and a five-star rank. Rows are cached by position in hashMap instead of coming from
 * convertView. The stars are built and coloured only when a row is first inflated, while the text
 * fields are refreshed on every bind.
 */
package com.privilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.FeatureFunction;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	private Context mContext;

	private List<PriviLiaEntity.Comment> mData;
	/**
	 * Row cache keyed by position. Each entry keeps the stars drawn when it was created.
	 */
	HashMap<Integer, View> hashMap;

	public CommentAdapter(Context context, List<PriviLiaEntity.Comment> data) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = data;
		hashMap = new HashMap<Integer, View>();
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

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = hashMap.get(position);
		final ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.userName = (TextView) view.findViewById(R.id.username);
			holder.commentTime = (TextView) view.findViewById(R.id.time);
			holder.commentTitle = (TextView) view
					.findViewById(R.id.commenttitle);

			holder.mContent = (TextView) view.findViewById(R.id.comment_content);
			holder.mRankLayout = (LinearLayout) view
					.findViewById(R.id.ranklayout);

			// Creates five 20dp-square star ImageViews with a 5-pixel right margin. The first
			// rank.rank of them get goodicon and the rest get unchoose_icon, so a rank of 3 gives
			// three good stars and then two plain ones. A rank of 5 or more marks all five.
			for (int i = 0; i < 5; i++) {
				ImageView rankView = new ImageView(mContext);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						FeatureFunction.dip2px(mContext, 20),
						FeatureFunction.dip2px(mContext, 20));
				layoutParams.setMargins(0, 0, 5, 0);

				rankView.setLayoutParams(layoutParams);
				if (i < mData.get(position).rank.rank) {
					rankView.setImageResource(R.drawable.goodicon);
				} else {
					rankView.setImageResource(R.drawable.unchoose_icon);
				}
				holder.mRankLayout.addView(rankView);
			}
			view.setTag(holder);
			hashMap.put(position, view);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A comment without a customer shows the no_name string in place of a user name.
		if (mData.get(position).customer != null) {
			holder.userName.setText(mData.get(position).customer.protectionName);
		} else {
			holder.userName.setText(mContext.getResources().getString(
					R.string.no_name));
		}

		// Only the text before the first space of commentTime is kept and then prefixed with
		// send_time. A commentTime with no space makes substring throw.
		int index = mData.get(position).commentTime.indexOf(" ");
		String	time = mData.get(position).commentTime.substring(0, index);
		holder.commentTime.setText(new StringBuilder().append(
				mContext.getResources().getString(R.string.send_time))
				.append(time).toString());
		
		holder.commentTitle.setText(mData.get(position).title);

		holder.mContent.setText(mData.get(position).content);
		return view;
	}

	static final class ViewHolder {
		TextView userName;
		TextView commentTime;
		TextView commentTitle;
		TextView mContent;

		LinearLayout mRankLayout;

		@Override
		public int hashCode() {
			return userName.hashCode() + commentTime.hashCode()
					+ commentTitle.hashCode() + mRankLayout.hashCode()
					+ mContent.hashCode();
		}
	}
}
