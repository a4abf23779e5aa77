/*
 * Shows a list of previously scanned products, kept in SharedPreferences as a Java-serialized List
 * encoded to Base64 text. On creation the list is read from "historyshared" and bound to a
 * ScanHistoryAdapter. Tapping a row opens ProductDetailActivity for a result, and a RESULT_OK
 * return reloads the list from storage. The clear button opens a custom confirmation dialog whose
 * OK empties the list, refreshes the adapter and writes the empty list back. On destroy, row
 * images are reset to a default cover and the adapter's image buffer is released.
 */
package com.privilia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.adapter.ScanHistoryAdapter;
import com.privilia.global.FeatureFunction;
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

/*
 * @category 扫描历史
 */
public class ScanHistoryActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    /**
     * Starts as an empty list, so it is non-null when nothing is stored. readObjectFromShared
     * replaces the reference with the deserialized list.
     */
    private List<PriviLiaEntity.Product> mHistoryList = new ArrayList<PriviLiaEntity.Product>();
    private Context mContext;
    private ScanHistoryAdapter mAdapter;
    private ListView mListView;
    /**
     * The confirmation dialog currently built by createClearDialog; its OK button dismisses it and
     * sets it to null.
     */
    private AlertDialog mClearDialog;
    private SharedPreferences mPreferences ; 
    /*组件*/
    
    private LinearLayout mBackBtn;
    private Button mClearBtn;
    /*const*/
    private final int REQUEST_REFRESH = 6320;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.scan_history);
        mContext = this;
        initComponent();
    }
    
    /*
     * 初始化组件
     */
    private void initComponent(){
        mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);
        
        mClearBtn = (Button) findViewById(R.id.clearbtn);
        mClearBtn.setOnClickListener(this);
        
        mListView = (ListView) findViewById(R.id.history_list);
        // A zero (transparent) cache colour hint keeps the list from painting a solid colour
        // behind rows while it scrolls.
        mListView.setCacheColorHint(0x00000000);
        mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.app_list_corner_shape);
        mPreferences = getSharedPreferences("historyshared", MODE_PRIVATE);
        // The stored list must be loaded before updateListView builds the adapter over
        // mHistoryList.
        readObjectFromShared();
        updateListView();
    }
    
    /*
     * 保存对象到SharePerference
     */
    private void saveObjectToShared(){
        // 3000 is only the starting buffer size; the stream grows as needed. The whole list is
        // serialized, then Base64-encoded so the bytes fit in a string preference.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);

        ObjectOutputStream oos;
        try {
          oos = new ObjectOutputStream(baos);
          oos.writeObject(mHistoryList);  
        } catch (IOException e) {
          e.printStackTrace();
        }
        String keyword = new String(Base64.encodeBase64(baos.toByteArray()));
        SharedPreferences.Editor mPerEditor = mPreferences.edit();
        // The file is cleared and committed before the new value is written, so afterwards it
        // holds only "historylist".
        mPerEditor.clear();
        mPerEditor.commit();
        mPerEditor.putString("historylist", keyword);
        mPerEditor.commit();
    }

    /*
     * 读取SharePerference对象
     */
    @SuppressWarnings("unchecked")
    private void readObjectFromShared(){
        // The empty default means nothing is stored, and mHistoryList is left as it is. When
        // decoding or deserializing fails, the exception is printed and the list also keeps its
        // previous contents.
        String keyword = mPreferences.getString("historylist", "");
        if(!keyword.equals("")){
          byte[] base64Bytes = Base64.decodeBase64(keyword.getBytes());
          ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
          ObjectInputStream ois;
          try {
             ois = new ObjectInputStream(bais);  
             mHistoryList = (List<PriviLiaEntity.Product> )ois.readObject();   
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
    
    /*
     * 清楚历史
     */
    private void clearScanHistory(){
        // An empty list leaves both the adapter and the stored value untouched.
        if(mHistoryList == null || mHistoryList.size() == 0){
            return;
        }
        mHistoryList.clear();
        // mAdapter is non-null here, because updateListView always creates it during
        // initComponent.
        mAdapter.notifyDataSetChanged();
        saveObjectToShared();
    }
    
    /*
     * 更新listview (non-Javadoc)
     */
    private void updateListView(){
        // A new adapter is always built, so it receives the current mHistoryList reference, which
        // readObjectFromShared may have replaced.
        mListView.setVisibility(View.VISIBLE);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mAdapter = new ScanHistoryAdapter(mContext, mHistoryList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = true;
        // Hardware back finishes without setting a result, unlike the on-screen back button, which
        // sets RESULT_OK.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            dispatch = super.dispatchKeyEvent(event);
        }

        return dispatch;
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                    setResult(RESULT_OK);
                    finish();
                    break;
            case R.id.clearbtn:
                    createClearDialog(mContext);
                    break;
            default:
                break;
        }
    }
    
    /***
     * 创建清除对话框
     * @param context
     */
    @SuppressWarnings("deprecation")
    private void createClearDialog(Context context){
        // The dialog layout is inflated with no parent, and its confirm text and OK label are
        // replaced with the clear-history strings.
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View serviceView = inflate.inflate(R.layout.exitdailog, null);
        TextView comfirm = (TextView) serviceView.findViewById(R.id.confirmText);
        comfirm.setText(context.getResources().getString(R.string.confirm_scan_text));
        
        Button btnOK = (Button) serviceView.findViewById(R.id.btnExitOK);
        btnOK.setText(context.getResources().getString(R.string.clear_history));
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // OK dismisses the dialog and drops the reference before the history is cleared
                // and saved.
                if (mClearDialog != null) {
                    mClearDialog.dismiss();
                    mClearDialog = null;
                }
                
                clearScanHistory();
            }
        });

        Button btnCancel = (Button) serviceView.findViewById(R.id.btnExitCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel keeps the reference; the next createClearDialog call overwrites it.
                if (mClearDialog != null) {
                    mClearDialog.cancel();
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        mClearDialog = builder.create();
        mClearDialog.show();
        // The custom view is set after show(), so it replaces the dialog's default content.
        mClearDialog.setContentView(serviceView);
        // The view gets a fixed size of 260 by 130 dp, converted to pixels for this device by
        // dip2px.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FeatureFunction.dip2px(context, 260.0F), FeatureFunction.dip2px(context, 130.0F));
        serviceView.setLayoutParams(layout);
    }
    


    // listview 点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, ProductDetailActivity.class);
        // The product goes in as an extra; it is Serializable, since the whole list passes through
        // ObjectOutputStream. isHistory marks that the detail screen was opened from the history
        // list.
        intent.putExtra("product", mHistoryList.get(position));
        intent.putExtra("isHistory", true);
        startActivityForResult(intent, REQUEST_REFRESH);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_REFRESH:
                    // 判断结果码 resultCode 是否合法，RESULT_OK 为-1，RESULT_CANCELED 为 0   
                    if (resultCode == RESULT_OK){
                        // The list is emptied before reloading, so if the stored value is empty or
                        // fails to decode, the list stays empty rather than showing stale rows.
                        if(mHistoryList != null && mHistoryList.size() != 0){
                            mHistoryList.clear();
                        }
                        readObjectFromShared();
                        updateListView();
                    }
                    break;  
            default:   
                break;   
        }   

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        
        // Images are released before super.onDestroy tears down the views.
        freeBitmap();
        System.gc();
        super.onDestroy();
    }
    
    private void freeBitmap(){
        if(mAdapter == null || mHistoryList == null){
            return;
        }
        for (int i = 0; i < mHistoryList.size(); i++) {
            // Rows are tagged with their position. findViewWithTag finds only rows currently
            // attached to the list, so the others return null and are skipped.
            ImageView imageView = (ImageView) mListView.findViewWithTag(i);
            if (imageView != null) {
                imageView.setImageBitmap(null);
                imageView.setImageResource(R.drawable.shop_default_cover);
            }
        }
        // Releases the adapter's cached bitmaps once the visible image views no longer show them.
        FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
    }
    
}
