/*
 * Shows one product's detail screen, with an image pager, price, stock, rating, author, category
 * and shop rows, related products, and buttons for cart, favorite and share. Loading is a chain
 * driven by mHandler: getProductImage posts SHOW_IMAGE, which builds the pager and starts
 * getReferenceProduct; that posts SHOW_REFERENCE_PRODUCT, which starts getProductDetail, whose
 * result triggers updateProduct. Worker threads write shared fields (mImageList, mBigUrl,
 * mReferenceList, mProductInfo) before posting a message, and only handler code on the main thread
 * touches views. Each viewed product is pushed onto a browse history capped at mScanCount, stored
 * Base64-encoded in SharedPreferences.
 */
package com.privilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.ReferenceProductAdapter;
import com.privilia.adapter.ViewPagerAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyGridView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

import sinaweibo.WeiboException;

/**
 * Activity that listens to its own pager, clicks and related-product grid taps, and routes all
 * results from background threads through mHandler.
 */
public class ProductDetailActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message codes handled by mHandler; worker threads post them so view updates run on the main
	 * thread.
	 */
	public static final int SHOW_IMAGE = 63201;
	public static final int SHOW_PRODUCT_INFO = 63202;
	public static final int ADD_FAVORITE_SUCCESS = 63203;
	public static final int ADD_FAVORITE_FAIL = 63204;
	public static final int SHOW_LOGIN = 63205;
	public static final int ADD_CART_SUCCESS = 63206;
	public static final int ADD_CART_FAIL = 63207;
	public static final int SHOW_PROGRESS_DIALOG = 632056;
	/**
	 * Request codes carried in the SHOW_LOGIN message's arg1 and matched again in onActivityResult
	 * to retry the action after login.
	 */
	private static final int ADD_FAVORITE_REQUEST_CODE = 2312;
	private static final int ADD_CART_REQUEST_CODE = 0x909;
	private static final int SHOW_REFERENCE_PRODUCT = 65032;
	private Context mContext;
	private ViewPager mViewPager;
	private PagerAdapter mAdapter;
	private ImageLoader mImageLoader = new ImageLoader();
	private ImageView mImageBtn;
	private TextView mNameTextView, mOrignalPriceText, mSalePriceView,
			mPromotionView, mCommentTagText, mNoProductText, mAuthorText,
			mAvalibleQuantityText, mManufacturerView, mShopTextView,
			mCartTextView;
	/**
	 * Stays 0 if the launching intent has no "productid" extra; history launches replace it with
	 * the passed product's id.
	 */
	private long mProductId = 0;
	/**
	 * Only images whose type is 10 are added, on the image worker thread, before SHOW_IMAGE is
	 * posted.
	 */
	private List<PriviLiaEntity.Image> mImageList = new ArrayList<PriviLiaEntity.Image>();
	private RelativeLayout mFavoriteBtn, mAddCartBtn;
	private RelativeLayout mImageLayout, mProductInfoLayout, mCartLayout;
	private LinearLayout mLayoutCircle, mCountLayout;
	private LinearLayout mPromotionLayout, mCommentLayout, mAuthorLayout,
			mManufacturerLayout, mShopLayout, mBackBtn;
	private LinearLayout mRankLayout, mCategoryLayout, mShareBtn;
	private LayoutInflater mInflater;
	private MyGridView mGridView;
	private LinearLayout mReferLayout;
	/**
	 * Index of the page shown in mViewPager; showCircle checks the indicator at this index.
	 */
	public int mPageIndex = 0;
	private ProgressDialog mProgressDialog;
	/**
	 * One inflated page per gallery image, in mImageList order; updateProduct reveals the
	 * promotion icon on each.
	 */
	LinkedList<View> mDetailList;
	/**
	 * Maximum number of products kept in the browse history.
	 */
	public static final int mScanCount = 30;
	private SharedPreferences mPreferences;
	/**
	 * True when launched from the history screen, where the full product object arrives in the
	 * "product" extra.
	 */
	private boolean mIsHistory;
	/**
	 * URL of the type 9 image, used for the full-screen viewer and the share screen rather than
	 * the pager's own URLs.
	 */
	private String mBigUrl;
	/**
	 * Browse history, newest first; replaced wholesale by readObjectFromShared when stored data
	 * decodes.
	 */
	private List<PriviLiaEntity.Product> mHistoryList = new ArrayList<PriviLiaEntity.Product>();
	private ReferenceProductAdapter mReferenceProductAdapter;
	/**
	 * Related products, appended on the reference worker thread and shown by the grid adapter.
	 */
	private List<PriviLiaEntity.Product> mReferenceList= new ArrayList<PriviLiaEntity.Product>();
	private ImageView mNoImageView, mShopIcon;
	/**
	 * Product being shown; set from the history extra or from a successful detail request, and
	 * read by updateProduct and the click handlers.
	 */
	private PriviLiaEntity.Product mProductInfo;
	private PriviLiaEntity.ProductById mProduct;
	private PriviLiaEntity.ImageList mImage;
	private PriviLiaEntity.State mState;
	/**
	 * Inflates the layout through setView and hands all setup and the first request to
	 * initComponent.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.product_detail);
		mContext = ProductDetailActivity.this;
		initComponent();
	}

	private void initComponent() {
		// Read first so a normal launch has an id before any request starts.
		mProductId = getIntent().getLongExtra("productid", 0);
		mShopIcon = (ImageView)findViewById(R.id.shoparrow);
		// Shop arrow and shop row start inactive; updateProduct turns them on only for a shop
		// whose id is not 1.
		mShopIcon.setVisibility(View.INVISIBLE);
		mNoImageView = (ImageView)findViewById(R.id.no_image);
		mCountLayout = (LinearLayout)findViewById(R.id.countlayout);
		mImageLayout = (RelativeLayout) findViewById(R.id.bannerlayout);
		mCartLayout = (RelativeLayout)findViewById(R.id.cart_btn);
		// Cart shortcut stays hidden; the cart icon button mImageBtn still opens the cart screen.
		mCartLayout.setVisibility(View.GONE);
		mImageBtn = (ImageView)findViewById(R.id.imageBtn);
		mImageBtn.setOnClickListener(this);
		mDetailList = new LinkedList<View>();
		mProductInfoLayout = (RelativeLayout)findViewById(R.id.productinfolayout);
		mProductInfoLayout.setOnClickListener(this);
		mNameTextView = (TextView) findViewById(R.id.productname);
		mOrignalPriceText = (TextView) findViewById(R.id.orginal_price);
		mSalePriceView = (TextView) findViewById(R.id.sale_price);
		mAvalibleQuantityText = (TextView) findViewById(R.id.aviliable_count);
		mPromotionView = (TextView) findViewById(R.id.subheading);
		mCommentTagText = (TextView) findViewById(R.id.commentTag);
		mAuthorText = (TextView) findViewById(R.id.authorname);
		mManufacturerView = (TextView) findViewById(R.id.manufacturername);
		mShopTextView = (TextView) findViewById(R.id.shopname);
		mNoProductText = (TextView) findViewById(R.id.no_product);
		mCartTextView = (TextView) findViewById(R.id.cart_text);
		mRankLayout = (LinearLayout) findViewById(R.id.ranklayout);
		mCategoryLayout = (LinearLayout) findViewById(R.id.detailtypelayout);
		mCommentLayout = (LinearLayout) findViewById(R.id.commentlayout);
		mCommentLayout.setOnClickListener(this);
		mAuthorLayout = (LinearLayout) findViewById(R.id.authorlayout);
		mAuthorLayout.setOnClickListener(this);
		mManufacturerLayout= (LinearLayout) findViewById(R.id.manufacturerlayout);
		mManufacturerLayout.setVisibility(View.GONE);
		mManufacturerLayout.setOnClickListener(this);
		mShopLayout = (LinearLayout) findViewById(R.id.shoplayout);
		mShopLayout.setClickable(false);
		mShopLayout.setEnabled(false);
		mShopLayout.setOnClickListener(this);
		mPromotionLayout = (LinearLayout) findViewById(R.id.promotionlayout);
		mReferLayout = (LinearLayout)findViewById(R.id.referlayout);
		// Related-products section stays hidden until showReference has at least one item.
		mReferLayout.setVisibility(View.GONE);
		mGridView = (MyGridView)findViewById(R.id.refer_grid);
		mGridView.setOnItemClickListener(this);
		mAddCartBtn = (RelativeLayout) findViewById(R.id.addcartbtn);
		mAddCartBtn.setOnClickListener(this);
		mFavoriteBtn = (RelativeLayout) findViewById(R.id.favoritebtn);
		mFavoriteBtn.setOnClickListener(this);
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mShareBtn = (LinearLayout)findViewById(R.id.shareBtn);
		mShareBtn.setOnClickListener(this);
		// History must be read before updateProduct calls addScanHistory. Otherwise the next save would
		// hold only the current product.
		mPreferences = getSharedPreferences("historyshared", 0);
		readObjectFromShared();
		// For history launches the product object is shown as received until a detail request
		// returns a non-null product to replace it.
		mIsHistory = getIntent().getBooleanExtra("isHistory", false);
		if (mIsHistory) {
			mProductInfo = (PriviLiaEntity.Product) getIntent().getSerializableExtra("product");
			mProductId = mProductInfo.productId;
		}
		// Posting instead of calling directly shows the dialog on the next pass of the main loop,
		// after setup ends.
		mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
		// Starts the load chain; every path of getProductImage posts SHOW_IMAGE so the later steps
		// still run.
		getProductImage();
	}

	/**
	 * Does nothing for an empty list; otherwise shows the section and creates the grid adapter on
	 * first use, later only notifying it of new data.
	 */
	private void showReference(){
		if(mReferenceList == null || mReferenceList.size() == 0){
			return;
		}
		mReferLayout.setVisibility(View.VISIBLE);
		if(mReferenceProductAdapter != null){
			mReferenceProductAdapter.notifyDataSetChanged();
		}else{
			mReferenceProductAdapter = new ReferenceProductAdapter(mContext, mReferenceList);
			mGridView.setAdapter(mReferenceProductAdapter);
		}
	}
	/**
	 * Main-thread handler for every message code; the three load steps arrive here in order, and
	 * worker errors become toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				showProgressDialog();
				break;
			case ADD_CART_FAIL:
				// A non-empty server detail replaces the default cart failure text, e.g. detail
				// "sold out" is shown alone.
				String cartDetail = "";
				String cart_fail = mContext.getResources().getString(
						R.string.add_shoppingcart_fail);
				cartDetail = (String) msg.obj;
				if (cartDetail != null && !cartDetail.equals("")) {
					cart_fail = cartDetail;
				}
				Toast.makeText(mContext, cart_fail, Toast.LENGTH_SHORT).show();
				break;
			case ADD_FAVORITE_FAIL:
				// Unlike the cart case, the detail is appended: default text, a comma, then the
				// detail.
				String favoriteDetail = "";
				String favorite_fail = mContext.getResources().getString(
						R.string.add_favorite_fail);
				favoriteDetail = (String) msg.obj;
				if (favoriteDetail != null && !favoriteDetail.equals("")) {
					favorite_fail += "," + favoriteDetail;
				}
				Toast.makeText(mContext, favorite_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			case ADD_FAVORITE_SUCCESS:
				Toast.makeText(mContext,
						R.string.add_favorite_success, Toast.LENGTH_SHORT)
						.show();
				break;
			case 11113:
				// hide the loading dialog
				hideProgressDialog();
				break;
			case 11116:
				// no network available
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_LONG).show();
				break;
			case 11118:
				// loading failed, show the server's detail if any
				String error_Detail = "";
				error_Detail = (String) msg.obj;
				if (error_Detail == null || error_Detail.equals("")) {
					Toast.makeText(mContext, R.string.load_error,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG)
							.show();
				}
				break;

			// Opens login with the request code from arg1 so onActivityResult knows whether to
			// retry the cart or favorite call.
			case SHOW_LOGIN:
				int request_code = msg.arg1;
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(loginIntent, request_code);
				break;
			case ADD_CART_SUCCESS:
				// PriviLiaCommon.mCartCount is already set, and capped at 99, by addShoppingCart;
				// a zero count hides the shared badge text.
				if (PriviLiaCommon.mCartCount != 0) {
					setCount(PriviLiaCommon.mCartCount);
					if (PriviLiaCommon.mCountText != null) {
						PriviLiaCommon.mCountText.setText(String
								.valueOf(PriviLiaCommon.mCartCount));
						PriviLiaCommon.mCountText.setVisibility(View.VISIBLE);
					}
				} else {
					if (PriviLiaCommon.mCountText != null) {
						PriviLiaCommon.mCountText.setVisibility(View.GONE);
					}
				}
				Toast.makeText(mContext, R.string.add_shoppingcart_success,
						Toast.LENGTH_SHORT).show();
				break;
			case 11820:
				// request exception, falls back to the timeout text
				String server_message = "";
				server_message = (String) msg.obj;
				if (server_message == null || server_message.equals("")) {
					server_message = mContext.getResources().getString(
							R.string.timeout);
				}
				Toast.makeText(mContext, server_message, Toast.LENGTH_LONG)
						.show();
				break;
			// Images are handled before the detail because updateProduct marks promotion icons on the
			// pages held in mDetailList. The reference list is also filled by then, so updateProduct's
			// showReference has data to show.
			case SHOW_IMAGE:
				showImage();
				getReferenceProduct();
				break;
			case SHOW_PRODUCT_INFO:
				updateProduct();
				break;
			case 11112:
				// reload the product detail and the reference products
				showProgressDialog();
				getProductDetail();
				getReferenceProduct();
				break;
			// Third step of the chain: the related list is filled, so fetch the product detail.
			case SHOW_REFERENCE_PRODUCT:
				getProductDetail();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each call makes a new dialog and keeps only the newest in mProgressDialog, which
	 * hideProgressDialog dismisses.
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * Clearing the field after dismissing makes a second hide request do nothing.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Rebuilds one indicator per image on every call, with only the one at mPageIndex checked. A 3
	 * px right padding spaces the indicators.
	 */
	private void showCircle() {
		int size = mImageList.size();
		mLayoutCircle.removeAllViews();
		for (int i = 0; i < size; i++) {
			ImageView img = new ImageView(this);
			if (mPageIndex == i) {
				img.setImageResource(R.drawable.image_check);
			} else {
				img.setImageResource(R.drawable.image_uncheck);
			}
			img.setPadding(0, 0, 3, 0);
			mLayoutCircle.addView(img);
		}
	}

	/**
	 * Builds one pager page with the default cover; for a null URL the page keeps the cover, gets
	 * no click handler and loads nothing.
	 */
	public View createImagePage(String imageURL, Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.iamge_item,
				null);
		ImageView imageView = (ImageView) view.findViewById(R.id.detail_image);
		imageView.setImageResource(R.drawable.shop_default_cover);
		if(imageURL != null){
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ImageViewActivity.class);
					// Tapping any page opens the viewer on the type 9 image, not this page's URL.
					intent.putExtra("imageurl", mBigUrl);
					mContext.startActivity(intent);
				}
			});
			 // Loads the image into the view in the background over the default cover.
			 mImageLoader.getBitmap(mContext, imageView, null, imageURL, 0, false, false,
			false);
		}
		
		return view;
	}

	/**
	 * A login started by SHOW_LOGIN returns here; only RESULT_OK retries the action tied to the
	 * request code, and cancelled logins do nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_FAVORITE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				addFavorite();
			}
			break;
		case ADD_CART_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				addShoppingCart();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Moves the checked indicator by rebuilding all of them for the new index.
	 */
	@Override
	public void onPageSelected(int position) {
		mPageIndex = position;
		showCircle();
	}

	/**
	 * Dismissing the dialog before the window goes away keeps it from being left attached, then
	 * the loader's cached bitmaps are freed.
	 */
	protected void onDestroy() {
        hideProgressDialog();
        System.gc();
        FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());

		super.onDestroy();
	}

	/**
	 * The back key finishes with RESULT_OK on release and consumes the event; key-down and all
	 * other keys go to the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
	 * Routes every registered view's click; buttons that depend on product data do nothing while
	 * mProductInfo is still null.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.shareBtn:
			// Share text joins the product name, the app name string and a product link built from
			// mProductId, plus mBigUrl as the image.
			if(mProductInfo != null){
				String content = mProductInfo.sellName +"-"+mContext.getResources().getString(R.string.privilia)+" http://www.bookstore.example/product/"+
						mProductId;
				Intent shareIntent = new Intent(mContext, ShareActivity.class);
				shareIntent.putExtra("content", content);
				shareIntent.putExtra("imageurl", mBigUrl);
				startActivity(shareIntent);
			}
			break;
		// Features screen opens only once the product is loaded, with prices formatted the same
		// way updateProduct shows them.
		case R.id.productinfolayout:{
			Intent intent = new Intent(mContext, ProductFeatureActivity.class);
			intent.putExtra("productid", mProductId);
			if(mProductInfo != null){
				intent.putExtra("productname", mProductInfo.sellName);
				intent.putExtra("originalprice", mContext.getResources().getString(R.string.price_rmb)+mProductInfo.listPrice);
				intent.putExtra("saleprice", mContext.getResources().getString(R.string.price_rmb)+mProductInfo.salePrice+"("+
						mProductInfo.integerDiscount+mContext.getResources().getString(R.string.product_discount)+")");
				intent.putExtra("author", mProductInfo.author);
				startActivity(intent);				
			}
			}
			break;
		case R.id.addcartbtn:
			addShoppingCart();
			break;
		case R.id.favoritebtn:
			addFavorite();
			break;
		case R.id.commentlayout:{
			Intent intent = new Intent(mContext, ProductCommentActivity.class);
			intent.putExtra("productid", mProductId);
			startActivity(intent);
			}
			break;
		// One author searches by that name directly; several open a picker list; an empty author
		// or empty list does nothing.
		case R.id.authorlayout:
			if(mProductInfo != null){
				if(mProductInfo.author != null && !mProductInfo.author.equals("")){
					if(mProductInfo.authorList.size() == 1){
						Intent authorintent = new Intent(mContext, SearchResultActivity.class);
						authorintent.putExtra("keyword", mProductInfo.authorList.get(0));
						startActivity(authorintent);
					}else if(mProductInfo.authorList.size() > 1){
						Intent authorIntent = new Intent(mContext, AuthorActivity.class);
						authorIntent.putStringArrayListExtra("authorlist", (ArrayList<String>)mProductInfo.authorList);
						startActivity(authorIntent);
					}
				}
			}
			break;
		case R.id.manufacturerlayout:
			if(mProductInfo != null && mProductInfo.manufacturer != null 
					&& !mProductInfo.manufacturer.equals("")){
				Intent manu = new Intent(mContext, SearchResultActivity.class);
				manu.putExtra("keyword", mProductInfo.manufacturer);
				startActivity(manu);
			}
			break;
		case R.id.shoplayout:
			// Same shop condition that enables this row in updateProduct, so a shop with id 1
			// never opens the shop screen.
			if(mProductInfo != null && mProductInfo.shop != null && mProductInfo.shop.id != 1){
				Intent shopIntent = new Intent(mContext, ShopResultActivity.class);
				shopIntent.putExtra("title", mProductInfo.shop.name);
				shopIntent.putExtra("shopid", mProductInfo.shop.id);
				startActivity(shopIntent);
			}
			break;
		case R.id.imageBtn:{
			Intent cartIntent = new Intent(mContext, ShoppingCartTab.class);
			cartIntent.putExtra("isdetail", true);
			startActivity(cartIntent);
			}
			break;	
		default:
			break;
		}
	}

	/**
	 * Fills every detail view from mProductInfo and records the view in history; returns early if
	 * the detail never arrived.
	 */
	private void updateProduct() {
		if (mProductInfo == null) {
			return;
		} else {
			// History is saved before any views are filled, so the product is recorded even if a
			// later step fails.
			addScanHistory(mProductInfo.productId);
			// Relies on showImage having filled mDetailList already, which the load order ensures.
			if (mProductInfo.promotions != null
					&& mProductInfo.promotions.size() != 0) {
				for (int i = 0; mDetailList != null && i < mDetailList.size(); i++) {
					ImageView imageView = (ImageView) mDetailList.get(i)
							.findViewById(R.id.promotion_icon);
					imageView.setVisibility(View.VISIBLE);
				}
			}
			if(mProductInfo.shop != null && mProductInfo.shop.id != 1){
				mShopIcon.setVisibility(View.VISIBLE);
				mShopLayout.setEnabled(true);
				mShopLayout.setClickable(true);
			}
			String name = mProductInfo.sellName;
			// A subheading goes on a second line after a connector string, e.g. "Name\r\n" +
			// connector + "Vol. 2".
			if ( mProductInfo.subheading != null
					&& mProductInfo.subheading.length() != 0
					&& !mProductInfo.subheading.equals("")) {
				name = name
						+ "\r\n"
						+ mContext
								.getResources()
								.getString(
										R.string.product_detail_title_connection)
						+ mProductInfo.subheading;
			}
			mNameTextView.setText(name);
			mOrignalPriceText.setText(mContext.getResources().getString(
					R.string.price_rmb)
					+ mProductInfo.listPrice + "  ");
			// Strike-through marks the list price as the old price beside the sale price.
			mOrignalPriceText.getPaint().setFlags(
					Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
			mSalePriceView.setText(mContext.getResources().getString(
					R.string.price_rmb)
					+ mProductInfo.salePrice
					+ "("
					+ mProductInfo.integerDiscount
					+ mContext.getResources()
							.getString(R.string.product_discount) + ")");
			// With zero stock the count row is hidden, though its text is still set.
			if (mProductInfo.avalibleQuantity == 0) {
				mCountLayout.setVisibility(View.GONE);
			}
			mAvalibleQuantityText.setText(String
					.valueOf(mProductInfo.avalibleQuantity));
			if (mProductInfo.promotionInfo != null
					&& !mProductInfo.promotionInfo.equals("")) {
				mPromotionLayout.setVisibility(View.VISIBLE);
				mPromotionView.setText(mProductInfo.promotionInfo);
			} else {
				mPromotionLayout.setVisibility(View.GONE);
			}
			// Pairs of supply type and sale status choose the cart button text; any other pair
			// hides the button and shows the unavailable text.
			if (mProductInfo.supplyType.id == 13101
					&& mProductInfo.saleStatus.id == 13002) {
				mNoProductText.setVisibility(View.GONE);
				mCartTextView.setText(mContext.getResources().getString(
						R.string.add_shoppingcart));
				mAddCartBtn.setVisibility(View.VISIBLE);
			} else if ((mProductInfo.supplyType.id == 13102 || mProductInfo.supplyType.id == 13103)
					&& mProductInfo.saleStatus.id == 13002) {
				mNoProductText.setVisibility(View.GONE);
				mCartTextView.setText(mContext.getResources().getString(
						R.string.product_book));
				mAddCartBtn.setVisibility(View.VISIBLE);
			} else {
				mAddCartBtn.setVisibility(View.GONE);
				mNoProductText.setVisibility(View.VISIBLE);
			}
			mCommentTagText.setText(mContext.getResources().getString(
					R.string.product_comment)
					+ "("
					+ mProductInfo.commentSum
					+ ")" + ": ");
			// Always adds five star icons; index i is filled when i is below avgRank, so a rank of
			// 3 gives three filled and two empty stars.
			for (int i = 0; i < 5; i++) {
				ImageView imageView = new ImageView(mContext);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						FeatureFunction.dip2px(mContext, 20),
						FeatureFunction.dip2px(mContext, 20));
				params.setMargins(0, 0, 5, 0);
				imageView.setLayoutParams(params);
				if (i < mProductInfo.avgRank) {
					imageView.setImageResource(R.drawable.goodicon);
				} else {
					imageView.setImageResource(R.drawable.unchoose_icon);
				}
				mRankLayout.addView(imageView);
			}
			if (mProductInfo.author != null && !mProductInfo.author.equals("")) {
				mAuthorText.setText(mProductInfo.author);
			} else {
				mAuthorLayout.setVisibility(View.GONE);
			}
			// The manufacturer row starts hidden and is shown only for these two sort ids.
			if(mProductInfo.sort.id == 11001 || mProductInfo.sort.id == 11002){
				mManufacturerLayout.setVisibility(View.VISIBLE);
			}
			mManufacturerView.setText(mProductInfo.manufacturer);
			if (mProductInfo.shop != null) {
				mShopTextView.setText(mProductInfo.shop.name);
			}
			// Adds one clickable row per category; ii keeps the loop index fixed for each row's
			// listener, which opens that category's list.
			for (int i = 0; mProductInfo.categoryAllName != null
					&& i < mProductInfo.categoryAllName.size(); i++) {
				View view = mInflater.inflate(R.layout.detail_category_item,
						null);
				final int ii = i;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								ProductListActivity.class);
						intent.putExtra("categoryid",
								mProductInfo.categoryAllName.get(ii).id);
						mContext.startActivity(intent);
					}
				});
				TextView categoryName = (TextView) view
						.findViewById(R.id.categoryName);
				categoryName.setText(mProductInfo.categoryAllName.get(i).name);
				mCategoryLayout.addView(view);
			}
			// Runs last so related products show only after the detail is filled.
			showReference();
		}
	}

	/**
	 * Shows a placeholder image when no type 10 images came back; otherwise adds the pager to the
	 * banner and fills it.
	 */
	private void showImage() {
		if (mImageList == null || mImageList.size() == 0) {
			mNoImageView.setVisibility(View.VISIBLE);
			return;
		}
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.product_detail_pager, null);
		mViewPager = (ViewPager) view.findViewById(R.id.imagepager);
		mLayoutCircle = (LinearLayout) view.findViewById(R.id.circlelayout);
		mImageLayout.addView(view);
		// Pages are added at index i in list order, so page positions match mImageList positions.
		for (int i = 0; i < mImageList.size(); i++) {
			mDetailList
					.add(i, createImagePage(mImageList.get(i).url, ProductDetailActivity.this));
		}
		mAdapter = new ViewPagerAdapter(mDetailList);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(0);
		// Indicators appear only when there are at least two pages; a single image shows none.
		if (mDetailList.size() > 1) {
			showCircle();
		}
	}

	/**
	 * Sends the add-to-cart request on a worker thread and reports through mHandler; without
	 * network it hides the dialog and shows the network toast.
	 */
	private void addShoppingCart() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						PriviLiaEntity.ShoppingCartState cartState = PriviLiaCommon
								.getPriviLiaInfo().addShoppingCart(mProductId, 0);
						if (cartState != null) {
							if (cartState.state.errorCode == 0) {
								if (cartState.shoppingcart != null) {
									// The stored cart count is capped at 99, e.g. a server count
									// of 150 is kept as 99.
									if (cartState.shoppingcart.count > 99) {
										PriviLiaCommon.mCartCount = 99;
									} else {
										PriviLiaCommon.mCartCount = cartState.shoppingcart.count;
									}
								}
								mHandler.sendEmptyMessage(ADD_CART_SUCCESS);
							} else {
								// A non-zero error code sends the server's detail with
								// ADD_CART_FAIL; a null response sends it with no detail, so the
								// default text appears.
								Message message = new Message();
								message.what = ADD_CART_FAIL;
								message.obj = cartState.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(ADD_CART_FAIL);
						}
					} catch (WeiboException e) {
						// 5502 means the user has to log in first
						if (e.getStatusCode() != PriviLiaInfo.ERROR_LOGIN) {
							Message message = new Message();
							message.what = 11820;
							message.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = SHOW_LOGIN;
							message.arg1 = ProductDetailActivity.ADD_CART_REQUEST_CODE;
							mHandler.sendMessage(message);

						}
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11113);
			mHandler.sendEmptyMessage(11116);
		}
	}

	/**
	 * Same flow as addShoppingCart, but for favorites, with the favorite request code passed on
	 * when login is needed.
	 */
	private void addFavorite() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						mState = PriviLiaCommon.getPriviLiaInfo().addFavorite(
								mProductId);
						if (mState != null) {
							if (mState.errorCode == 0) {
								mHandler.sendEmptyMessage(ADD_FAVORITE_SUCCESS);
							} else {
								Message message = new Message();
								message.what = ADD_FAVORITE_FAIL;
								message.obj = mState.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(ADD_FAVORITE_FAIL);
						}
					} catch (WeiboException e) {
						// 5502 means the user has to log in first
						if (e.getStatusCode() != PriviLiaInfo.ERROR_LOGIN) {
							Message message = new Message();
							message.what = 11820;
							message.obj = mContext.getResources().getString(
									e.getStatusCode());
							mHandler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = SHOW_LOGIN;
							message.arg1 = ProductDetailActivity.ADD_FAVORITE_REQUEST_CODE;
							mHandler.sendMessage(message);

						}
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11113);
			mHandler.sendEmptyMessage(11116);
		}
	}

	/**
	 * Last load step: fetches the product, keeps a non-null result in mProductInfo, and always
	 * hides the dialog before posting success or error.
	 */
	private void getProductDetail() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						mProduct = PriviLiaCommon.getPriviLiaInfo()
								.getProductById(mProductId);
						if (mProduct != null) {
							if (mProduct.state.errorCode == 0) {
								// A successful response without a product leaves mProductInfo
								// unchanged, so a history product still shows.
								if (mProduct.product != null) {
									mProductInfo = mProduct.product;
								}
								// Hide goes first so the dialog is gone before the detail views
								// are filled.
								mHandler.sendEmptyMessage(11113);
								mHandler.sendEmptyMessage(SHOW_PRODUCT_INFO);
							} else {
								mHandler.sendEmptyMessage(11113);
								Message message = new Message();
								message.what = 11118;
								message.obj = mProduct.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(11113);
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						mHandler.sendEmptyMessage(11113);
						Message message = new Message();
						message.what = 11820;
						message.obj = mContext.getResources().getString(
								e.getStatusCode());
						mHandler.sendMessage(message);
					}
				}
			}.start();
		} else {
			mHandler.sendEmptyMessage(11113);
			mHandler.sendEmptyMessage(11116);
		}
	}

	/**
	 * First load step: splits the returned images into pager images (type 10) and the large image
	 * URL (type 9), ignoring other types.
	 */
	private void getProductImage() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						mImage = PriviLiaCommon.getPriviLiaInfo()
								.getProductImage(mProductId);
						if (mImage != null) {
							if (mImage.state.errorCode == 0) {
								if (mImage.imageList != null) {
									for (int i = 0; i < mImage.imageList
											.size(); i++) {
										// If several type 9 images arrive, the last one wins for
										// mBigUrl.
										if (mImage.imageList.get(i).type == 10) {
											mImageList.add(mImage.imageList
													.get(i));
										}else if(mImage.imageList.get(i).type == 9){
											mBigUrl = mImage.imageList.get(i).url;
										}
									}
								}
								// Every branch, including errors and no network, posts SHOW_IMAGE
								// so the reference and detail steps still follow.
								mHandler.sendEmptyMessage(SHOW_IMAGE);
							} else {
								mHandler.sendEmptyMessage(SHOW_IMAGE);
								Message message = new Message();
								message.what = 11118;
								message.obj = mImage.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(SHOW_IMAGE);
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						mHandler.sendEmptyMessage(SHOW_IMAGE);
						Message message = new Message();
						message.what = 11820;
						message.obj = mContext.getResources().getString(
								e.getStatusCode());
						mHandler.sendMessage(message);
					}
				}
			}.start();
		} else {
			// No toast here; the network error appears later when getProductDetail finds no
			// network.
			mHandler.sendEmptyMessage(SHOW_IMAGE);
		}
	}

	/**
	 * Serializes the whole history list, Base64-encodes it and stores it as the only entry in the
	 * "historyshared" preferences.
	 */
	private void saveObjectToShared() {
		// Starting size of 30 * 100 = 3000 bytes is a hint; the stream grows if the list needs
		// more.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				mScanCount * 100);
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(mHistoryList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String history = new String(
				Base64.encodeBase64(baos.toByteArray()));
		SharedPreferences.Editor editor = mPreferences.edit();
		// Clearing first drops any other keys so the file holds just the history string.
		editor.clear();
		editor.commit();
		editor.putString("historylist", history);
		editor.commit();
	}

	@SuppressWarnings("unchecked")
	private void readObjectFromShared() {
		// Reverse of saveObjectToShared; a missing entry or any decode failure leaves mHistoryList
		// as the empty list it started as.
		String historyBase64 = mPreferences.getString("historylist", "");
		if (!historyBase64.equals("")) {
			byte[] base64Bytes = Base64.decodeBase64(historyBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(bais);
				mHistoryList = (List<PriviLiaEntity.Product>) ois.readObject();
				System.out.println("result = " + mHistoryList);
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves the product to the front, dropping an older entry with the same id, then trims the
	 * list to mScanCount and saves it.
	 */
	private void addScanHistory(long productID) {
		int i;
		for (i = 0; i < mHistoryList.size(); i++) {
			if (productID == mHistoryList.get(i).productId) {
				mHistoryList.remove(i);
				break;
			}
		}
		// Adds mProductInfo itself, so its id is expected to match productID, as it does when
		// called from updateProduct.
		mHistoryList.add(0, mProductInfo);
		// Removing at i and stepping back deletes everything past index 29; e.g. a 31-item list
		// loses only its last item.
		if (mHistoryList.size() > mScanCount) {
			for (i = mScanCount; i < mHistoryList.size(); i++) {
				mHistoryList.remove(i);
				i--;
			}
		}
		saveObjectToShared();
	}
	
	/**
	 * Second load step: appends the "also visited" products to mReferenceList, then always posts
	 * SHOW_REFERENCE_PRODUCT so the detail step runs.
	 */
	private void getReferenceProduct() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			new Thread() {
				public void run() {
					try {
						PriviLiaEntity.ReferenceProduct reference= PriviLiaCommon.getPriviLiaInfo()
								.getReferenceProduct(mProductId);
						if (reference != null) {
							if (reference.state.errorCode == 0) {
								if(reference.alsoVisitList != null){
									// Appended, not replaced, so showReference sees whatever has
									// accumulated in the list.
									mReferenceList.addAll(reference.alsoVisitList);
								}
								mHandler.sendEmptyMessage(SHOW_REFERENCE_PRODUCT);
							} else {
								mHandler.sendEmptyMessage(SHOW_REFERENCE_PRODUCT);
								Message message = new Message();
								message.what = 11118;
								message.obj = reference.state.errorDetail;
								mHandler.sendMessage(message);
							}
						} else {
							mHandler.sendEmptyMessage(SHOW_REFERENCE_PRODUCT);
							mHandler.sendEmptyMessage(11118);
						}
					} catch (WeiboException e) {
						mHandler.sendEmptyMessage(SHOW_REFERENCE_PRODUCT);
						Message message = new Message();
						message.what = 11820;
						message.obj = mContext.getResources().getString(
								e.getStatusCode());
						mHandler.sendMessage(message);
					}
				}
			}.start();
		} else {
			// Without network the chain still moves on to getProductDetail, which then reports the
			// network error.
			mHandler.sendEmptyMessage(SHOW_REFERENCE_PRODUCT);
		}
	}

	/**
	 * Opens a fresh detail screen for the tapped related product; a position outside the list is
	 * ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(position < mReferenceList.size()){
			Intent intent = new Intent(mContext, ProductDetailActivity.class);
			intent.putExtra("productid", mReferenceList.get(position).productId);
			mContext.startActivity(intent);
		}
	}

}
