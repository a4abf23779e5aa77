/*
 * Builds one list row per order item, reading name, quantity, unit price and cover image from
 * either PriviLiaEntity.OrderProduct or PriviLiaEntity.ShopItem entries. getView keys each
 * inflated row on its position in hashMap, so a position's row is built once and then refilled on
 * every later call, and the convertView Android offers is not used. Cover images are requested
 * through the adapter's own ImageLoader, whose buffer getImageBuffer passes out. The item list is
 * kept as the reference the caller passed in, so getCount and getView read its current contents.
 */
package com.privilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.R;
import com.privilia.global.ImageLoader;
import com.privilia.net.PriviLiaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * Lists the items of one order, built from either PriviLiaEntity.OrderProduct or
 * PriviLiaEntity.ShopItem entries. An entry of any other type gets a row whose texts and image stay
 * as inflated.
 */
public class OrderDetailProductAdapter<T> extends BaseAdapter{
	private final LayoutInflater mInflater;
	private List<T> mData; 
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Maps a list position to its inflated row. getView adds entries and nothing in this class
	 * removes them, so it holds one view for every position ever shown.
	 */
	HashMap<Integer,View> hashMap;
	
    public OrderDetailProductAdapter(Context context,
			List<T> data) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    /**
     * The position doubles as the id, so an id follows list order rather than the item.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Returns the buffer of the ImageLoader that the constructor created for this adapter.
     */
    public HashMap<String, Bitmap> getImageBuffer() {
		return mImageLoader.getImageBuffer();
	}

    public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are cached per position instead of recycled
            View v = hashMap.get(position);
            ViewHolder holder=null;
            T entity = mData.get(position);
            // On a cache miss, inflate the row without a parent and look up its four child views
            // once. Keep them in a ViewHolder stored as the row's tag, so later calls for this
            // position skip findViewById.
            if(v==null){
                v = mInflater.inflate(R.layout.order_detail_product_item,null);
                holder=new ViewHolder();
            	holder.mCoverImage = (ImageView)v.findViewById(R.id.cover);
                holder.productName = (TextView)v.findViewById(R.id.name);
                holder.mCountName = (TextView) v.findViewById(R.id.count);
                holder.priceView = (TextView)v.findViewById(R.id.unit_price);
                v.setTag(holder);
                hashMap.put(position, v);
            }else{
                holder=(ViewHolder)v.getTag();
            }
        	if(entity instanceof PriviLiaEntity.OrderProduct){
	        	PriviLiaEntity.OrderProduct products = (PriviLiaEntity.OrderProduct)entity;
       
	        	// A null or empty URL skips the load and leaves the cover as inflated. Otherwise
	        	// the position goes into the image view's tag before getBitmap is handed that
	        	// view.
	        	if (products.productSale.defaultImageUrl != null && 
        				!products.productSale.defaultImageUrl.equals("")) {
        				holder.mCoverImage.setTag(position);
        				mImageLoader.getBitmap(mContext, holder.mCoverImage, 
        						null, products.productSale.defaultImageUrl,0,false,false,false);
        		}
	        	holder.productName.setText(products.productSale.product.name);
	        	// Labels are built by plain concatenation: a purchaseQuantity of 2 appends "2"
	        	// right after the count label. The price line puts one space between the currency
	        	// label and salePrice.
	        	holder.mCountName.setText(mContext.getResources().getString(R.string.order_detail_count)+products.purchaseQuantity);
	        	holder.priceView.setText(mContext.getResources().getString(R.string.price_rmb)+" "+products.salePrice);
        	}else if(entity instanceof PriviLiaEntity.ShopItem){
                PriviLiaEntity.ShopItem products = (PriviLiaEntity.ShopItem)entity;
                
                if (products.productSale.defaultImageUrl != null && 
        				!products.productSale.defaultImageUrl.equals("")) {
        				holder.mCoverImage.setTag(position);
        				mImageLoader.getBitmap(mContext, holder.mCoverImage, 
        						null, products.productSale.defaultImageUrl,0,false,false,false);
        		}
                // ShopItem takes its name directly and its count from quantity, whereas
                // OrderProduct reads productSale.product.name and purchaseQuantity.
                holder.productName.setText(products.name);
                holder.mCountName.setText(mContext.getResources().getString(R.string.order_detail_count)+products.quantity);
                holder.priceView.setText(mContext.getResources().getString(R.string.price_rmb)+" "+products.salePrice);
        	}
            
            return v;
    }
    
    final static class ViewHolder {
        ImageView mCoverImage;
        TextView productName;
        TextView mCountName;
        TextView priceView;
        /**
         * The hash is the sum of the four held views' hashes; equals is not overridden and stays
         * identity-based.
         */
        @Override
        public int hashCode() {
        	
        	return mCoverImage.hashCode()+productName.hashCode()+priceView.hashCode()+mCountName.hashCode();
        }         
    }
}
