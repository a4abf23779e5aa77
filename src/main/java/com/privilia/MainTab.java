/*
 * Home screen activity with a banner carousel, a product shelf, shortcut buttons and a search box.
 * On resume it shows a progress dialog and loads home products on a worker thread. Worker results
 * reach the UI through mHandler: SHOW_PRODUCT builds the product pager and then starts the banner
 * request, and 11113 closes the dialog and builds the banner pager. Banner and promotion items
 * open a different screen depending on their type string. Search keywords are kept newest-first,
 * at most ten, as a serialized, Base64-encoded list in SharedPreferences.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.ViewPagerAdapter;
import com.privilia.adapter.PriviLiaPagerAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

import sinaweibo.WeiboException;

/*
 * Description:此类为主页，即首页
 */
public class MainTab extends Activity implements OnClickListener
{

  /** 常量 **/
  public static final long BANNER_ID = 52;
  
  /**
   * Passed to getPromotion in getPromotionList; BANNER_ID above is likewise passed to getBanner in
   * getBannerList.
   */
  public static final long PROMOTION_ID = 999;
  
  /**
   * Values of a banner or promotion item's type field. The item click listener in addView and the
   * REQUEST_PROMOTION handler case compare against these to pick the screen to open; a type
   * matching none opens nothing.
   */
  public static final String PRODUCT_DETAIL = "product";
  public static final String CATEGORY = "category";
  public static final String SUBJECT = "subject";
  public static final String SEARCH = "search";
  public static final String WEB = "url";
  
  /**
   * Message codes for mHandler; worker threads post them so dialog and view changes run on the
   * thread that created the handler.
   */
  public static final int SHOW_PROGRESS_DIALOG = 63206;
  public static final int HIDE_PROGRESS_DIALOG = 63207;  
  public static final int REQUEST_PROMOTION = 63208;
  public static final int SHOW_PRODUCT = 63209;
  
  public static final int REQUEST_SCAN = 11521;

  /** 成员 **/
  /** 滚动图的下标 **/
  public int mPageIndxe = 0;
  /** 展示商品的下标 **/
  private int mProductPageIndex = 0;

  /** 图片缓存的list **/
  private List<PriviLiaEntity.BannnerItem> mBannerList = new ArrayList<PriviLiaEntity.BannnerItem>();

  /** 商品的list **/
  private List<PriviLiaEntity.Product> mProductList = new ArrayList<PriviLiaEntity.Product>();

  /**
   * Banner pager and its adapter; showImage builds a new pair each time the banner list is shown.
   */
  private PriviLiaPagerAdapter  mPagerAdapter;
  private ViewPager mViewPager;

  /**
   * Product shelf pager and its adapter, rebuilt by showProduct in the same way.
   */
  private PriviLiaPagerAdapter  mProductPagerAdapter;
  private ViewPager mProdcutPager;
  
  /**
   * Public static query parameters, replaced with a fresh instance just before a search-type item
   * opens SearchResultActivity; if the item's map is null the previous value is left in place.
   */
  public static PriviLiaParameters mBundle;
  
  /**
   * Page views handed to the two pager adapters; showImage and showProduct start new lists instead
   * of clearing lists an old adapter still holds.
   */
  LinkedList<View> mDetailList;
  LinkedList<View> mProductDetailList;

  /**
   * view pager circle
   */
  private LinearLayout mLayoutCircle;

  /** view panager circle **/
  private LinearLayout mProductLayoutCircle;

  /**
   * One loader shared by banner pages and product cells.
   */
  private ImageLoader mImageLoader = new ImageLoader();

  private Context mContext;

  /**
   * Filled in onCreate; only widthPixels is used, to scale the banner height.
   */
  private DisplayMetrics mMetrics;
  private Display mDisplay ;
  private int mWidth;

  /**
   * The "keywordshared" preferences file, holding the search history under the "keywordlist" key.
   */
  private SharedPreferences mPreferences;
  /** 原始图片宽度 **/
  private int mImageWidth = 570;
  /** 原始图片高度 **/
  private int mImageHeiht = 210;
  
  /** 修改后的图片高度 **/
  private int mHeight;

  /**
   * Set by createExitDialog and cleared when the OK button dismisses it.
   */
  private AlertDialog mExitDialog;

  /**
   * Latest banner response, written by the worker thread in getBannerList.
   */
  private PriviLiaEntity.Banner mBanner;
  
  /**
   * Promotion response and its first item; once mPromotionItem is set, the promotion button
   * navigates without another request.
   */
  private PriviLiaEntity.Banner mPromotion;
  
  private PriviLiaEntity.BannnerItem mPromotionItem;
  
  private InputMethodManager mInputMethod;
  
  /**
   * Search history, most recent first; addHistory keeps it to ten entries.
   */
  private List<String> mKeywordList = new ArrayList<String>();

  /**
   * Set true only when the matching response has errorCode 0; onResume reloads while either flag
   * is still false.
   */
  private boolean mIsBanner = false;
  private boolean mIsProduct = false;
  
  /** 顶部轮换图片 **/
  private RelativeLayout mBannerLayout;

  /** 界面上的产品展示 **/
  private LinearLayout mShelfLayout;
  
  /** 商品分类 **/
  private RelativeLayout mCategoryBtn;
  
  /**优惠活动**/
  private RelativeLayout mPromotionBtn;
  
  /**扫一扫**/
  private RelativeLayout mBarcodeBtn;
  
  /** 我的订单 **/
  private RelativeLayout mOrderBtn;
  
  /** 我的收藏**/
  private RelativeLayout mFavoriteBtn;

  /** 历史纪录 **/
  private RelativeLayout mHistoryBtn;

  /** 搜索按钮**/
  private Button mSearchBtn;

  /** 搜索关键字 **/
  private EditText mSearchContent;
  
  /** Progress dialog */
  private ProgressDialog mProgressDialog;
    

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The layout must be set before initComponent looks views up with findViewById.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_tab);
    mContext = this;

    // Screen width in pixels, fed to the height calculation below.
    mMetrics = new DisplayMetrics();
    mDisplay  = getWindowManager().getDefaultDisplay();
    mDisplay.getMetrics(mMetrics);
    mWidth = mMetrics.widthPixels;
    
    //按屏幕宽度等比例计算图片高度
    float con = (float)mWidth / mImageWidth;
    // Example: on a 1080-pixel-wide screen, con = 1080 / 570 ≈ 1.895, so mHeight = (int)(1.895 ×
    // 210) = 397 pixels, keeping the 570:210 ratio.
    mHeight = (int) (con * mImageHeiht);
    //手机型号和operator
    PriviLiaCommon.getPriviLiaInfo().getTellInfo(mContext, mDisplay);
    // Called after mHeight is known, since initComponent sizes the banner layout with it.
    initComponent();
  }

  // 初始化控件
  private void initComponent()
  {
    // Preferences are opened before readObjectFromShared, which reads the stored history from
    // them.
    mPreferences = getSharedPreferences("keywordshared", Context.MODE_PRIVATE);
    readObjectFromShared();
    
    mBannerLayout = (RelativeLayout)findViewById(R.id.bannerlayout);
    // The banner area fills the width and gets the scaled height from onCreate.
    mBannerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mHeight));
    mShelfLayout = (LinearLayout) findViewById(R.id.productlayout);
    
    // Both lists must exist before showImage and showProduct read their size.
    mDetailList = new LinkedList<View>();
    mProductDetailList = new LinkedList<View>();


    mCategoryBtn = (RelativeLayout)findViewById(R.id.category_btn);
    mCategoryBtn.setOnClickListener(this);
    
    mPromotionBtn = (RelativeLayout)findViewById(R.id.promotion_btn);
    mPromotionBtn.setOnClickListener(this);
    
    mBarcodeBtn = (RelativeLayout)findViewById(R.id.barcode_btn);
    mBarcodeBtn.setOnClickListener(this);
    
    mOrderBtn = (RelativeLayout)findViewById(R.id.myorder_btn);
    mOrderBtn.setOnClickListener(this);
    
    mFavoriteBtn = (RelativeLayout)findViewById(R.id.myfavorite_btn);
    mFavoriteBtn.setOnClickListener(this);
    
    mHistoryBtn = (RelativeLayout)findViewById(R.id.history_btn);
    mHistoryBtn.setOnClickListener(this);
    
    mSearchBtn = (Button) findViewById(R.id.searchbtn);
    mSearchBtn.setOnClickListener(this);

    mSearchContent = (EditText)findViewById(R.id.search_content);
    
    // Used by the search button to hide the soft keyboard before leaving the screen.
    mInputMethod = (InputMethodManager) mSearchContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  }
  
  @Override
  protected void onResume()
  {
    // Records the home tab as current in the shared common state.
    PriviLiaCommon.mCurrentTab = 0;
    // Both flags start false, so the first resume always loads. Later resumes skip the reload only
    // after both a product and a banner response succeeded. The product request leads into the
    // banner request through SHOW_PRODUCT, so one call loads both.
    if (!mIsProduct || !mIsBanner)
    {
      // The dialog stays up through both requests; only the banner result (11113) or an error path
      // hides it.
      mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
      getProductList();    
    }
    super.onResume();
  }

  /**
   * @Purpose:显示进度框
   */
  private void showProgressDialog()
  {
    // A dialog still showing (onResume during a load) is dismissed, not lost.
    hideProgressDialog();
    // A new dialog is created each time; the previous one was dismissed above.
    mProgressDialog = new ProgressDialog(mContext);
    String message = getResources().getString(R.string.loading);
    mProgressDialog.setMessage(message);
    // Not cancelable by back or by touching outside, so it stays until hideProgressDialog runs.
    mProgressDialog.setCancelable(false);
    mProgressDialog.setCanceledOnTouchOutside(false);
    mProgressDialog.show();
  }
  
  private void hideProgressDialog()
  {
    // The null check makes extra hide calls harmless, and nulling the field lets
    // showProgressDialog call this first without effect.
    if (mProgressDialog != null) 
    {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }
  
  @Override
  protected void onDestroy()
  {
    Log.d("MainTab", "onDestroy");
    super.onDestroy();
    // Ends the whole process, so static fields such as mBundle and PriviLiaCommon.mCurrentTab start
    // afresh on the next launch.
    System.exit(0);

  }

  /**
   * @Purpose: 展示滚动图片
   */
  private void showImage()
  {
    
    // With no banner items nothing is rebuilt, and any banner views from an earlier load stay on
    // screen.
    if (mBannerList == null || mBannerList.size() == 0)
      return;
    
    // The old banner pager view is removed before a new one is inflated and added.
    if (mBannerLayout.getChildCount() != 0)
    {
      mBannerLayout.removeAllViews();
    }
    
    if (mLayoutCircle != null)
      mLayoutCircle.removeAllViews();


    // Old views are dropped by starting a new list, and the index returns to 0 so the first circle
    // is highlighted again.
    if (mDetailList.size() != 0)
    {
      mDetailList = new LinkedList<View>();
      mPagerAdapter = null;
      mViewPager = null;
      mPageIndxe = 0;
    }
    
    // Inflated without a parent; it is attached to mBannerLayout once the listener is set.
    View view = LayoutInflater.from(mContext).inflate(R.layout.banner_pager,null);
    mViewPager = (ViewPager) view.findViewById(R.id.imagepager);
    mLayoutCircle = (LinearLayout) view.findViewById(R.id.circlelayout);//下面的圆圈
    mViewPager.setOnPageChangeListener(new OnPageChangeListener(){

      @Override
      public void onPageScrollStateChanged(int state){}

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

      @Override
      public void onPageSelected(int position)
      {
        // The index must be updated before showCircle, which uses it to choose the filled circle.
        mPageIndxe = position;
        showCircle(mDetailList.size());
      }
    });
    mBannerLayout.addView(view);

    // One pager page per banner item, in list order.
    for (int i = 0; i < mBannerList.size(); i++)
    {
      mDetailList.add(addView(mContext, mBannerList.get(i)));
    }  

    mPagerAdapter = new ViewPagerAdapter(mDetailList);
    mViewPager.setAdapter(mPagerAdapter);
    // Starts on the first page and draws one circle per page to match.
    mViewPager.setCurrentItem(0);
    showCircle(mDetailList.size());

  }

  private void showProduct()
  {
    // With no products nothing is rebuilt, and any previous shelf stays visible.
    if (mProductList == null || mProductList.size() == 0)
      return;
    
    if (mShelfLayout != null)
      mShelfLayout.removeAllViews();
    
    if (mProductLayoutCircle != null)
      mProductLayoutCircle.removeAllViews();

    // Same reset as in showImage: a new list, and the page index back to 0.
    if (mProductDetailList.size() != 0)
    {
      mProductDetailList = new LinkedList<View>();
      mProductPagerAdapter = null;
      mProdcutPager = null;
      mProductPageIndex = 0;
    }
    View view = LayoutInflater.from(mContext).inflate(R.layout.shelf_pager, null);
    mProdcutPager = (ViewPager) view.findViewById(R.id.product_pager);
    mProdcutPager.setOnPageChangeListener(new OnPageChangeListener(){

      @Override
      public void onPageScrollStateChanged(int state){}

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

      @Override
      public void onPageSelected(int position)
      {
        mProductPageIndex = position;
        showProductCircle(mProductDetailList.size());
      }
    });

    mProductLayoutCircle = (LinearLayout) view.findViewById(R.id.productcirclelayout);
    mShelfLayout.addView(view);

    // Pages hold three products each, so this is a rounded-up division: 7 products give 7 / 3 + 1
    // = 3 pages, and 6 give exactly 2.
    int page;
    if (mProductList.size() % 3 == 0)
      page = mProductList.size() / 3;
    else
      page = (mProductList.size() / 3) + 1;

    for (int i = 0; i < page; i++)
    {
      // Page i shows products 3i to 3i+2, chosen inside addProductView.
      mProductDetailList.add(addProductView(mContext, i));
    }

    mProductPagerAdapter = new ViewPagerAdapter(mProductDetailList);
    mProdcutPager.setAdapter(mProductPagerAdapter);
    mProdcutPager.setCurrentItem(0);
    // page equals mProductDetailList.size() here, so there is one circle per page.
    showProductCircle(page);

  }

  @Override
  protected void onPause()
  {
    // Raises the other tabs' static refresh flags each time this screen is paused.
    MoreTab.mIsRefresh = true;
    CategoryTab.isRefresh = true;
    SearchTab.mIsRefresh = true;
    ShoppingCartTab.mIsRefresh = true;
    super.onPause(); 
  }

  /**
   * @Purpose:添加view
   * @param context
   * @return View
   */
  private View addView(Context context, final PriviLiaEntity.BannnerItem item)
  {
    // Each banner page is inflated from main_item; FIT_XY stretches the image to fill the page.
    View view = LayoutInflater.from(context).inflate(R.layout.main_item, null);
    final ImageView imageView = (ImageView) view.findViewById(R.id.image);
    imageView.setScaleType(ScaleType.FIT_XY);
    final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
    if (item != null)
    { 
      // The progress bar is passed along with the image view for this item's imageUrl.
      mImageLoader.getBitmap(mContext, imageView, progressBar, item.imageUrl, 0, false, false, false);
      final String type = item.type;
      OnClickListener imageViewclick = new OnClickListener(){

        
        @Override
        public void onClick(View v)
        {
          // Only the five type constants lead anywhere; any other type makes the click do nothing.
          if (type.equals(PRODUCT_DETAIL))
          {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            intent.putExtra("productid", item.parameters.id);
            mContext.startActivity(intent);
          }
          else if (type.equals(CATEGORY))
          {
            Intent intent = new Intent(mContext, ProductListActivity.class);
            // The sort extra is added only when non-zero; otherwise the intent has no sort entry.
            if (item.parameters.sort != 0)
              intent.putExtra("sort", item.parameters.sort);
            intent.putExtra("categoryid", item.parameters.id);
            intent.putExtra("isMain", true);
            mContext.startActivity(intent);
          }
          else if (type.equals(SUBJECT))
          {
            Intent intent = new Intent(mContext, SubjectActivity.class);
            intent.putExtra("subjectId", item.parameters.id);
            mContext.startActivity(intent);
          }
          else if (type.equals(SEARCH))
          {
            Intent intent = new Intent(mContext, SearchResultActivity.class);
            // Every map entry is copied into the static mBundle, with keys and values cast to
            // String.
            if (item.map != null)
            {
              mBundle = new PriviLiaParameters();
              
              Iterator iter = item.map.entrySet().iterator();
              while (iter.hasNext()) 
              {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                mBundle.add((String)key, (String)val);
              }
              
              
            }
            
            // A search-type item passes only isMain; the query travels through mBundle, not
            // through the intent.
            intent.putExtra("isMain", true);
            mContext.startActivity(intent);
            
          }
          else if (type.equals(WEB))
          {
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", item.parameters.url);
            mContext.startActivity(intent);
          }          
          
        }          
      };
      imageView.setOnClickListener(imageViewclick);
  
    }
    else
    {
      // A null item gets a page with no image request and no click handler, and its spinner is
      // hidden.
      progressBar.setVisibility(View.GONE);
    }
    return view;
  }

  /**
   * @Purpose：界面图片下面的轮换圆圈
   * @param count
   * @return void
   */
  private void showCircle(int count)
  {
    // Old circles are removed first, because onPageSelected calls this again on every page change.
    mLayoutCircle.removeAllViews();

    for (int i = 0; i < count; i++)
    {
      ImageView img = new ImageView(this);
      // count is the number of circles, one per page; the circle at the current page is drawn
      // filled.
      if (mPageIndxe == i)
        img.setImageResource(R.drawable.main_circle_d);
      else
        img.setImageResource(R.drawable.main_circle_n);

      // The 10-pixel right padding spaces the circles apart.
      img.setPadding(0, 0, 10, 0);
      mLayoutCircle.addView(img);

    }
  }

  /**
   * @Purpose:添加产品展示的view
   * @param context
   * @return View
   */
  private View addProductView(Context context, final int page)
  {
    // All three cells start hidden and only cells that have a product are shown. Example: with 7
    // products, page 2 shows only the first cell (product 6).
    View view = LayoutInflater.from(context).inflate(R.layout.mian_product_item, null);
    RelativeLayout oneLayout = (RelativeLayout) view.findViewById(R.id.onelayout);
    oneLayout.setVisibility(View.GONE);
    RelativeLayout twoLayout = (RelativeLayout) view.findViewById(R.id.twolayout);
    twoLayout.setVisibility(View.GONE);
    RelativeLayout threeLayout = (RelativeLayout) view.findViewById(R.id.threelayout);
    threeLayout.setVisibility(View.GONE);

    ImageView oneCover = (ImageView) view.findViewById(R.id.one_product_image);
    ImageView twoCover = (ImageView) view.findViewById(R.id.two_product_image);
    ImageView threeCover = (ImageView) view.findViewById(R.id.three_product_image);

    TextView oneName = (TextView) view.findViewById(R.id.one_name);
    TextView twoName = (TextView) view.findViewById(R.id.two_name);
    TextView threeName = (TextView) view.findViewById(R.id.three_name);

    TextView onePrice = (TextView) view.findViewById(R.id.one_price);
    TextView twoPrice = (TextView) view.findViewById(R.id.two_price);
    TextView threePrice = (TextView) view.findViewById(R.id.three_price);

    // A page of -1 leaves every cell hidden; showProduct passes only 0 to page-1.
    if (page == -1)
      ;
    else
    {
      // Cell k on a page shows product page*3+k; each click listener reads mProductList by that
      // index when it is clicked.
      if ((page * 3) < mProductList.size())
      {
        oneLayout.setVisibility(View.VISIBLE);
        oneLayout.setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View v)
          {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            intent.putExtra("productid", mProductList.get(page * 3).productId);
            mContext.startActivity(intent);

          }

        });
        mImageLoader.getBitmap(mContext, oneCover, null, mProductList.get(page * 3).imageUrl, 0, false, false, false);

        oneName.setText(mProductList.get(page * 3).sellName);

        // The price text is the price_rmb string followed by salePrice.
        onePrice.setText(mContext.getResources().getString(R.string.price_rmb) + mProductList.get(page * 3).salePrice);

      }

      if ((page * 3 + 1) < mProductList.size())
      {
        twoLayout.setVisibility(View.VISIBLE);
        twoLayout.setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View v)
          {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            intent.putExtra("productid", mProductList.get(page * 3 + 1).productId);
            mContext.startActivity(intent);

          }

        });
        mImageLoader.getBitmap(mContext, twoCover, null, mProductList.get(page * 3 + 1).imageUrl, 0, false, false, false);

        twoName.setText(mProductList.get(page * 3 + 1).sellName);

        twoPrice.setText(mContext.getResources().getString(R.string.price_rmb) + mProductList.get(page * 3 + 1).salePrice);

      }

      if ((page * 3 + 2) < mProductList.size())
      {
        threeLayout.setVisibility(View.VISIBLE);
        threeLayout.setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View v)
          {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            intent.putExtra("productid", mProductList.get(page * 3 + 2).productId);
            mContext.startActivity(intent);

          }

        });
        mImageLoader.getBitmap(mContext, threeCover, null, mProductList.get(page * 3 + 2).imageUrl, 0, false, false, false);

        threeName.setText(mProductList.get(page * 3 + 2).sellName);

        threePrice.setText(mContext.getResources().getString(R.string.price_rmb) + mProductList.get(page * 3 + 2).salePrice);

      }
    }
    return view;
  }

  private void showProductCircle(int count)
  {
    // Rebuilt on each product page change, the same way showCircle does for the banner.
    mProductLayoutCircle.removeAllViews();

    for (int i = 0; i < count; i++)
    {
      ImageView img = new ImageView(this);
      if (mProductPageIndex == i)
        img.setImageResource(R.drawable.main_circle_d);
      else
        img.setImageResource(R.drawable.main_circle_n);

      img.setPadding(0, 0, 10, 0);
      mProductLayoutCircle.addView(img);

    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean result = true;
    // Only the release of the back key is taken here; it opens the exit dialog and returns true.
    // Every other event, including the back key press, goes to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      createExitDialog(this);
    }
    else
    {
      result = super.dispatchKeyEvent(event);
    }

    return result;
  }

  void createExitDialog(final Context context)
  {
    // The inflater comes from the given context, which the OK button later casts to Activity to
    // finish it.
    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View exitview = factory.inflate(R.layout.exitdailog, null);

    Button btnOK = (Button) exitview.findViewById(R.id.btnExitOK);
    btnOK.setOnClickListener(new android.view.View.OnClickListener(){

      @Override
      public void onClick(View v)
      {
        // Dismissing and nulling the dialog before finish() leaves no dialog open. Finishing leads
        // to onDestroy, which ends the process.
        if (mExitDialog != null)
        {
          mExitDialog.dismiss();
          mExitDialog = null;
        }

        ((Activity) context).finish();
      }
    });

    Button btnCancel = (Button) exitview.findViewById(R.id.btnExitCancel);
    btnCancel.setOnClickListener(new android.view.View.OnClickListener(){

      @Override
      public void onClick(View v)
      {
        // Cancel closes the dialog but keeps the field; the next back key creates a new dialog and
        // overwrites it.
        if (mExitDialog != null)
          mExitDialog.cancel();

      }
    });

    AlertDialog.Builder buildlog = new AlertDialog.Builder(context);
    // show() runs before setContentView, so the custom layout replaces the content of the dialog's
    // window once it exists.
    mExitDialog = buildlog.create();
    mExitDialog.show();
    mExitDialog.setContentView(exitview);
    // The dialog content is fixed at 260 × 130 dp, converted to pixels for this context.
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FeatureFunction.dip2px(context, 260), FeatureFunction.dip2px(context, 130));
    exitview.setLayoutParams(layout);
  }

  /**
   * Created as a field while the activity is built, so its messages are handled on the thread that
   * built the activity. Worker threads post to it to change views.
   */
  private Handler mHandler = new Handler(){

    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      switch (msg.what)
      {
        case SHOW_PROGRESS_DIALOG:        	
          showProgressDialog();
          break;
        case HIDE_PROGRESS_DIALOG:
           hideProgressDialog();
          break;
        case SHOW_PRODUCT:
        {
          // The shelf is drawn first and the banner request starts only after it, so the two
          // requests run one after the other.
          showProduct();
          getBannerList();
        }
        break;
        case REQUEST_PROMOTION:
        {
          // This case is posted only once mPromotionItem is set, either by the promotion button's
          // check or just after getPromotionList assigns it.
          String type = mPromotionItem.type;
          if (type.equals(PRODUCT_DETAIL))
          {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            intent.putExtra("productid", mPromotionItem.parameters.id);
            mContext.startActivity(intent);
          }
          else if (type.equals(CATEGORY))
          {
            Intent intent = new Intent(mContext, ProductListActivity.class);
            if (mPromotionItem.parameters.sort != 0)
              intent.putExtra("sort", mPromotionItem.parameters.sort);
            intent.putExtra("categoryid", mPromotionItem.parameters.id);
            intent.putExtra("isMain", true);
            mContext.startActivity(intent);
          }
          else if (type.equals(SUBJECT))
          {
            Intent intent = new Intent(mContext, SubjectActivity.class);
            intent.putExtra("subjectId", mPromotionItem.parameters.id);
            mContext.startActivity(intent);
          }
          else if (type.equals(SEARCH))
          {
            Intent intent = new Intent(mContext, SearchResultActivity.class);
            if (mPromotionItem.map != null)
            {
              mBundle = new PriviLiaParameters();
              Iterator iter = mPromotionItem.map.entrySet().iterator();
              while (iter.hasNext()) 
              {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                mBundle.add((String)key, (String)val);
              }
            }
            intent.putExtra("isMain", true);
            mContext.startActivity(intent);
            
          }
          else if (type.equals(WEB))
          {
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", mPromotionItem.parameters.url);
            mContext.startActivity(intent);
          }   
        }
        break;
        // Sent by every outcome that getBannerList handles, so the loading dialog closes even when
        // the banner request fails.
        case 11113:
          hideProgressDialog();
          showImage();
          break;
        // Shows the dialog and starts a new banner request.
        case 11112:
          showProgressDialog();
          getBannerList();
          break;
        // Shown when verifyNetwork fails in getBannerList or getPromotionList.
        case 11116:
          Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
          break;
        case 11118:
          // The server's error detail when it has text, otherwise the generic load_error string.
          String error_Detail = (String) msg.obj;
          if (error_Detail != null && !error_Detail.equals(""))
            Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
          else
            Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
          break;
        case 11820:
          // Worker threads put a resolved resource string here; an empty or missing one falls back
          // to the timeout text.
          String error = (String) msg.obj;
          if (error == null || error.equals(""))
          {
            error = mContext.getResources().getString(R.string.timeout);
          }
          Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
          break;

        default:
          break;
      }

    }

  };

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.searchbtn:
      // Typed text takes priority; when it is blank after trimming, the field's hint is searched
      // instead.
      String keyword = mSearchContent.getText().toString().trim();
      String hint  = mSearchContent.getHint().toString().trim();
      
      if (!keyword.equals(""))
      {
        // The keyboard is hidden before the next screen opens, so it does not stay over it.
        if (mInputMethod.isActive()) 
           mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);

        // The keyword goes into history and the field is cleared before the search screen starts.
        addHistory(keyword);
        mSearchContent.setText("");
        Intent intent = new Intent(mContext, SearchResultActivity.class);
        intent.putExtra("keyword", keyword);
        mContext.startActivity(intent);
      }
      else if(!hint.equals(""))
      {
        if (mInputMethod.isActive()) 
          mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
        
        addHistory(hint);
        mSearchContent.setText("");
        Intent intent = new Intent(mContext, SearchResultActivity.class);
        intent.putExtra("keyword", hint);
        mContext.startActivity(intent);
      }
      else
      {
        // Reached only when both the text and the hint are blank after trimming.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.search_keyword_null), Toast.LENGTH_SHORT).show();
      }
      break;
      //商品分类
      case R.id.category_btn:
        // The category button goes through StartActivity with the action "category_tab" instead of
        // opening a category screen directly.
        Intent categoryintent = new Intent(mContext, StartActivity.class);
        categoryintent.setAction("category_tab");
        startActivity(categoryintent);
        break;

      case R.id.promotion_btn:  
        // A promotion item already fetched is reused; otherwise a request runs behind the progress
        // dialog.
        if (mPromotionItem != null)
        {
          mHandler.sendEmptyMessage(REQUEST_PROMOTION);
        }
        else
        {
          mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
          getPromotionList();
        }      
        break;
        
      case R.id.barcode_btn:
        Intent scanintent = new Intent(mContext, CaptureActivity.class);
        startActivity(scanintent);
        break;  
      
      case R.id.myorder_btn:
        Intent orderintent = new Intent(mContext, MyOrderActivity.class);
        startActivity(orderintent);
        break;
        
      case R.id.myfavorite_btn:
        Intent favoriteintent = new Intent(mContext, MyFavoriteActivity.class);
        startActivity(favoriteintent);
        break;
        
      case R.id.history_btn:
        Intent historyintent = new Intent(mContext, ScanHistoryActivity.class);
        startActivity(historyintent);
        break;
        
      default:
        break;
    }

  }
  private void readObjectFromShared()
  {
    // The empty default means nothing is stored, and mKeywordList is left unchanged.
    String result  = mPreferences.getString("keywordlist", "");
    
    if (!result.equals(""))
    {
      // The stored text is Base64-decoded and then read back with Java object deserialization. If
      // any step throws, the exception is printed and the previous list is kept.
      byte[] mBase64 = Base64.decodeBase64(result.getBytes());
      
      ByteArrayInputStream bais = new ByteArrayInputStream(mBase64); 
      ObjectInputStream ois;
      try {
        ois = new ObjectInputStream(bais);

        mKeywordList = (List<String>) ois.readObject();
      
        System.out.println("result = " + mKeywordList);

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
   * @Purpose: 保存搜索关键字到sharepreference
   * @return void
   */
  private void saveObjectToShared()
  {
    // 3000 is only the starting capacity; the stream grows if the serialized list is larger.
    ByteArrayOutputStream baos= new ByteArrayOutputStream(3000);
    ObjectOutputStream oos;
    try
    {
      oos = new ObjectOutputStream( baos );
      oos.writeObject(mKeywordList);
    }
    catch (IOException e)
    {
      e.printStackTrace();        
    }

    // The serialized bytes are Base64-encoded so they can be stored as a preferences string.
    String keyword = new String(Base64.encodeBase64(baos.toByteArray()));
          
    SharedPreferences.Editor editor = mPreferences.edit();
    // Clearing and committing first removes every key in this preferences file, so only
    // "keywordlist" remains after the second commit.
    editor.clear();
    editor.commit();
   
    editor.putString("keywordlist", keyword);
    editor.commit();
  }
  
  /**
   * 
   * Purpose: 加历史记录到list中
   * @param keyword
   */
  private void addHistory(String keyword)
  {
    // 搜索页可能已改过历史，先读回存着的列表
    readObjectFromShared();
    // A keyword already in the list is removed so it moves to the front instead of appearing
    // twice; the loop stops at the first match.
    for(int i = 0; i < mKeywordList.size(); i++)
    {
      if(keyword.equals(mKeywordList.get(i)))
      {
        mKeywordList.remove(i);
        break;
      }
    }
    
    // The newest keyword always goes to index 0.
    mKeywordList.add(0, keyword);
    // Example: adding to a full list gives 11 entries; the loop below removes index 10, leaving
    // 10. The index stays at 10 because each removal shifts later entries down.
    if(mKeywordList.size() > 10)
    {
      // 只保留前10条，下标10之后的依次删除
      for(int i = 10; i<mKeywordList.size(); )
      {
        mKeywordList.remove(i);
      }
    }   
    // The trimmed list is written back at once, so the search screen reads the same history.
    saveObjectToShared();
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // No request code is handled here; results go straight to the default handling.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  
  /**
   * 获取 banner 列表
   */
  private void getBannerList()
  {
    // Without network, 11113 still closes the dialog and 11116 shows the network error toast.
    if(PriviLiaCommon.verifyNetwork(mContext))
    {    
      new Thread()
      {          
        @Override
        public void run()
        {
          try
          {
     
            // Runs on the worker thread; mBanner is written here and read only inside this thread.
            mBanner = PriviLiaCommon.getPriviLiaInfo().getBanner(BANNER_ID);
      
            if (mBanner != null)
            {
              if (mBanner.state.errorCode == 0)
              {
                // The flag is set on any errorCode 0 response, even one whose fragment list is
                // null.
                mIsBanner = true;
                if(mBanner.apiFragmentList != null)
                {
                  // The old banner items are replaced only when the response has a list; a null
                  // list keeps the previous items.
                  if(mBannerList != null && mBannerList.size() != 0)
                  {
                    mBannerList.clear();            
                  }
                  mBannerList.addAll(mBanner.apiFragmentList);
                }
                // Each outcome below also sends 11113, so the dialog closes and the banner view is
                // rebuilt from whatever mBannerList holds.
                mHandler.sendEmptyMessage(11113);
              }
              else
              {
                mHandler.sendEmptyMessage(11113);
                
                Message message = new Message();
                message.what = 11118;
                message.obj = mBanner.state.errorDetail;
                mHandler.sendMessage(message);
              }
            }
            else
            {
              mHandler.sendEmptyMessage(11113);
            }
         
          }
          catch (WeiboException e)
          {
            mHandler.sendEmptyMessage(11113);
            
            Message msg = new Message();
            msg.what = 11820;
            // The exception's status code is used as a string resource id, and its text goes to
            // the 11820 toast.
            msg.obj = mContext.getResources().getString(e.getStatusCode());
            mHandler.sendMessage(msg);
          }
        }       
      }.start();
    }
    else
    {
      mHandler.sendEmptyMessage(11113);
   
      mHandler.sendEmptyMessage(11116);
    }   
  }
  
  /**
   * 获取 优惠活动 列表
   */
  private void getPromotionList()
  {
    // Same network check as getBannerList, but the failure path only hides the dialog and shows
    // the network toast.
    if(PriviLiaCommon.verifyNetwork(mContext))
    {    
      new Thread()
      {          
        @Override
        public void run()
        {
          try
          {
            //优惠活动
            mPromotion = PriviLiaCommon.getPriviLiaInfo().getPromotion(PROMOTION_ID);
      
            if (mPromotion != null)
            {
              if (mPromotion.state.errorCode == 0)
              {
                if(mPromotion.apiFragmentList != null)
                {
                  // Only the first fragment is kept as the promotion target.
                  mPromotionItem = mPromotion.apiFragmentList.get(0);
                  // The dialog is hidden before navigation is requested; both messages are handled
                  // in the order they were sent.
                  mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                  mHandler.sendEmptyMessage(REQUEST_PROMOTION);
                }
                else
                  mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
              }
              else
              {
                mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                
                Message message = new Message();
                message.what = 11118;
                message.obj = mPromotion.state.errorDetail;
                mHandler.sendMessage(message);
              }
            }
            else
            {
              mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            }
         
          }
          catch (WeiboException e)
          {
            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            
            Message msg = new Message();
            msg.what = 11820;
            msg.obj = mContext.getResources().getString(e.getStatusCode());
            mHandler.sendMessage(msg);
          }
        }       
      }.start();
    }
    else
    {
      mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);    
      mHandler.sendEmptyMessage(11116);
    }   
  }  
  
  /**
   * 获取首页商品列表
   */
  private void getProductList()
  {
    // The first step of the onResume load; every outcome handled here, including no network, sends
    // SHOW_PRODUCT so the banner request still follows.
    if(PriviLiaCommon.verifyNetwork(mContext))
    {    
      new Thread()
      {          
        @Override
        public void run()
        {
          try
          {
            PriviLiaEntity.HomeProduct product = PriviLiaCommon.getPriviLiaInfo().getHomeProducts();
            if (product != null)
            {
              if (product.state.errorCode == 0)
              {
                // Set on any errorCode 0 response; as with banners, a null productList keeps the
                // previous products.
                mIsProduct = true;
                if(product.productList != null)
                {
                  if(mProductList != null && mProductList.size() != 0)
                  {
                    mProductList.clear();            
                  }
                  mProductList.addAll(product.productList);
                }
                mHandler.sendEmptyMessage(SHOW_PRODUCT);
              }
              else
              {
                // A server error still sends SHOW_PRODUCT so the banner request runs, and then
                // 11118 shows the error detail.
                mHandler.sendEmptyMessage(SHOW_PRODUCT);
                
                Message message = new Message();
                message.what = 11118;
                message.obj = product.state.errorDetail;
                mHandler.sendMessage(message);
              }
            }
            else
            {
              mHandler.sendEmptyMessage(SHOW_PRODUCT);
            }
         
          }
          catch (WeiboException e)
          {
            mHandler.sendEmptyMessage(SHOW_PRODUCT);
            Message msg = new Message();
            msg.what = 11820;
            msg.obj = mContext.getResources().getString(e.getStatusCode());
            mHandler.sendMessage(msg);
          }
        }       
      }.start();
    }
    else
    {
      // No toast here; the banner request that SHOW_PRODUCT starts makes the same network check
      // and reports the failure.
      mHandler.sendEmptyMessage(SHOW_PRODUCT);
    }   
  }
}
