/*
 * Lists the shops in a shopping cart; each row holds the shop name, its first promotion, its total
 * and a nested MyListView of its products. Each draw of a row builds a fresh CartProductAdapter
 * for that shop's items, sets it on the nested list and records it in the caller's map under the
 * shop id, so the caller can reach the product adapter currently shown for a shop. Touching a shop
 * row stores its index in mCartId and redraws, and getView marks selection from mCartId on every
 * draw. Rows are cached per position in hashMap rather than taken from convertView.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;
import com.privilia.widget.MyListView;

import java.util.HashMap;
import java.util.List;

/**
 * 购物车店铺信息
 */
public class CartShopAdapter extends BaseAdapter {
	private List<PriviLiaEntity.Shop> mData;
	/** 购物车中每个商品的数据adapter */
	private HashMap<Long, CartProductAdapter> mAdapterMap = new HashMap<Long, CartProductAdapter>();
	private Handler mHandler;
	private Context mContext;
	private final LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	public boolean mIsCancel = false;
	HashMap<Integer, View> hashMap;
	/**
	 * Index of the selected row; it starts at 0, so the first row is drawn selected before any
	 * touch.
	 */
	private long mCartId;

	/**
	 * creator
	 * 
	 * @param context
	 * @param data
	 */
	public CartShopAdapter(Context context, List<PriviLiaEntity.Shop> data, HashMap<Long, CartProductAdapter> adapterMap) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
		this.mContext = context;
		hashMap = new HashMap<Integer, View>();
		mImageLoader = new ImageLoader();
		mAdapterMap = adapterMap;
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

	/**
	 * Returns the index of the selected shop row, not a shop id. It is 0 until a row is touched.
	 */
	public long getId() {
		return mCartId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// The convertView argument is ignored in favour of the row cached for this position.
		convertView = hashMap.get(position);
		final int index = position;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cart_shop_item, null);
			holder = new ViewHolder();
			holder.shopName = (TextView) convertView.findViewById(R.id.shopname);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.checklayout = (LinearLayout) convertView.findViewById(R.id.shop_layout);
			holder.promotionText = (TextView) convertView.findViewById(R.id.promotion);
			holder.mListView = (MyListView) convertView.findViewById(R.id.shoplist);

			// The cache color hint and divider of the nested list are set only once, when the row
			// is first inflated.
			holder.mListView.setCacheColorHint(0x00000000);
			holder.mListView.setDivider(mContext.getResources().getDrawable(R.drawable.devider_line));

			convertView.setTag(holder);
			hashMap.put(position, convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Selection is set on every draw: the row at mCartId is the one marked selected.
		if (position == mCartId) {
			holder.checklayout.setSelected(true);
		} else {
			holder.checklayout.setSelected(false);
		}
		final ViewHolder finalHolder = holder;
		holder.checklayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN and ACTION_MOVE both select this row, setting mCartId to its index,
				// and deselect the other rows drawn so far before the redraw.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					for (int p = 0; p < mData.size(); p++) {
						if (p == index) {
							mCartId = p;
							finalHolder.checklayout.setSelected(true);
						} else if (hashMap.get(p) != null) {
							((ViewHolder) hashMap.get(p).getTag()).checklayout.setSelected(false);
						}
					}
					// The redraw reapplies selection to every visible row from mCartId.
					notifyDataSetChanged();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					for (int p = 0; p < mData.size(); p++) {
						if (p == index) {
							mCartId = p;
							finalHolder.checklayout.setSelected(true);
						} else if (hashMap.get(p) != null) {
							((ViewHolder) hashMap.get(p).getTag()).checklayout.setSelected(false);
						}
					}
					notifyDataSetChanged();
				}
				// Returning false leaves the touch for the row's other handlers.
				return false;
			}
		});

		CartProductAdapter adapter = null;
		// A new product adapter is built and set on every draw of this row, replacing the one
		// stored earlier for this shop id.
		updateListView(mData.get(position).itemList, holder.mListView, adapter, mData.get(position).shopId);

		holder.shopName.setText(mData.get(position).shopName);
		if (mData.get(position).shoppingcartProms != null 
				&& mData.get(position).shoppingcartProms.size() != 0) {
			// Only the first promotion's name is shown. With no promotions the text is cleared.
			holder.promotionText.setText(mData.get(position).shoppingcartProms.get(0).promotionPrice.prom.name);
		} else {
			holder.promotionText.setText("");
		}
		// The currency string, a space and the shop's total.
		holder.priceView
				.setText(mContext.getResources().getString(R.string.price_rmb) + " " + mData.get(position).shopTotalSalePrice);

		return convertView;
	}

	/**
	 * 更新listview数据
	 * 
	 * @param list
	 * @param id
	 */
	private void updateListView(final List<PriviLiaEntity.ShopItem> list, final ListView listView,
			CartProductAdapter adapter, final long id) {
		// Creates a new adapter for the list on each call, sets it on the nested list and stores
		// it under the shop id, replacing any earlier entry for that id.
		adapter = new CartProductAdapter(mContext, list, mHandler,listView);
		listView.setAdapter(adapter);
		mAdapterMap.put(id, adapter);
	}

	/**
	 * Class containing the cached views for a list item.
	 */
	static final class ViewHolder {
		TextView shopName;
		TextView promotionText;
		TextView priceView;
		LinearLayout checklayout;
		MyListView mListView;

		@Override
		public int hashCode() {
			return shopName.hashCode() + priceView.hashCode() + promotionText.hashCode() + checklayout.hashCode()
					+ mListView.hashCode();
		}
	}
}
