/*
 * Shows the products of one shop in a shopping cart and turns delete, add and subtract touches
 * into ShoppingCartTab.ADD_SHOPPINGCART messages whose obj is the product sale id. arg1 tells the
 * handler what to do: 1 adds one, -1 takes one away and -999 removes the item; for an add, arg2
 * carries the new quantity. The adapter never changes mData itself; it calls notifyDataSetChanged
 * after sending, so the list redraws from whatever the data then holds. The public mIsCancel flag
 * switches every row, on its next draw, between a plain count and the editing controls.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.ShoppingCartTab;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 购物车中每个商品信息
 */
public class CartProductAdapter extends BaseAdapter {
	private List<PriviLiaEntity.ShopItem> mData;
	private Context mContext;
	private final LayoutInflater mInflater;
	private Handler mHandler;
	private ImageLoader mImageLoader;
	/**
	 * When true, rows show the delete button and the add/subtract controls and hide the plain
	 * count text.
	 */
	public boolean mIsCancel = false;
	HashMap<Integer, View> hashMap;
	/**
	 * The list view this adapter is set on, kept only so getListView can hand it back.
	 */
	private ListView mListView;
	/**
	 * creator
	 * 
	 * @param context
	 * @param data
	 */
	public CartProductAdapter(Context context, List<PriviLiaEntity.ShopItem> data, Handler handler,ListView listview) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		this.mContext = context;
		this.mHandler = handler;
		hashMap = new HashMap<Integer, View>();
		mImageLoader = new ImageLoader();
		mListView = listview;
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

	public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}
	
	public ListView getListView(){
		return mListView;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// The convertView argument is ignored in favour of the row cached for this position, and a
		// new row is inflated and cached on a position's first draw.
		convertView = hashMap.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cart_product_item, null);
			
			holder = new ViewHolder();
			holder.mCoverImage = (ImageView) convertView.findViewById(R.id.cover);
			holder.productName = (TextView) convertView.findViewById(R.id.name);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.mDeleteBtn = (Button) convertView.findViewById(R.id.modifybtn);
			holder.mCountLayout = (LinearLayout) convertView.findViewById(R.id.countlayout);
			holder.mCountText = (TextView) convertView.findViewById(R.id.originalcount);
			holder.mAddBtn = (Button) convertView.findViewById(R.id.cartadd);
			holder.mSubBtn = (Button) convertView.findViewById(R.id.cartsub);
			holder.mModifyCount = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
			hashMap.put(position, convertView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The two modes show complementary controls: in edit mode the count layout with its
		// editable count replaces mCountText.
		if (mIsCancel) {
			holder.mDeleteBtn.setVisibility(View.VISIBLE);
			holder.mCountLayout.setVisibility(View.VISIBLE);
		} else {
			holder.mDeleteBtn.setVisibility(View.GONE);
			holder.mCountLayout.setVisibility(View.GONE);
		}
		if (mIsCancel) {
			holder.mCountText.setVisibility(View.GONE);
		} else {
			holder.mCountText.setVisibility(View.VISIBLE);

		}
		holder.mDeleteBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Message msg = mHandler.obtainMessage(
							ShoppingCartTab.ADD_SHOPPINGCART, mData.get(position).productSale.id);
					// -999 asks the handler to remove the product whatever its current quantity.
					msg.arg1 = -999;
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});

		holder.mAddBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Read from mData on every touch event, before the action check, though only
				// ACTION_DOWN uses it.
				int quantity = mData.get(position).quantity;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Only the local copy is incremented, not mData; for example a stored quantity
					// of 2 sends arg2 = 3.
					quantity += 1;
					Message msg = mHandler.obtainMessage(
							ShoppingCartTab.ADD_SHOPPINGCART, mData.get(position).productSale.id);
					msg.arg1 = 1;
					msg.arg2 = quantity;
					mHandler.sendMessage(msg);
					notifyDataSetChanged();
				}
				return false;
			}
		});

		holder.mSubBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With a stored quantity of 0 or less the touch sends nothing.
				if (mData.get(position).quantity > 0) {
					int quantity = mData.get(position).quantity;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Example: a stored quantity of 1 gives 0 and sends arg1 -999; a quantity
						// of 3 gives 2 and sends -1. Unlike an add, no arg2 is set.
						quantity -= 1;
						Message msg = mHandler.obtainMessage(
								ShoppingCartTab.ADD_SHOPPINGCART, mData.get(position).productSale.id);
						// -999 removes the item, -1 decreases its quantity
						if (quantity == 0) {
							msg.arg1 = -999;
						} else {
							msg.arg1 = -1;
						}
						mHandler.sendMessage(msg);
						notifyDataSetChanged();
					}
				}
				return false;
			}
		});

		if (mData.get(position).productSale.defaultImageUrl != null
				&& !mData.get(position).productSale.defaultImageUrl.equals("")) {
			// The position tag ties the loaded image to this row. Without a URL the cover shows
			// the default image.
			holder.mCoverImage.setTag(position);
			mImageLoader.getBitmap(mContext, holder.mCoverImage, null, mData
					.get(position).productSale.defaultImageUrl,
					0, false, false, false);
		} else {
			holder.mCoverImage.setImageResource(R.drawable.shop_default_cover);
		}
		
		holder.productName.setText(String.valueOf(mData.get(position).name));
		// Shows the currency string from resources, a space and the sale price.
		holder.priceView.setText(String.valueOf(mContext.getResources().getString(R.string.price_rmb)+" "
				+mData.get(position).salePrice));
		// Both count views get the same quantity, so whichever one the current mode shows is up to
		// date.
		holder.mCountText.setText(String.valueOf(mData.get(position).quantity));
		holder.mModifyCount.setText(String.valueOf(mData.get(position).quantity));
		
		
		return convertView;
	}

	/**
	 * Class containing the cached views for a list item.
	 */
	static final class ViewHolder {
		ImageView mCoverImage;
		TextView productName;
		TextView priceView;
		TextView mCountText;
		LinearLayout mCountLayout;
		Button mDeleteBtn;
		Button mAddBtn;
		Button mSubBtn;
		TextView mModifyCount;

		@Override
		public int hashCode() {
			return mCoverImage.hashCode() + productName.hashCode() + priceView.hashCode() + mCountText.hashCode()
					+ mDeleteBtn.hashCode() + mModifyCount.hashCode() + mAddBtn.hashCode() + mSubBtn.hashCode()
					+ mCountLayout.hashCode();
		}
	}
}
