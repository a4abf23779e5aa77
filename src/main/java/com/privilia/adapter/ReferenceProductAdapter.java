/*
 * Lists products by sell name, price and cover image in reference_item rows. getView caches one
 * row per position in hashMap and refills name and price on every call. When defaultImageUrl is
 * non-null, it also asks the adapter's ImageLoader to load the cover into the row's image view.
 * The list reference from the constructor is kept, and getImageBuffer exposes the loader's buffer.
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

public class ReferenceProductAdapter extends BaseAdapter{
	private final LayoutInflater mInflater;
	private List<PriviLiaEntity.Product> mData; 
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Maps a position to its row. Rows are added on first display and kept for the adapter's
	 * lifetime.
	 */
	HashMap<Integer,View> hashMap;
    
	public ReferenceProductAdapter(Context context,
    		List<PriviLiaEntity.Product> data) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mData = data;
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
    	 	View v = hashMap.get(position);
    	 	ViewHolder holder = null;
    	 	// A miss inflates reference_item and stores its three views in a ViewHolder tag. A hit
    	 	// reads that tag back.
    	 	if(v==null){
	                v = mInflater.inflate(R.layout.reference_item,null);
	                holder = new ViewHolder();
	                holder.name = (TextView)v.findViewById(R.id.reference_name);
	                holder.price = (TextView)v.findViewById(R.id.reference_price);
	            	holder.cover = (ImageView)v.findViewById(R.id.reference_product_image);
	                v.setTag(holder);
	                hashMap.put(position,v);
    	 	}else{
    	 		holder=(ViewHolder)v.getTag();
    	 	}

        	holder.name.setText(mData.get(position).sellName);

        	// The price text is the price_rmb label, a space, then salePrice, joined by
        	// concatenation.
        	holder.price.setText(mContext.getResources().getString(R.string.price_rmb)+" "+mData.get(position).salePrice);
    		// Only a null URL skips the load. Before the request, the image view is tagged with
    		// the row's position.
    		if (mData.get(position).defaultImageUrl != null) {
    			holder.cover.setTag(position);
    			 mImageLoader.getBitmap(mContext, holder.cover, null, mData.get(position).defaultImageUrl,0,false,false, false);
    		}
            return v;
    }
    final static class ViewHolder {
        TextView name;
        TextView price;
        ImageView cover;
        @Override
        public int hashCode() {
        	
        	// Sums the three held views' hashes.
        	return name.hashCode()+price.hashCode()+cover.hashCode();
        }         
    }
}
