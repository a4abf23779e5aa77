/*
 * Shows two paged lists on one pull-to-refresh list, and a radio group switches between them:
 * purchased products that still lack a comment (from getUserComment) and the user's own comments
 * (from getMyComment). Each load runs on a background thread that fetches 20 entries per page and
 * reports back through mHandler with integer message codes. The handler then toggles the progress
 * dialog, rebuilds or notifies the adapters, manages the load-more footer and shows toasts.
 * mCurrentPage decides which list, adapter and pagination every shared method acts on. A login
 * failure records which kind of load failed in mErrorCode and opens LoginActivity, and
 * onActivityResult replays that load after a successful login.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.CommodityCommentAdapter;
import com.privilia.adapter.MyCommentAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;
import com.privilia.widget.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * Each implemented listener routes into the same pipeline. Item clicks open a product or trigger
 * the footer load, the back button finishes, radio changes switch pages, and list state changes
 * start a refresh.
 */
public class MyCommentActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, MyPullToRefreshListView.OnChangeStateListener {

    /**
     * Pull-to-refresh wrapper. Its inner list is taken once into mListView, and it is told through
     * onRefreshComplete when a refresh cycle ends.
     */
    private MyPullToRefreshListView mContainer;
    private ListView mListView;
    private TextView mRefreshViewLastUpdated;
    /**
     * mFootView is the load-more footer inflated by updateListView. Handler case 11115 resets its
     * text and spinner, and removes it once the last page is loaded.
     */
    private LinearLayout mBackBtn, mFootView;
    private RadioGroup mCommentRadioGroup;
    private TextView mTitleTextView;
    private Context mContext;
    /**
     * The adapter the list currently shows, either mCommentAdapter or mAdapter. Worker threads
     * also assign it on the cached-adapter path before posting MSG_ADAPTER_CHANGED.
     */
    private BaseAdapter mCurrentAdapter;
    private CommodityCommentAdapter mCommentAdapter;
    private MyCommentAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Last response of each kind. Its pagination drives the next-page number and the footer
     * decisions, and every fetch overwrites it, including a refresh that goes back to page 1.
     */
    private PriviLiaEntity.UserComment mProductComment, mMyComment;
    /**
     * Backing lists handed to the adapters. Their contents are only changed inside runOnUiThread
     * blocks, so the list view never sees them change off the main thread.
     */
    private List<PriviLiaEntity.CustomerBought> mProductCommentList = new ArrayList<PriviLiaEntity.CustomerBought>();
    private List<PriviLiaEntity.UserCommentItem> mMyCommentList = new ArrayList<PriviLiaEntity.UserCommentItem>();
    private static final int MSG_ADAPTER_CHANGED = 11171;
    // 加载下一页
    private final static int LOAD_NEXT_PAGE = 503;
    // 刷新
    private final static int REFRESH = 502;
    // 首次进入
    private final static int LOAD_FRIST_ENTER = 501;
    public static final int PAGE_PRODUCT = 0;
    public static final int PAGE_MY = 1;
    public static final int PAGE_NONE = -1;
    // 当前页
    private int mCurrentPage = 0;
    // 是否正在刷新
    private boolean mIsRefreshing = false;
    public final static int NO_DATA = 11261;
    /**
     * Records which load hit the login error: 0 for first entry, 1 for refresh, 2 for next page.
     * onActivityResult switches on it after login returns.
     */
    private int mErrorCode = 0;
    /**
     * Static, so it outlives this instance. When true, onResume triggers a pull refresh, and
     * switching to the own-comments page clears it and refreshes instead of doing a first-entry
     * load.
     */
    public static boolean mIsRefresh = false;
    /**
     * Footer clicked for the last next-page load, kept so the same footer can be reused in a
     * replayed 11114 message after login.
     */
    private View mClickedFootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.commodity_comment);
        mContext = this;
        initComponent();
        // mCurrentPage starts at PAGE_PRODUCT, so the first load always fetches the product list.
        loadData(LOAD_FRIST_ENTER);
    }

    /**
     * 初始化组件
     */
    private void initComponent() {
        mContainer = (MyPullToRefreshListView) findViewById(R.id.container);
        mRefreshViewLastUpdated = (TextView) findViewById(R.id.pull_to_refresh_time);
        mContainer.setOnChangeStateListener(this);
        // The list lives inside the container, so the divider, selector and item-click listener
        // are set on the inner list, not the wrapper.
        mListView = mContainer.getList();
        // A cache color hint of 0 keeps the list background transparent while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.app_list_corner_shape);
        mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mCommentRadioGroup = (RadioGroup) findViewById(R.id.comment_group);
        mCommentRadioGroup.setOnCheckedChangeListener(this);
        mTitleTextView = (TextView) findViewById(R.id.comment_title);

    }

    @Override
    protected void onResume() {
        // mIsRefresh is not cleared here, so the refresh repeats on every resume until
        // onCheckedChanged clears it.
        if (mIsRefresh) {
            mContainer.clickrefresh();
        }
        super.onResume();
    }


    /**
     * 清除缓存
     */
    private void clearCache() {
        // Frees the bitmaps of the adapter for the current page only; the other page's image
        // buffer is left alone.
        switch (mCurrentPage) {
        case PAGE_PRODUCT:
            if (mCommentAdapter != null) {
                HashMap<String, Bitmap> imageBuffer = mCommentAdapter.getImageBuffer();
                ImageView imageView;
                // 将所有的picture设置为null
                for (int i = 0; i < mProductCommentList.size(); i++) {
                    // Tags are the Integer positions 0..size-1, and findViewWithTag only finds
                    // views that are currently attached. Their bitmaps are cleared before
                    // freeBitmap recycles them, so no visible view draws a recycled bitmap.
                    imageView = (ImageView) mListView.findViewWithTag(i);
                    if (imageView != null) {
                        imageView.setImageBitmap(null);
                    }
                }
                freeBitmap(imageBuffer);
            }
            break;
        case PAGE_MY:
            if (mAdapter != null) {
                HashMap<String, Bitmap> imageBuffer = mAdapter.getImageBuffer();
                ImageView header;
                // 将所有的picture设置为null
                for (int i = 0; i < mMyCommentList.size(); i++) {
                    header = (ImageView) mListView.findViewWithTag(i);
                    if (header != null) {
                        header.setImageBitmap(null);
                    }
                }
                freeBitmap(imageBuffer);
            }
        default:
            break;
        }
    }

    /**
     * 释放 bitmap
     *
     * @param hashMap 缓存的hash表
     */
    private void freeBitmap(HashMap<String, Bitmap> hashMap) {
        // The buffer must be non-null. When it is empty, nothing is recycled and no garbage
        // collection is requested.
        if (!hashMap.isEmpty()) {
            Bitmap bitmap;
            for (Iterator<Bitmap> itor = hashMap.values().iterator(); itor.hasNext();) {
                bitmap = itor.next();
                // Skips null entries and bitmaps already recycled elsewhere, since recycling twice
                // is pointless.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            // Clearing the map stops the adapter from handing a recycled bitmap back out of its
            // cache.
            hashMap.clear();
            System.gc();
        }
    }

    /***
     * 装载数据
     *
     * @param loadType 装载类型，载入下一页：LOAD_NEXT_PAGE = 503,
     *                 刷新：REFRESH = 502
     */

    private void loadData(int loadType) {
        // Sends the load type to the fetch method of whichever page is active. A value outside the
        // two page constants loads nothing.
        switch (mCurrentPage) {
        case PAGE_PRODUCT:
            getProductComment(loadType);
            break;
        case PAGE_MY:
            getMyComment(loadType);

        default:
            break;
        }
    }

    /**
     * adapter 改变
     */
    private void adapterChanged() {
        // Only notifies the existing adapter and does not rebuild it. Case 11115 uses this after a
        // next page is appended to the same backing list.
        switch (mCurrentPage) {
        case PAGE_PRODUCT:
            if (mCommentAdapter != null) {
                mCommentAdapter.notifyDataSetChanged();
            }
            break;
        case PAGE_MY:
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        default:
            break;
        }
    }

    /**
     * 更新列表
     */
    private void updateListView() {
        // Notifies the old adapter, then wraps the same backing list in a fresh adapter and sets
        // it on the list. The fresh adapter starts with its own image buffer.
        if (mCurrentPage == PAGE_PRODUCT){
            if (mCommentAdapter != null) {
                mCommentAdapter.notifyDataSetChanged();
            }
            mCommentAdapter = new CommodityCommentAdapter(mContext, mProductCommentList);
            mCurrentAdapter = mCommentAdapter;
            // Adds a footer only if none is attached and more pages remain. For example,
            // currentPage 1 with pageCount 3 adds one; currentPage 3 with pageCount 3 does not.
            if (mListView.getFooterViewsCount() == 0
                    && mProductComment != null
                    && mProductComment.pagination != null
                    && mProductComment.pagination.currentPage < mProductComment.pagination.pageCount) {
                mFootView = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.listview_footer, null);
                ProgressBar pb = (ProgressBar) mFootView
                        .findViewById(R.id.addmore_progressbar);
                pb.setVisibility(View.GONE);
                // The footer is attached before the setAdapter call below, which older ListView
                // versions require for footers to show.
                mListView.addFooterView(mFootView);
            }

        }else if (mCurrentPage == PAGE_MY){
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mAdapter = new MyCommentAdapter(mContext, mMyCommentList);
            mCurrentAdapter = mAdapter;
            if (mListView.getFooterViewsCount() == 0
                    && mMyComment != null
                    && mMyComment.pagination != null
                    && mMyComment.pagination.currentPage < mMyComment.pagination.pageCount) {
                mFootView = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.listview_footer, null);
                ProgressBar pb = (ProgressBar) mFootView
                        .findViewById(R.id.addmore_progressbar);
                pb.setVisibility(View.GONE);
                mListView.addFooterView(mFootView);
            }else if ( mMyComment != null
                    && mMyComment.pagination != null
                    && mMyComment.pagination.count == mMyCommentList.size()){
                mListView.removeFooterView(mFootView);
            }
        }
        // Runs on every call, so the list always ends up backed by the freshly built adapter for
        // the current page.
        mListView.setAdapter(mCurrentAdapter);
    }

    /**
     * 显示ProgressDialog
     */
    private void showProgressDialog() {
        // Creates a new dialog on every call. hideProgressDialog only dismisses the most recent
        // one.
        mProgressDialog = new ProgressDialog(mContext);
        String message = getResources().getString(R.string.loading);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * 消息处理
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Posted by onChangeState. The first trigger starts a refresh load; a trigger that
            // arrives while one is running only closes the pull header.
            case 11110:
                if (mIsRefreshing) {
                    mContainer.onRefreshComplete();
                } else {
                    mIsRefreshing = true;
                    loadData(REFRESH);
                }
                break;
            // End of a refresh. It frees the old bitmaps before rebuilding the adapter, then
            // closes the pull header.
            case 11111:
                mIsRefreshing = false;
                clearCache();
                updateListView();
                mContainer.onRefreshComplete();
                break;
            // Posted only at the start of a first-entry network load. The cached-adapter path
            // skips it.
            case 11112:
                showProgressDialog();
                break;
            // End of a first-entry load. The dialog is closed and the list rebuilt whether the
            // fetch succeeded or not.
            case 11113:
                hideProgressDialog();
                updateListView();
                break;

            // msg.obj must be the footer view, as sent by onItemClick or the login replay. It
            // switches the footer to its loading state, then requests the next page.
            case 11114:
                LinearLayout footView = (LinearLayout) msg.obj;
                mClickedFootView = footView;// 登录后重新加载下一页时用
                ProgressBar pb = (ProgressBar) footView.findViewById(R.id.addmore_progressbar);
                pb.setVisibility(View.VISIBLE);
                TextView footText = (TextView) footView.findViewById(R.id.footer_text);
                footText.setText(R.string.list_loading);
                loadData(LOAD_NEXT_PAGE);
                break;
            // End of a next-page load. It restores the footer, removes it once currentPage >=
            // pageCount (for example page 2 of 2), then notifies the adapter.
            case 11115:
                if (mFootView != null) {
                    ProgressBar progressbar = (ProgressBar) mFootView.findViewById(
                            R.id.addmore_progressbar);
                    progressbar.setVisibility(View.GONE);
                    TextView progressText = (TextView) mFootView.findViewById(R.id.footer_text);
                    progressText.setText(R.string.add_more);
                }
                switch (mCurrentPage) {
                case PAGE_PRODUCT:
                    if (mProductComment != null && mProductComment.pagination != null
                            && mProductComment.pagination.currentPage >= mProductComment.pagination.pageCount) {
                        mListView.removeFooterView(mFootView);
                    }
                    break;
                case PAGE_MY:
                    if (mMyComment != null && mMyComment.pagination != null
                            && mMyComment.pagination.currentPage >= mMyComment.pagination.pageCount) {
                        mListView.removeFooterView(mFootView);
                    }
                    break;
                default:
                    break;
                }
                adapterChanged();

                break;
            // Posted when the network check before a load fails.
            case 11116:
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                break;
            case NO_DATA:
                Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
                break;
            // msg.obj carries the server's error detail. A null or empty detail falls back to the
            // generic load-error text.
            case 11118:
                String error_Detail = (String) msg.obj;
                if (error_Detail != null && !error_Detail.equals("")) {
                    Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                }
                break;
            // Request code 1 is the one onActivityResult treats as a login return.
            case 11332:
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivityForResult(intent, 1);
                break;
            // msg.obj is the text from the load's catch block. When it is empty, the timeout
            // string is shown instead.
            case 11820:
                String timeOut = (String) msg.obj;
                if (timeOut == null || timeOut.equals("")) {
                    timeOut = mContext
                            .getResources()
                            .getString(R.string.timeout);
                }
                Toast.makeText(mContext, timeOut, Toast.LENGTH_LONG)
                        .show();
                break;
            // Reuses an adapter that already exists instead of fetching. It also closes a dialog,
            // although this path never opens one.
            case MSG_ADAPTER_CHANGED:
                if (mCurrentAdapter != null) {
                    mListView.setAdapter(mCurrentAdapter);
                    mCurrentAdapter.notifyDataSetChanged();
                }
                hideProgressDialog();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 隐藏异步操作对话框
     */
    private void hideProgressDialog() {
        // Clearing the reference makes repeated calls harmless; onDestroy relies on this.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog so it does not outlive the activity, then frees the current
        // page's bitmaps.
        hideProgressDialog();
        // 回收资源
        clearCache();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mCurrentPage) {
        case PAGE_PRODUCT:
            if (position >= 0 && position < mProductCommentList.size()) {
                Intent intent = new Intent(mContext, ProductDetailActivity.class);
                // The clicked entry's product id is passed under the "productid" extra.
                intent.putExtra("productid",
                        mProductCommentList.get(position).productSale.productId);
                startActivity(intent);
            } else if (position == mProductCommentList.size()) {
                // 点击加载更多
                Message message = new Message();
                message.what = 11114;
                message.obj = view;
                mHandler.sendMessage(message);
            }

            break;
        case PAGE_MY:
            if (position >= 0 && position < mMyCommentList.size()) {
                Intent intent = new Intent(mContext, ProductDetailActivity.class);
                intent.putExtra("productid",
                           mMyCommentList.get(position).productSale.productId);
                startActivity(intent);
            } else if (position>0&&position == mMyCommentList.size()) {
                // 点击加载更多
                Message message = new Message();
                message.what = 11114;
                message.obj = view;
                mHandler.sendMessage(message);
            }

            break;
        default:
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            if (resultCode == RESULT_OK) {
                switch (mErrorCode) {
                case 0:
                    // 登录前建的空列表不再复用，重新获取
                    mCommentAdapter = null;
                    mAdapter = null;
                    loadData(LOAD_FRIST_ENTER);
                    break;
                case 1:
                    mContainer.clickrefresh();
                    break;
                case 2:
                    Message message = new Message();
                    message.what = 11114;
                    // Replays the next-page request with the footer that was clicked before the
                    // login prompt.
                    message.obj = mClickedFootView;
                    mHandler.sendMessage(message);
                    break;
                default:
                    break;
                }
            }
            break;
        case 2:
            if(resultCode == RESULT_OK){
                mContainer.clickrefresh();
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn:
            // Returns RESULT_OK to the caller, the same as the back key in dispatchKeyEvent.
            setResult(RESULT_OK);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        switch (group.getCheckedRadioButtonId()) {
        case R.id.ready_comment:
            if (mCurrentPage != PAGE_PRODUCT || mProductCommentList == null
                    || mProductCommentList.size() == 0) {
                mCurrentPage = PAGE_PRODUCT;
                mTitleTextView.setText(mContext.getResources().getString(R.string.commodity_comment));
                getProductComment(LOAD_FRIST_ENTER);
            }
            break;
        case R.id.already_comment:
            if (mCurrentPage != PAGE_MY || mMyCommentList == null
                     || mMyCommentList.size() == 0) {

                mCurrentPage = PAGE_MY;
                mTitleTextView.setText(mContext.getResources().getString(R.string.my_comment));
                // A pending mIsRefresh is consumed here and turned into a pull refresh, so the
                // first-entry cached adapter is not reused.
                if (mIsRefresh) {
                    mIsRefresh = false;
                    mContainer.clickrefresh();
                }else {
                    getMyComment(LOAD_FRIST_ENTER);
                }
            }
            break;
        default:
            break;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
                break;
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }


    /**
     * Runs the fetch on a new thread and reports every outcome through mHandler. If an adapter
     * already exists on first entry, it is reused without any network call. Otherwise the page
     * number is chosen, 20 entries are fetched, products with hasComment set are dropped, and
     * exactly one completion message matching the load type follows.
     */
    public void getProductComment(final int loadType) {
        if (PriviLiaCommon.verifyNetwork(mContext)) {
            new Thread() {
                public void run() {
                    // Both fields are read on the worker thread. A non-null adapter on first entry
                    // means the list was loaded earlier, so no request is made.
                    if (mCommentAdapter != null && loadType == LOAD_FRIST_ENTER) {
                        mCurrentAdapter = mCommentAdapter;
                        mHandler.sendEmptyMessage(MSG_ADAPTER_CHANGED);
                    } else {
                        if (loadType == LOAD_FRIST_ENTER) {
                            mHandler.sendEmptyMessage(11112);
                        }
                        // Defaults to 1. A next-page request with no earlier response or
                        // pagination also fetches page 1.
                        int currentPage = 1;
                        switch (loadType) {
                        case LOAD_FRIST_ENTER:
                            currentPage = 1;
                            break;
                        case REFRESH:
                            currentPage = 1;
                            break;
                        case LOAD_NEXT_PAGE:
                            if (mProductComment != null && mProductComment.pagination != null) {
                                // Next page is the last loaded page + 1. For example, currentPage
                                // 2 with pageCount 2 gives 3 > 2, so the footer is reset, the
                                // no-data toast is posted and nothing is fetched.
                                currentPage = mProductComment.pagination.currentPage + 1;
                                if (currentPage > mProductComment.pagination.pageCount) {
                                    mHandler.sendEmptyMessage(11115);
                                    mHandler.sendEmptyMessage(NO_DATA);
                                    return;
                                }
                            }
                            break;
                        default:
                            break;
                        }

                        try {
                            // The field is replaced before it is checked, so even an error
                            // response replaces the pagination that the next-page logic and footer
                            // checks read.
                            mProductComment = PriviLiaCommon.getPriviLiaInfo().getUserComment(currentPage, 20);
                            if (mProductComment != null) {
                                if (mProductComment.state.errorCode == 0) {
                                    if (mProductComment.customerBoughts != null) {
                                        final List<PriviLiaEntity.CustomerBought> boughts = mProductComment.customerBoughts;
                                        // 适配器的数据只在界面线程上改，先于下面的结束消息
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (loadType == LOAD_NEXT_PAGE) {
                                                    for (int i=0;i<boughts.size();i++){
                                                        // Only purchases not yet commented on are kept, so a
                                                        // page of 20 may add fewer rows.
                                                        if (!boughts.get(i).hasComment){
                                                            mProductCommentList.add( boughts.get(i));
                                                        }
                                                    }
                                                } else {
                                                    // First entry and refresh replace the list; only a
                                                    // next-page load appends.
                                                    if (mProductCommentList.size() != 0) {
                                                        mProductCommentList.clear();
                                                    }
                                                    for (int i=0;i<boughts.size();i++){
                                                        if (!boughts.get(i).hasComment){
                                                            mProductCommentList.add(boughts.get(i));
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // 将错误信息随ERROR消息发送
                                    Message message = new Message();
                                    message.what = 11118;
                                    // A response with a nonzero error code adds no rows, and its
                                    // detail text goes to the toast.
                                    message.obj = mProductComment.state.errorDetail;
                                    mHandler.sendMessage(message);
                                }
                            } else {
                                mHandler.sendEmptyMessage(11118);
                            }

                            // Sent after any error message, so the dialog, pull header or footer
                            // is reset whether or not data arrived.
                            switch (loadType) {
                            case LOAD_FRIST_ENTER:
                                mHandler.sendEmptyMessage(11113);
                                break;
                            case LOAD_NEXT_PAGE:
                                // 加载更多完成消息
                                mHandler.sendEmptyMessage(11115);
                                break;
                            case REFRESH:
                                mHandler.sendEmptyMessage(11111);
                                break;
                            default:
                                break;
                            }
                        } catch (WeiboException e) {
                            // For a login error, the completion message for the load type is sent
                            // and mErrorCode records which load to replay. The login prompt is
                            // posted last, after the UI has been reset.
                            if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                                switch (loadType) {
                                case LOAD_FRIST_ENTER:
                                    mHandler.sendEmptyMessage(11113);
                                    mErrorCode = 0;
                                    break;
                                case REFRESH:
                                    mHandler.sendEmptyMessage(11111);
                                    mErrorCode = 1;
                                    break;
                                case LOAD_NEXT_PAGE:
                                    // 加载更多完成消息
                                    mHandler.sendEmptyMessage(11115);
                                    mErrorCode = 2;
                                    break;

                                default:
                                    break;
                                }
                                mHandler.sendEmptyMessage(11332);
                            } else {
                                switch (loadType) {
                                case LOAD_FRIST_ENTER:
                                    mHandler.sendEmptyMessage(11113);
                                    break;
                                case REFRESH:
                                    mHandler.sendEmptyMessage(11111);
                                    break;
                                case LOAD_NEXT_PAGE:
                                    // 加载更多完成消息
                                    mHandler.sendEmptyMessage(11115);
                                    break;
                                default:
                                    break;
                                }
                                Message msg = new Message();
                                msg.what = 11820;
                                msg.obj = mContext
                                        .getResources().getString(e.getStatusCode());
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
        } else {

            // Without network, the same completion message is still sent, so a pending dialog,
            // pull header or footer spinner is reset before the network-error toast.
            switch (loadType) {
            case LOAD_FRIST_ENTER:
                mHandler.sendEmptyMessage(11113);
                break;
            case REFRESH:
                mHandler.sendEmptyMessage(11111);
                break;
            case LOAD_NEXT_PAGE:
                mHandler.sendEmptyMessage(11115);
                break;
            default:
                break;
            }
            mHandler.sendEmptyMessage(11116);
        }
    }

    /**
     * Same flow as getProductComment, but it uses mMyComment and mAdapter and keeps every returned
     * comment without filtering.
     */
    public void getMyComment(final int loadType) {
        if (PriviLiaCommon.verifyNetwork(mContext)) {
            new Thread() {
                public void run() {
                    if (mAdapter != null && loadType == LOAD_FRIST_ENTER) {
                        mCurrentAdapter = mAdapter;
                        mHandler.sendEmptyMessage(MSG_ADAPTER_CHANGED);
                    } else {
                        if (loadType == LOAD_FRIST_ENTER) {
                            mHandler.sendEmptyMessage(11112);
                        }
                        int currentPage = 1;
                        switch (loadType) {
                        case LOAD_FRIST_ENTER:
                            currentPage = 1;
                            break;
                        case REFRESH:
                            currentPage = 1;
                            break;
                        case LOAD_NEXT_PAGE:
                            // Next page is currentPage + 1. Going past pageCount resets the
                            // footer, shows no data and returns without a request.
                            if ( mMyComment != null && mMyComment.pagination != null) {
                                currentPage = mMyComment.pagination.currentPage + 1;
                                if (currentPage > mMyComment.pagination.pageCount) {
                                    mHandler.sendEmptyMessage(11115);
                                    mHandler.sendEmptyMessage(NO_DATA);
                                    return;
                                }
                            }
                            break;
                        default:
                            break;
                        }

                        try {
                            // Replaced before checking, just like the product response, so
                            // pagination always reflects the latest reply.
                            mMyComment = PriviLiaCommon.getPriviLiaInfo().getMyComment(currentPage, 20);
                            if (mMyComment != null) {
                                if (mMyComment.state.errorCode == 0) {
                                    if (mMyComment.comment != null) {
                                        final List<PriviLiaEntity.UserCommentItem> comments = mMyComment.comment;
                                        // 适配器的数据只在界面线程上改，先于下面的结束消息
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (loadType == LOAD_NEXT_PAGE) {
                                                    // Appends the whole page; first entry and refresh
                                                    // clear the list first.
                                                    mMyCommentList.addAll(comments);

                                                } else {
                                                    if (mMyCommentList.size() != 0) {
                                                        mMyCommentList.clear();
                                                    }
                                                    mMyCommentList.addAll(comments);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // 将错误信息随ERROR消息发送
                                    Message message = new Message();
                                    message.what = 11118;
                                    message.obj = mMyComment.state.errorDetail;
                                    mHandler.sendMessage(message);
                                }
                            } else {
                                mHandler.sendEmptyMessage(11118);
                            }

                            switch (loadType) {
                            case LOAD_FRIST_ENTER:
                                mHandler.sendEmptyMessage(11113);
                                break;
                            case LOAD_NEXT_PAGE:
                                // 加载更多完成消息
                                mHandler.sendEmptyMessage(11115);
                                break;
                            case REFRESH:
                                mHandler.sendEmptyMessage(11111);
                                break;
                            default:
                                break;
                            }
                        } catch (WeiboException e) {
                            if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                                switch (loadType) {
                                case LOAD_FRIST_ENTER:
                                    mHandler.sendEmptyMessage(11113);
                                    mErrorCode = 0;
                                    break;
                                case REFRESH:
                                    mHandler.sendEmptyMessage(11111);
                                    mErrorCode = 1;
                                    break;
                                case LOAD_NEXT_PAGE:
                                    // 加载更多完成消息
                                    mHandler.sendEmptyMessage(11115);
                                    mErrorCode = 2;
                                    break;

                                default:
                                    break;
                                }
                                // The login prompt follows the completion message so the UI is
                                // reset before LoginActivity opens.
                                mHandler.sendEmptyMessage(11332);
                            } else {
                                switch (loadType) {
                                case LOAD_FRIST_ENTER:
                                    mHandler.sendEmptyMessage(11113);
                                    break;
                                case REFRESH:
                                    mHandler.sendEmptyMessage(11111);
                                    break;
                                case LOAD_NEXT_PAGE:
                                    // 加载更多完成消息
                                    mHandler.sendEmptyMessage(11115);
                                    break;
                                default:
                                    break;
                                }
                                Message msg = new Message();
                                msg.what = 11820;
                                msg.obj = mContext
                                        .getResources().getString(e.getStatusCode());
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
        } else {

            // No network: the matching completion message is posted, then the network-error toast.
            switch (loadType) {
            case LOAD_FRIST_ENTER:
                mHandler.sendEmptyMessage(11113);
                break;
            case REFRESH:
                mHandler.sendEmptyMessage(11111);
                break;
            case LOAD_NEXT_PAGE:
                mHandler.sendEmptyMessage(11115);
                break;
            default:
                break;
            }
            mHandler.sendEmptyMessage(11116);
        }
    }


    @Override
    public void onChangeState(MyPullToRefreshListView container, int state) {
        // Stamps the last-updated label on every state change. MONTH is zero-based, hence +1, and
        // no field is zero-padded, so minute 5 prints as "5".
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1, day = c
                .get(Calendar.DAY_OF_MONTH), hour = c.get(Calendar.HOUR_OF_DAY), minute = c
                .get(Calendar.MINUTE), second = c.get(Calendar.SECOND);
        mRefreshViewLastUpdated.setText(new StringBuilder().append(
                getResources().getString(R.string.updatetime)).append(month).append("/")
                .append(day).append("/").append(year).append(" ").append(hour).append(":")
                .append(minute).append(":").append(second).toString());
        // Only state 3 is acted on; it posts 11110, which starts a refresh unless one is already
        // running.
        switch (state) {
        case 3:
            mHandler.sendEmptyMessage(11110);
            break;
        }
    }

}
