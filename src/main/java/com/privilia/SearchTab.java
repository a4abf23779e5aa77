/*
 * Runs the shop's search tab, with three parts: hot keywords from the server shown two per row,
 * live suggestions as the user types, and a stored history of recent keywords. Choosing a keyword
 * in any of these opens SearchResultActivity. Network calls run on short-lived worker threads that
 * call PriviLiaCommon.getPriviLiaInfo() and report back by sending numbered messages to mHandler,
 * which does all view updates on the main thread. History is a list of strings kept newest first,
 * capped at mHistoryCount, serialized and Base64-encoded into SharedPreferences. It is read again
 * before each change and written back after it. onResume fetches the hot list only while the
 * static mIsRefresh flag is set.
 */
package com.privilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.adapter.HistoryAdapter;
import com.privilia.adapter.SuggestionAdapter;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.Utility;
import com.privilia.net.PriviLiaEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

import sinaweibo.WeiboException;

/**
 * One activity acts as the listener for the search button, for the hot/history radio group, and
 * for item clicks on both lists. Each callback tells its sources apart by view id.
 */
public class SearchTab extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,AdapterView.OnItemClickListener{
    private Context mContext;
    public static final int UPDATE_HOT_DATA=0xdc01;
    public static final int UPDATE_SUGGESTION_DATA=0xdc02;
    /**
     * Backs mSuggestionAdapter and is only ever changed in place, so the adapter built once over
     * it sees new data through notifyDataSetChanged.
     */
    public List<PriviLiaEntity.Suggestion> mSuggestionList=new ArrayList<PriviLiaEntity.Suggestion>();
    /**
     * Filled on the main thread from the suggestion worker's reply, then copied into
     * mSuggestionList by UPDATE_SUGGESTION_DATA.
     */
    public List<PriviLiaEntity.Suggestion> mTempList=new ArrayList<PriviLiaEntity.Suggestion>();
    /**
     * Static, so it outlives this activity instance. onResume starts a hot-list fetch only while
     * it is true, and clears it first so later resumes skip the fetch until it is set again.
     */
    public static boolean mIsRefresh=true;
    private EditText mSearchContent;
    private InputMethodManager mInputMethod;
    private Button mSearchBtn;
    /**
     * Holds the latest suggestion reply and is written from the worker thread.
     */
    private PriviLiaEntity.SuggestionResult mSuggestion;
    private RadioButton mSearchHotBtn;
    private ListView mSuggestionListView;
    private ListView mHistoryListView;
    private SuggestionAdapter mSuggestionAdapter;
    private HistoryAdapter mHistoryAdapter;
    private String mDefaultKeyword;
    private RadioGroup mSearchTagGroup;
    private ScrollView mHotScrollView;
    /**
     * Holds the latest hot-search reply and is written from the worker thread.
     */
    private PriviLiaEntity.SearchHostResult mSearchHotResult;
    private LinearLayout mSearchHotLayout;
    /**
     * Filled on the worker thread in getHotSearchList and read on the main thread by updateHot and
     * the hot-item click handlers.
     */
    private List<PriviLiaEntity.SearchHot> mHotList=new ArrayList<PriviLiaEntity.SearchHot>();
    /**
     * Three background colours, picked by a keyword's position in mHotList modulo 3.
     */
    private Integer mColor[]={R.color.one_search_hot_bg,R.color.two_search_hot_bg,R.color.three_search_hot_bg};
    /**
     * Recent keywords, newest at index 0, mirrored to SharedPreferences by saveObjectToShared.
     */
    private List<String> mKeywordList=new ArrayList<String>();
    /**
     * Cap on stored history entries, enforced in addHistory.
     */
    public static final int mHistoryCount=10;
    private ProgressDialog mProgressDialog;
    private LayoutInflater mInflater;
    private LinearLayout mFootView;
    private SharedPreferences mPreferences;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so every case below may touch views.
     */
    private Handler mHandler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case UPDATE_HOT_DATA:
                updateHot();
                break;
            case UPDATE_SUGGESTION_DATA:
                updateSuggestionList();
                break;
            case 11112:
                // 显示进度
                showProgressDialog();
                break;
            case 11113:
                // 隐藏进度
                hideProgressDialog();
                break;
            case 11116:
                // 网络错误码
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
                break;
            case 11118:
                // 服务器错误码
                String error_Detail = (String)msg.obj;
                // A null or empty error detail falls back to the generic load_error text.
                if (error_Detail==null||error_Detail.equals("")) {
                    Toast.makeText(mContext, R.string.load_error, Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
                }
                break;
            case 11820:
                // 请求超时
                String message=(String)msg.obj;
                // A timeout with no text falls back to the timeout string resource.
                if (message==null||message.equals("")) {
                    message=mContext.getResources().getString(R.string.timeout);
                }
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                break;
            }
        };
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tab);
        mContext=this;
        initComponent();
    }
    private void initComponent() {
        // Mode 0 is private to the app. History has to be loaded here, before any view is set up,
        // so the first addHistory or history tab view starts from stored data.
        mPreferences=getSharedPreferences("keywordshared", 0);
        readObjectFromShared();
        mSearchHotBtn=(RadioButton)findViewById(R.id.search_hot);
        mHotScrollView=(ScrollView)findViewById(R.id.search_hot_scroll);
        mSearchHotLayout=(LinearLayout)findViewById(R.id.search_result);
        mSearchContent=(EditText)findViewById(R.id.search_content);
        // Each change of the box text either hides the suggestion list or starts a new lookup,
        // including changes made by setText("") elsewhere in this class.
        mSearchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Hides the list when the text before the edit is blank, so stale suggestions are
                // not shown while the first character is typed.
                if(s.toString().trim().equals("")){
                    mSuggestionListView.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty and starts no lookup. Any other text starts
                // one lookup per edit, with the untrimmed string.
                if (s.toString().trim().length()==0) {
                    mSuggestionListView.setVisibility(View.GONE);
                }else{
                    getSuggestionList(s.toString());
                }
            }
        });
        // Used to close the soft keyboard before leaving the tab or starting a search.
        mInputMethod=(InputMethodManager)mSearchContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mSearchBtn=(Button)findViewById(R.id.searchbtn);
        mSearchBtn.setOnClickListener(this);
        mSearchTagGroup=(RadioGroup)findViewById(R.id.tag_group);
        mSearchTagGroup.setOnCheckedChangeListener(this);
        mSuggestionListView=(ListView)findViewById(R.id.suggestionList);
        mSuggestionListView.setDivider(null);
        mSuggestionListView.setOnItemClickListener(this);
        mHistoryListView=(ListView)findViewById(R.id.historyList);
        mHistoryListView.setOnItemClickListener(this);
        mHistoryListView.setDivider(null);
        mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onResume() {
        // Suggestions never survive a return to this tab.
        mSuggestionListView.setVisibility(View.GONE);
        if (mIsRefresh) {
            mIsRefresh=false;
            // Checking the hot button fires onCheckedChanged when the selection changes, which
            // shows the hot panel and hides history.
            mSearchHotBtn.setChecked(true);
            if (mSearchHotLayout!=null) {
                // The hot grid stays hidden until updateHot rebuilds it and makes it visible.
                mSearchHotLayout.setVisibility(View.INVISIBLE);
            }
            // Sent before the fetch starts, so the loading dialog is queued ahead of the hide
            // message the worker sends when it finishes.
            mHandler.sendEmptyMessage(11112);
            getHotSearchList();
            PriviLiaCommon.mCurrentTab=1;
        }
        super.onResume();
    }
    /**
     * The back key takes the user to StartActivity with the "switch_tab" action instead of leaving
     * the activity. Only its key-up is consumed; key-down and every other key go to the default
     * handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag=false;
        if (event.getAction()==KeyEvent.ACTION_UP) {
            if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
                Intent intent=new Intent(mContext,StartActivity.class);
                intent.setAction("switch_tab");
                startActivity(intent);
                flag=true;
            }else {
                flag=super.dispatchKeyEvent(event);
            }
        }else {
            flag=super.dispatchKeyEvent(event);
        }
        return flag;
    }
    @Override
    protected void onPause() {
        // Leaving this tab sets the refresh flags of the other tabs.
        MoreTab.mIsRefresh=true;
        CategoryTab.isRefresh=true;
        ShoppingCartTab.mIsRefresh=true;
        if(mInputMethod.isActive()){
            mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
        }
        // Clearing the box also triggers the TextWatcher, which hides suggestions for empty text.
        if (!mSearchContent.getText().toString().trim().equals("")) {
            mSearchContent.setText("");
        }
        mSuggestionListView.setVisibility(View.GONE);
        super.onPause();
    }
    /**
     * Runs on the main thread for UPDATE_SUGGESTION_DATA, after any copy into mTempList posted by
     * the same worker.
     */
    private void updateSuggestionList() {
        // The list is shown only if the box still has text when the message is handled, so a reply
        // that arrives after the box was cleared stays hidden.
        if (mSearchContent.getText().toString().trim().length()>0) {
            mSuggestionListView.setVisibility(View.VISIBLE);
        } else {
            mSuggestionListView.setVisibility(View.GONE);
        }
        mSuggestionListView.bringToFront();
        // An empty mTempList leaves mSuggestionList as it was. Otherwise the old entries are
        // replaced by the new ones.
        if (mTempList!=null&&mTempList.size()!=0) {
            if (mSuggestionList!=null&&mSuggestionList.size()!=0) {
                mSuggestionList.clear();
            }
            mSuggestionList.addAll(mTempList);
        }
        // The adapter is created once over mSuggestionList; later calls only notify it of the
        // in-place change.
        if (mSuggestionAdapter!=null) {
            mSuggestionAdapter.notifyDataSetChanged();
        }else {
            mSuggestionAdapter=new SuggestionAdapter(mContext, mSuggestionList);
            mSuggestionListView.setAdapter(mSuggestionAdapter);
        }
    }
    private void  showProgressDialog(){
        // A new dialog is built on each call and stored in mProgressDialog, where
        // hideProgressDialog finds it.
        mProgressDialog=new ProgressDialog(mContext);
        String loadingMessage=getResources().getString(R.string.loading);
        mProgressDialog.setMessage(loadingMessage);
        mProgressDialog.show();
    }
    private void hideProgressDialog(){
        // A hide with no dialog showing does nothing, so workers can send the hide message even
        // when no dialog was opened.
        if (mProgressDialog!=null) {
            mProgressDialog.dismiss();
            mProgressDialog=null;
        }
    }
    private void saveObjectToShared(){
        // The list is written with Java serialization into a byte buffer, then Base64-encoded so
        // it fits in a string preference.
        ByteArrayOutputStream baos=new ByteArrayOutputStream(3000);
        try {
            ObjectOutputStream oos=new ObjectOutputStream(baos);
            oos.writeObject(mKeywordList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If writing failed, the buffer's current contents are encoded anyway.
        String keyword=new String(Base64.encodeBase64(baos.toByteArray()));
        SharedPreferences.Editor editor=mPreferences.edit();
        // Clearing and committing first empties the whole "keywordshared" file before the single
        // "keywordlist" key is written back.
        editor.clear();
        editor.commit();
        editor.putString("keywordlist", keyword);
        editor.commit();
    }
    private void readObjectFromShared(){
        // An empty string stands for nothing stored, and mKeywordList then keeps its current
        // value.
        String keywordBase64=mPreferences.getString("keywordlist", "");
        if(!keywordBase64.equals("")){
            byte[] base64Bytes=Base64.decodeBase64(keywordBase64.getBytes());
            ByteArrayInputStream bais=new ByteArrayInputStream(base64Bytes);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bais);
                // Replaces mKeywordList with a new deserialized list. On any exception the
                // previous list stays in place.
                mKeywordList=(List<String>)ois.readObject();
                System.out.println("result = "+mKeywordList);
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
     * Runs on the main thread for UPDATE_HOT_DATA and rebuilds the hot grid from mHotList, two
     * keywords per inflated row. For example, 5 keywords give single=true and count=3: rows j=0
     * and j=1 hold indexes 0,1 and 2,3, and the last row shows index 4 alone.
     */
    private void updateHot() {
        // The box hint becomes the server's default keyword, which onClick searches when the box
        // is empty.
        mSearchContent.setHint(mDefaultKeyword);
        if (mHotList!=null&&mHotList.size()!=0) {
            // Old rows are removed so a refresh does not append a second copy of the grid.
            if(mSearchHotLayout.getChildCount()!=0){
                mSearchHotLayout.removeAllViews();
            }
            int count;
            boolean single;
            
          if (mHotList.size()%2==0) {
              single=false;
          }else {
              single=true;
          }
          if (mHotList.size()%2==0) {
              count=mHotList.size()/2;
          }else {
              count=mHotList.size()/2+1;
          }
                    for (int j = 0; j < count; j++) {
                        // Only the final row of an odd-sized list uses the single text view.
                        if (single&&j==count-1) {
                            View view=mInflater.inflate(R.layout.search_hot_item, null);
                            TextView singleText=(TextView)view.findViewById(R.id.single);
                            singleText.setVisibility(View.VISIBLE);
                            // Colour index is the keyword's position modulo 3. With 5 keywords,
                            // positions 0 to 4 get colours 0, 1, 2, 0, 1.
                            singleText.setBackgroundColor(mContext.getResources().getColor(mColor[j*2%3]));
                            singleText.setText(mHotList.get(j*2).keyword);
                            // The keyword is captured when the row is built.
                            final String keyword=mHotList.get(j*2).keyword;
                            singleText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mInputMethod.isActive()) {
                                        mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
                                    }
                                    mSearchContent.setText("");
                                    addHistory(keyword);
                                    mSuggestionListView.setVisibility(View.GONE);
                                    Intent intent=new Intent(mContext, SearchResultActivity.class);
                                    intent.putExtra("keyword", keyword);
                                    mContext.startActivity(intent);
                                }
                            });
                            mSearchHotLayout.addView(view);
                        } else {
                            View view=mInflater.inflate(R.layout.search_hot_item, null);
                            TextView oneText=(TextView)view.findViewById(R.id.one);
                            oneText.setVisibility(View.VISIBLE);
                            // The paired handlers look up their keywords in mHotList by index*2
                            // and index*2+1 when clicked, not when built.
                            final int index = j;
                            oneText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mInputMethod.isActive()) {
                                        mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
                                    }
                                    addHistory(mHotList.get(index*2).keyword);
                                    mSearchContent.setText("");
                                    mSuggestionListView.setVisibility(View.GONE);
                                    Intent intent=new Intent(mContext, SearchResultActivity.class);
                                    intent.putExtra("keyword", mHotList.get(index*2).keyword);
                                    mContext.startActivity(intent);
                                }
                            });
                            oneText.setBackgroundColor(mContext.getResources().getColor(mColor[j*2%3]));
                            TextView twoView=(TextView)view.findViewById(R.id.two);
                            twoView.setVisibility(View.VISIBLE);
                            twoView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mInputMethod.isActive()) {
                                        mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
                                    }
                                    addHistory(mHotList.get(index*2+1).keyword);
                                    mSearchContent.setText("");
                                    mSuggestionListView.setVisibility(View.GONE);
                                    Intent intent=new Intent(mContext, SearchResultActivity.class);
                                    intent.putExtra("keyword", mHotList.get(index*2+1).keyword);
                                    mContext.startActivity(intent);
                                }
                            });
                            twoView.setBackgroundColor(mContext.getResources().getColor(mColor[(j*2+1)%3]));
                            oneText.setText(mHotList.get(j*2).keyword);
                            twoView.setText(mHotList.get(j*2+1).keyword);
                            // Full-width paired rows, centred, with a 30-pixel bottom gap between
                            // them.
                            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
                                    , ViewGroup.LayoutParams.WRAP_CONTENT));
                            params.setMargins(0, 0, 0, 30);
                            params.gravity=Gravity.CENTER_HORIZONTAL;
                            view.setLayoutParams(params);
                            mSearchHotLayout.addView(view);
                        }
                    }
                }
        // The grid is made visible even when mHotList is empty, undoing the INVISIBLE set in
        // onResume.
        mSearchHotLayout.setVisibility(View.VISIBLE);

    }

    /**
     * The response fields are copied into activity fields on the worker thread. Each outcome then
     * sends the hide-progress message before its result or error message, so the dialog closes
     * first.
     */
    public void  getHotSearchList(){
        if(PriviLiaCommon.verifyNetwork(mContext)){
            new Thread(){
                @Override
                public void run() {
                    try {
                        // Blocking network call, kept off the main thread by the surrounding
                        // Thread.
                        mSearchHotResult=PriviLiaCommon.getPriviLiaInfo().getHotSearch();
                        if (mSearchHotResult!=null) {
                            if(mSearchHotResult.state.errorCode==0){
                                if (mSearchHotResult.hotList!=null) {
                                    mDefaultKeyword=mSearchHotResult.searchDefault;
                                    // mHotList is refilled in place before UPDATE_HOT_DATA is
                                    // queued, so updateHot reads the new list.
                                    if (mHotList!=null&&mHotList.size()!=0) {
                                        mHotList.clear();
                                    }
                                    mHotList.addAll(mSearchHotResult.hotList);
                                    mHandler.sendEmptyMessage(11113);
                                    mHandler.sendEmptyMessage(UPDATE_HOT_DATA);
                                }
                            }else{
                                // A non-zero error code passes the server's errorDetail to the
                                // 11118 case for display.
                                mHandler.sendEmptyMessage(11113);
                                Message message=new Message();
                                message.what=11118;
                                message.obj=mSearchHotResult.state.errorDetail;
                                mHandler.sendMessage(message);
                            }
                        }else{
                            // A null reply sends 11118 with no text, which shows the generic load
                            // error.
                            mHandler.sendEmptyMessage(11113);
                            mHandler.sendEmptyMessage(11118);
                        }
                    } catch (WeiboException e) {
                        mHandler.sendEmptyMessage(11113);
                        Message msg=new Message();
                        msg.what=11820;
                        // The exception's status code is used as a string resource id for the
                        // timeout message.
                        msg.obj=mContext.getResources().getString(e.getStatusCode());
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        }else{
            // Without a network no thread starts: the progress is hidden and the network error
            // toast is shown.
            mHandler.sendEmptyMessage(11113);
            mHandler.sendEmptyMessage(11116);
        }
    }
    /**
     * Called on every non-blank edit of the search box. Results land in mTempList on the main
     * thread, only while the box still holds the keyword looked up, and are copied by
     * UPDATE_SUGGESTION_DATA.
     */
    public void getSuggestionList(final String keyword){
        // Same message pattern as getHotSearchList, but no progress dialog is opened for
        // suggestions.
        if (PriviLiaCommon.verifyNetwork(mContext)) {
            // The shared client is shut down and cleared on the main thread before each new lookup
            // thread starts.
            if (Utility.mClient!=null) {
                Utility.mClient.getConnectionManager().shutdown();
                Utility.mClient=null;
            }
            new Thread(){
                @Override
                public void run() {
                    try {
                        // keyword is the untrimmed box text captured when the edit happened.
                        mSuggestion=PriviLiaCommon.getPriviLiaInfo().getSuggestion(keyword);
                        if (mSuggestion!=null) {
                            if (mSuggestion.state.errorCode==0) {
                                if (mSuggestion.suggestionList!=null&&mSuggestion.suggestionList.size()!=0) {
                                    final List<PriviLiaEntity.Suggestion> found=mSuggestion.suggestionList;
                                    // 在界面线程上换，排在 UPDATE_SUGGESTION_DATA 之前；
                                    // 输入已经变了的旧请求晚回来时不覆盖新的提示
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (!keyword.equals(mSearchContent.getText().toString())) {
                                                return;
                                            }
                                            if (mTempList!=null&&mTempList.size()!=0) {
                                                mTempList.clear();
                                            }
                                            mTempList.addAll(found);
                                        }
                                    });
                                }
                                // Sent even when the reply has no suggestions, so
                                // updateSuggestionList then shows whatever mTempList already
                                // holds.
                                mHandler.sendEmptyMessage(UPDATE_SUGGESTION_DATA);
                                mHandler.sendEmptyMessage(11113);
                            }else {
                                mHandler.sendEmptyMessage(11113);
                            }
                        }else {
                            mHandler.sendEmptyMessage(11113);
                        }
                    } catch (WeiboException e) {
                        mHandler.sendEmptyMessage(11113);
                        Message msg=new Message();
                        msg.what=11820;
                        msg.obj=mContext.getResources().getString(e.getStatusCode());
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            mHandler.sendEmptyMessage(11113);
            mHandler.sendEmptyMessage(11116);
        }
    }
    /**
     * A typed keyword wins. When the box is empty, the hint is searched instead. updateHot sets the
     * hint to the default keyword from the hot list. If both are blank, a toast asks for a
     * keyword.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.searchbtn:
                // Only the trimmed text is searched and saved to history.
                String keyword=mSearchContent.getText().toString().trim();
                // the hint is null when the server gave no default keyword
                String hint=mSearchContent.getHint()==null?"":mSearchContent.getHint().toString().trim();
                if (!keyword.equals("")) {
                    if (mInputMethod.isActive()) {
                        mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
                    }
                    // The keyword is saved to history before the box is cleared and the result
                    // screen opens.
                    addHistory(keyword);
                    mSearchContent.setText("");
                    mSuggestionListView.setVisibility(View.GONE);
                    Intent intent=new Intent(mContext, SearchResultActivity.class);
                    intent.putExtra("keyword", keyword);
                    mContext.startActivity(intent);
                } else {
                    if (!hint.equals("")) {
                        if (mInputMethod.isActive()) {
                            mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
                        }
                        addHistory(hint);
                        mSearchContent.setText("");
                        mSuggestionListView.setVisibility(View.GONE);
                        Intent intent=new Intent(mContext, SearchResultActivity.class);
                        intent.putExtra("keyword", hint);
                        mContext.startActivity(intent);
                    }else {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.search_keyword_null), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
    /**
     * Moves keyword to the front of the history, saves it and refreshes the history list.
     */
    private void addHistory(String keyword){
        // the home tab may have saved keywords since: start from the stored list
        readObjectFromShared();
        // Only the first equal entry is removed, and the keyword is then inserted at the front.
        // For example, [b, a, c] with "a" becomes [a, b, c].
        for (int i=0;i<mKeywordList.size();i++) {
            if (keyword.equals(mKeywordList.get(i))) {
                mKeywordList.remove(i);
                break;
            }
        }
        mKeywordList.add(0,keyword);
        // Adding to a full list of 10 gives 11 entries, and the entry at index 10 is dropped.
        if(mKeywordList.size()>mHistoryCount){
            // drop every entry beyond the limit
            for (int i = mHistoryCount; i < mKeywordList.size(); ) {
                mKeywordList.remove(i);
            }
        }
        // The list view is refreshed before saving, from the same in-memory list.
        updateListView();
        saveObjectToShared();
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.search_hot:
                mHistoryListView.setVisibility(View.GONE);
                mHotScrollView.setVisibility(View.VISIBLE);
                break;
            case R.id.search_history:
                mHotScrollView.setVisibility(View.GONE);
                // History is reloaded from preferences each time its tab is chosen, so entries
                // saved elsewhere show up.
                getSearchHistory();
                mHistoryListView.setVisibility(View.VISIBLE);
                break;
        }
    }
    private void getSearchHistory() {
        readObjectFromShared();
        updateListView();
    }
    /**
     * Builds a new HistoryAdapter over mKeywordList each time. The footer is added only when the
     * list is non-empty and has none, and removed once the list is empty; setAdapter follows the
     * footer change.
     */
    private void updateListView() {
        if (mHistoryAdapter!=null) {
            mHistoryAdapter.notifyDataSetChanged();
        }
        mHistoryAdapter=new HistoryAdapter(mContext, mKeywordList);
        if (mHistoryListView.getFooterViewsCount()==0&&mKeywordList!=null&&mKeywordList.size()!=0) {
            mFootView=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.history_footer_view, null);
            mHistoryListView.addFooterView(mFootView);
        }else if (mHistoryListView.getFooterViewsCount()>0&&(mKeywordList==null||mKeywordList.size()==0)) {
            mHistoryListView.removeFooterView(mFootView);
        }
        mHistoryListView.setAdapter(mHistoryAdapter);
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
            long arg3) {
        // Both lists share this listener, and the AdapterView's id tells which one was tapped.
        switch (arg0.getId()) {
            case R.id.suggestionList:
                if (mInputMethod.isActive()) {
                    mInputMethod.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
                }
                mSearchContent.setText("");
                mSuggestionListView.setVisibility(View.GONE);
                // Positions index mSuggestionList, the list the adapter shows, and the
                // suggestion's hits value goes along as "count".
                addHistory(mSuggestionList.get(arg2).name);
                Intent intent=new Intent(mContext, SearchResultActivity.class);
                intent.putExtra("keyword", mSuggestionList.get(arg2).name);
                intent.putExtra("count", mSuggestionList.get(arg2).hits);
                mContext.startActivity(intent);
                break;
            case R.id.historyList:
                // the footer row sits after the last keyword and clears the history
                if (arg2==mKeywordList.size()) {
                    mKeywordList.clear();
                    saveObjectToShared();
                    updateListView();
                } else {
                    // The result screen is opened first. addHistory then moves the tapped keyword
                    // to the top and saves it.
                    Intent historyintent=new Intent(mContext,SearchResultActivity.class);
                    historyintent.putExtra("keyword", mKeywordList.get(arg2));
                    mContext.startActivity(historyintent);
                    addHistory(mKeywordList.get(arg2));
                }
                break;
        }
    }
}
