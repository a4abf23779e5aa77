/*
 * Shows the signed-in user's favorites as a paged list of 20 items per server page, with a
 * tap-to-load-more footer, item taps that open product detail, and an edit mode for removing
 * favorites. All UI work runs through mHandler on the main thread. onCreate posts the first-load
 * message, and getFavoriteList and deleteFavorite fetch or delete on background threads, then
 * report back through handler message codes. mFavoriteList is shared with the adapter and is
 * changed only inside runOnUiThread runnables, which are queued ahead of the message that notifies
 * the adapter. A login error records in mErrorCode which load failed and opens LoginActivity, and
 * onActivityResult reads that code to retry.
 */
package com.privilia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.FavoriteAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

/**
 * 我的收藏
 **/
public class MyFavoriteActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Context mContext;
    private LinearLayout mFootView;
    private ListView mListView;
    private FavoriteAdapter mAdapter;
    private View mClickedFootView;
    /**
     * Backing list handed to every FavoriteAdapter. The adapter reads it directly, so it is
     * changed only on the UI thread and each change is followed by a notify.
     */
    private List<PriviLiaEntity.Favorite> mFavoriteList = new ArrayList<PriviLiaEntity.Favorite>();
    private ProgressDialog mProgressDialog;
    private Button mEditFavorite;//编辑按钮
    /**
     * Result of the last delete request, written by the delete thread and read right after on that
     * same thread.
     */
    public PriviLiaEntity.State mDeleteState;
    /**
     * Private codes for showing (obj is the prompt) and hiding the shared progress dialog.
     */
    private static final int SHOW_PROGRESS_DIALOG=11352;
    private static final int HIDE_PROGRESS_DIALOG=11353;
    //返回按钮
    private LinearLayout mBackBtn;
    /**收藏夹对象*/
    private PriviLiaEntity.FavoriteList mFavorite;
    //无数据
    public static final int NO_DATA=11261;
    //取消收藏
    public static final int CANCEL_FAVORITE = 11262;
    //取消收藏成功
    public static final int CANCEL_FAVORITE_SUCCESS=11263;
    //取消收藏失败
    public static final int CANCEL_FAVORITE_FAIL=11264;
    /**
     * Which load hit a login error: 0 first page, 1 load type 502, 2 next page, 3 delete.
     * onActivityResult retries only 0 and 2 after a successful login.
     */
    private int mErrorCode=0;
    /** Set on the UI thread when a next-page load starts and cleared by its 11115. */
    private boolean mIsLoadingMore=false;
    /**
     * Runs on the main thread. Codes 11113 and 11115 end a first-page and a next-page load, 11116,
     * 11118 and 11820 report network, server and exception errors, and 11332 starts login.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what) {
                case 11112:
                    // 首次加载
                    String prompt=(String) msg.obj;
                    showProgressDialog(prompt);
                    // The dialog shown here is dismissed by 11113, which getFavoriteList sends on
                    // each first-page path. When this message comes from onActivityResult it has
                    // no obj, so prompt is null.
                    getFavoriteList(501);
                    break;
                case SHOW_PROGRESS_DIALOG:
                    String msgStr=(String) msg.obj;
                    showProgressDialog(msgStr);
                    break;
                case HIDE_PROGRESS_DIALOG:
                    hideProgressDialog();
                    break;
                case 11113:
                    hideProgressDialog();
                    // updateListView sees the new list because the loader thread queued its list
                    // runnable before this message.
                    updateListView();
                    break;
                case 11114:
                    // 加载更多. A second tap on the footer while a page loads starts nothing.
                    if (mIsLoadingMore) {
                        break;
                    }
                    mIsLoadingMore=true;
                    // The footer row view passed by onItemClick or, after login, the one saved in
                    // mClickedFootView.
                    LinearLayout view = (LinearLayout)msg.obj;
                    ProgressBar mProgressBar = (ProgressBar)view.findViewById(R.id.addmore_progressbar);
                    mProgressBar.setVisibility(View.VISIBLE);
                    TextView mTextView = (TextView)view.findViewById(R.id.footer_text);
                    mTextView.setText(R.string.list_loading);
                    getFavoriteList(503);
                    break;
                case 11115:
                    mIsLoadingMore=false;
                    // mFootView is null when the first page was already the last, since
                    // updateListView then adds no footer.
                    if (mFootView!=null) {
                        ProgressBar pbar = (ProgressBar)mFootView.findViewById(R.id.addmore_progressbar);
                        pbar.setVisibility(View.GONE);
                        TextView textView = (TextView)mFootView.findViewById(R.id.footer_text);
                        textView.setText(R.string.add_more);
                    }
                    // For example, after page 3 of 3 loads, 3 >= 3, so the footer goes away and no
                    // further page can be requested.
                    if (mFavorite!=null&&mFavorite.pagination!=null&&mFavorite.pagination.currentPage>=mFavorite.pagination.pageCount) {
                        mListView.removeFooterView(mFootView);
                    }
                    if (mAdapter!=null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case NO_DATA:
                    Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_LONG).show();
                    break;
                case 11116:
                    Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;
                case 11118:
                    String error_Detail=(String) msg.obj;
                    // Carries errorDetail from the server state. It is absent when the response
                    // itself was null, and then the generic load error is shown.
                    if (error_Detail!=null&&!error_Detail.equals("")) {
                        Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 11332:
                    // 需要重新登录
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    // Request code 1 ties the result to the retry logic in onActivityResult, which
                    // is based on mErrorCode.
                    startActivityForResult(intent, 1);
                    break;
                case CANCEL_FAVORITE:
                    //当消息为取消收藏时，显示进度条
                    Message del_message=mHandler.obtainMessage(SHOW_PROGRESS_DIALOG,mContext.getResources().getString(R.string.cancel_favorite_loading));
                    mHandler.sendMessage(del_message);
                    // obj is the list position of the item to remove, boxed as an Integer.
                    int position=(Integer)msg.obj;
                    deleteFavorite(position);
                    break;
                case CANCEL_FAVORITE_SUCCESS:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.cancel_favorite_success), Toast.LENGTH_SHORT).show();
                    // By now the removal runnable has run, since the delete thread queued it
                    // before this message.
                    mAdapter.notifyDataSetChanged();
                    break;
                case CANCEL_FAVORITE_FAIL:
                    String errorMsg=(String)msg.obj;
                    String baseError=mContext.getResources().getString(R.string.cancel_favorite_fail);
                    if (errorMsg!=null&&!errorMsg.equals("")) {
                        // Gives the base text, a comma and the server detail; without a detail
                        // only the base text is shown.
                        baseError=baseError+","+errorMsg;
                    }
                    Toast.makeText(mContext, baseError, Toast.LENGTH_SHORT).show();
                    break;
                case 11820:
                    String message = (String)msg.obj;
                    if (message==null||message.equals("")) {
                        // The exception path fills obj with a string resource looked up by status
                        // code. Null or empty text falls back to the timeout string.
                        message = mContext.getResources().getString(R.string.timeout);
                    }
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setView(R.layout.my_favorite);
        mContext=this;
        initComponent();
        // Queued rather than called, so the dialog and the load start after onCreate returns.
        Message message = mHandler.obtainMessage(11112,mContext.getResources().getString(R.string.loading));
        mHandler.sendMessage(message);
    }

    //初始化组件
    private void initComponent() {
        mListView = (ListView)findViewById(R.id.favorite_list);
        // A transparent cache color hint keeps the list background from turning solid while it
        // scrolls.
        mListView.setCacheColorHint(0);
        mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.app_list_corner_shape);
        mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        mEditFavorite = (Button)findViewById(R.id.modifybtn);
        // Stays hidden until updateListView finds at least one favorite, so showCancelBtn is not
        // reached before an adapter exists.
        mEditFavorite.setVisibility(View.GONE);
        mEditFavorite.setOnClickListener(this);
    }
    
    //点击编辑时设置是否显示删除按钮
    public void showCancelBtn(boolean isShow){
        mAdapter.mIsCancel=isShow;
        mAdapter.notifyDataSetChanged();
    }
    
    //删除收藏项
    private void deleteFavorite(final int position) {
        // 检查参数
        if (position < 0 || position >= mFavoriteList.size()) {
            return;
        }
        // 判断网络
        if (!PriviLiaCommon.verifyNetwork(mContext)) {
            // Ends the dialog that the CANCEL_FAVORITE case asked for, without making a request.
            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The row's product sale id identifies the favorite to the server.
                    mDeleteState = PriviLiaCommon.getPriviLiaInfo().deleteFavorite(mFavoriteList.get(position).productSaleId);

                    // The item is removed only after the server confirms the delete, on the UI thread
                    // ahead of the notify. The dialog is hidden before the success toast is queued.
                    if (mDeleteState.errorCode == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mFavoriteList.remove(position);
                            }
                        });
                        mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        mHandler.sendEmptyMessage(CANCEL_FAVORITE_SUCCESS);
                    } else {
                    	mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        Message message = new Message();
                        message.what = CANCEL_FAVORITE_FAIL;
                        message.obj = mDeleteState.errorDetail;
                        mHandler.sendMessage(message);
                    }
                } catch (WeiboException e) {
                    if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                    	mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        // Code 3 matches neither retry case in onActivityResult, so the delete is
                        // not repeated after login.
                        mErrorCode = 3;
                        mHandler.sendEmptyMessage(11332);
                    } else {
                    	mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        Message msg = new Message();
                        msg.what = 11820;
                        // The status code is used directly as a string resource id for the toast
                        // text.
                        msg.obj = mContext.getResources().getString(e.getStatusCode());
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }
    /**
     * 更新列表
     */
    private void updateListView() {
        mListView.setVisibility(View.VISIBLE);
        // With no favorites the edit button stays hidden and no adapter is built, so any earlier
        // adapter stays attached.
        if (mFavoriteList== null || mFavoriteList.size() == 0) {
        	mEditFavorite.setVisibility(View.GONE);
            return;
        }
        mEditFavorite.setVisibility(View.VISIBLE);
        if (mAdapter != null) {
            // Notifies the old adapter before the new one below replaces it.
            mAdapter.notifyDataSetChanged();
        }
        // A fresh adapter is built on every call. It shares mFavoriteList and gets mHandler so its
        // rows can post messages.
        mAdapter = new FavoriteAdapter(mContext,mFavoriteList,mHandler);
        // Adds the footer only once and only when more pages exist, e.g. page 1 of 4. It is
        // attached before setAdapter, which older ListView versions require for footer views.
        if (mListView.getFooterViewsCount() == 0 && mFavorite != null && mFavorite.pagination != null) {
            if (mFavorite.pagination.currentPage < mFavorite.pagination.pageCount) {
                mFootView = (LinearLayout)(LayoutInflater.from(this)).inflate(R.layout.listview_footer, null);
                ProgressBar pb = (ProgressBar)mFootView.findViewById(R.id.addmore_progressbar);
                pb.setVisibility(View.GONE);
                mListView.addFooterView(mFootView);
            }
        }
        mListView.setAdapter(mAdapter);
    }
    /**
     * 弹出进度条
     * @param prompt 提示语
     */
    private void showProgressDialog(String prompt) {
        // Creates a new dialog on each call and keeps it in the field for hideProgressDialog.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(prompt);
        mProgressDialog.show();
    }
    /**
     * 隐藏进度条
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            // Clearing the field makes a second hide do nothing.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    @Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
        // The footer is added after the last item, so a position equal to the list size means the
        // footer row was tapped. Its view is passed on so the next-page load can show the spinner
        // in it, and kept so a next-page retry after login can reuse it.
        if (position == mFavoriteList.size()) {
            mClickedFootView = itemView;
            Message message = new Message();
            message.what = 11114;
            message.obj = itemView;
            mHandler.sendMessage(message);
        } else {
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            // The "productid" extra carries the product sale id to the detail screen.
            intent.putExtra("productid", mFavoriteList.get(position).productSaleId);
            startActivity(intent);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // mErrorCode tells which load failed on login. 0 reloads page one, 2 repeats
                    // the next-page load with the saved footer view, and other values do nothing.
                    switch (mErrorCode) {
                        case 0:
                            mHandler.sendEmptyMessage(11112);
                            break;
                        case 2:
                            Message message = new Message();
                            message.what = 11114;
                            message.obj = mClickedFootView;
                            mHandler.sendMessage(message);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                // Request code 2 reloads page one when the result is OK.
                if (resultCode == RESULT_OK) {
                    mHandler.sendEmptyMessage(11112);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int keyCode = event.getKeyCode();
        // Only the back key's release sets RESULT_OK and finishes. The press and all other keys go
        // to the default handling.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }
    @Override
    protected void onDestroy() {
    	// Dismissing first keeps the dialog from outliving its window.
    	hideProgressDialog();
        freeBitmap();
        System.gc();
        super.onDestroy();
    }
    /**
     * 释放内存
     */
    private void freeBitmap(){
        // Resets each row icon found by the integer tags 0 to size-1 to the default cover, then
        // hands the adapter's image buffer to FeatureFunction.freeBitmap.
        if (mAdapter!=null&&mFavoriteList!=null) {
            for (int i = 0; i < mFavoriteList.size(); i++) {
                ImageView mIcon =(ImageView) mListView.findViewWithTag(i);
                if (mIcon!=null) {
                    mIcon.setImageBitmap(null);
                    mIcon.setImageResource(R.drawable.shop_default_cover);
                }
            }
            FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
        } 
    }
    /**
     * @param loadType 加载类型
     */
    public void getFavoriteList(final int loadType) {
        // Loads one page of 20 favorites on a background thread. 501 and 502 fetch page one and
        // replace the list, and 503 fetches the page after mFavorite's current one and appends it.
        // For each of these types, every path posts its finishing code (11113, 11111 or 11115).
        new Thread() {
            @Override
            public void run() {
                int currentPage=1;
                switch (loadType) {
                    case 501:
                        currentPage = 1;
                        break;
                    case 502:
                        currentPage = 1;
                        break;
                    case 503:
                        // Without an earlier response, the request falls back to page 1.
                        if (mFavorite != null && mFavorite.pagination != null) {
                            currentPage = mFavorite.pagination.currentPage + 1;
                            // For example, current page 3 of 3 gives 4 > 3, so the load ends with
                            // 11115 and a no-data toast without making a request.
                            if (currentPage>mFavorite.pagination.pageCount) {
                                mHandler.sendEmptyMessage(11115);
                                mHandler.sendEmptyMessage(NO_DATA);
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (!PriviLiaCommon.verifyNetwork(mContext)) {
                    switch (loadType) {
                        case 501:
                            mHandler.sendEmptyMessage(11113);
                            break;
                        case 502:
                            mHandler.sendEmptyMessage(11111);
                            break;
                        case 503:
                            mHandler.sendEmptyMessage(11115);
                            break;
                        default:
                            break;
                    }
                    mHandler.sendEmptyMessage(11116);
                    return;
                }
                try {
                    // currentPage picks the page. The response replaces mFavorite, whose
                    // pagination then drives the footer and the next page number.
                    mFavorite = PriviLiaCommon.getPriviLiaInfo().getFavorite(0, -1, null, currentPage, 20);//加载数据
                    if (mFavorite!=null) {
                        if (mFavorite.state.errorCode==0) {
                            if (mFavorite.favoriteList != null) {
                                // Only a next-page load appends. Every other load type replaces
                                // the list, so reloading page 1 does not duplicate items. The list
                                // changes on the UI thread, ahead of the message that notifies.
                                final List<PriviLiaEntity.Favorite> favorites = mFavorite.favoriteList;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (loadType == 503) {
                                            mFavoriteList.addAll(favorites);
                                        } else {
                                            if (mFavoriteList.size() != 0) {
                                                mFavoriteList.clear();
                                            }
                                            mFavoriteList.addAll(favorites);
                                        }
                                    }
                                });
                            }
                        }else{
                            Message message = new Message();
                            message.what = 11118;
                            // The server's error text, which 11118 shows, or replaces with the
                            // generic message when it is empty.
                            message.obj = mFavorite.state.errorDetail;
                            mHandler.sendMessage(message);
                        }
                        
                    }else{
                        // A null response sends 11118 without text, so the generic load error is
                        // shown.
                        mHandler.sendEmptyMessage(11118);
                    }
                    // Sent after the list runnable was queued, so the handler case sees the
                    // updated list.
                    switch (loadType) {
                        case 501:
                            mHandler.sendEmptyMessage(11113);
                            break;
                            
                        case 502:
                            mHandler.sendEmptyMessage(11111);
                            break;
                            
                        case 503:
                        	mHandler.sendEmptyMessage(11115);
                            break;
                        default:
                            break;
                    }
                } catch (WeiboException e) {
                    // 5502: 需要重新登录
                    if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                        // The finishing message still clears the dialog or footer spinner. The
                        // recorded code lets onActivityResult retry the same kind of load after
                        // login.
                        switch (loadType) {
                            case 501:
                                mHandler.sendEmptyMessage(11113);
                                mErrorCode = 0;
                                break;
                                
                            case 502:
                                mHandler.sendEmptyMessage(11111);
                                mErrorCode = 1;
                                break;
                                
                            case 503:
                                mHandler.sendEmptyMessage(11115);
                                mErrorCode = 2;
                                break;
                            default:
                                break;
                        }
                        mHandler.sendEmptyMessage(11332);
                    } else {
                        switch (loadType) {
                            case 501:
                                mHandler.sendEmptyMessage(11113);
                                break;
                            case 502:
                                mHandler.sendEmptyMessage(11111);
                                break;
                            case 503:
                            	mHandler.sendEmptyMessage(11115);
                                break;
                            default:
                                break;
                        }
                        Message msg = new Message();
                        msg.what = 11820;
                        // The status code is used as a string resource id for the 11820 toast.
                        msg.obj = mContext.getResources().getString(e.getStatusCode());
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_btn:
            setResult(RESULT_OK);
            finish();
            break;
        case R.id.modifybtn:
        	//点击编辑
            if (mEditFavorite.getText().equals(getResources().getString(R.string.modify))) {
                showCancelBtn(true);
                mEditFavorite.setText(getResources().getString(R.string.complete));
                mBackBtn.setVisibility(View.GONE);
            //点击完成
            }else if (mEditFavorite.getText().equals(getResources().getString(R.string.complete))) {
                showCancelBtn(false);
                mEditFavorite.setText(getResources().getString(R.string.modify));
                // Rebuilds the adapter and refreshes the edit button, which hides itself if the
                // list is now empty.
                updateListView();
                mBackBtn.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
    }
		
	}
}
