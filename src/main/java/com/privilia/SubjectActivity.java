/*
 * Shows the products of one subject, given by the "subjectId" long extra, in a list. onCreate
 * posts code 11112 to the handler, which shows a progress dialog and starts a worker thread that
 * fetches the products, appends them to mSubjectList and posts a result code back: 11113 success,
 * 11116 no network, 11118 server error, 11820 exception. The handler then hides the dialog and
 * either fills the list or shows a toast. Tapping a row opens the product's detail screen, and
 * leaving releases the row images.
 */
package com.privilia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.privilia.adapter.ScanHistoryAdapter;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

public class SubjectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context mContext;
	private LinearLayout mBackBtn;
	private ListView mListView;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private ScanHistoryAdapter mAdapter;
	/**
	 * Request code passed when opening a product's detail screen.
	 */
	private final int REQUEST_REFRESH = 6320;
	
	private long mSubjectId;
	private List<PriviLiaEntity.Product> mSubjectList = new ArrayList<PriviLiaEntity.Product>();
	
	public SubjectActivity() {
		
		// Built in the constructor, so the handler binds to the thread that creates the activity
		// and the worker thread's messages run there, where the dialog and views may be touched.
		mHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		super.handleMessage(msg);
	    		switch (msg.what) {
	    		    case 11112:
	    			    // 开始请求数据
	    			     showProgressDialog();
		                 
	    			     getSubjectList();
	    			     break;
	    			     
	    		    case 11113:
	    		    	 // request data and initialize list view finished
	    		    	 hideProgressDialog();
	    		    	 updateListView();
	    		    	 break;
	    		    	 
	    		    case 11116:
	    		    	 // hide process dialog
	    		    	 hideProgressDialog();
	    			     // show network not available Toast
	    			     Toast.makeText(mContext, 
								        R.string.network_error,
								        Toast.LENGTH_LONG).show();
	    			     break;
	    			     
	    		   // Server-side failure: the reply's errorDetail is shown when present, otherwise
	    		   // the generic load_error text.
	    		   case 11118:
	    			   {
	    				   hideProgressDialog();
	    				   
	    				   String msgObj = (String)msg.obj;
		    		       if ((msgObj != null) && (!msgObj.equals(""))) {
		                         Toast.makeText(mContext, msgObj, Toast.LENGTH_LONG).show();
		       		       }
		    		       
		    		       else {
		    		    	    // show get data failed Toast
			                    Toast.makeText(mContext, 
								               R.string.load_error,
								               Toast.LENGTH_LONG).show();
		    		       }
	    			   }
		    		    
	    			   break;
	    			   
	    		   // Exception path: msg.obj holds a string looked up with the exception's status
	    		   // code as a resource id; a null or empty text falls back to the timeout
	    		   // message.
	    		   case 11820:
	    			   {
	    				   hideProgressDialog();
	    				   
	    				   String msgObj = (String)msg.obj;
		    		       if ((msgObj == null) || (msgObj.equals(""))) {
		    		    	   
		                        msgObj = mContext.getResources().getString(R.string.timeout);
		       		       }
		    		       
		    		       Toast.makeText(mContext, 
				                          msgObj,
				                          Toast.LENGTH_LONG).show();
		    		       
	    			   }
	    			   
	    			   break;
	    	    }
	    	}		
	    };
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setView(R.layout.subject_page);
		
		mContext = this;
		
		initComponent();
		
		// Loading is queued through the handler rather than called directly, so it runs after
		// onCreate returns.
		mHandler.sendEmptyMessage(11112);
		
	}
	
	
	private void initComponent() {
		
		mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		
		mListView = (ListView)findViewById(R.id.product_list);
		
		mListView.setCacheColorHint(0);
		mListView.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);
		mListView.setSelector(R.drawable.app_list_corner_shape);
		
		Intent intent = this.getIntent();
		// Defaults to 0 when the extra is absent, and that id is still sent to the server.
		mSubjectId = intent.getLongExtra("subjectId", 0);
	}
	
	private void showProgressDialog() {
		
		mProgressDialog = new ProgressDialog(mContext);
		String msg = getResources().getString(R.string.loading);
	    mProgressDialog.setMessage(msg);
	    mProgressDialog.show();
	}
	
	
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
		    mProgressDialog.dismiss();
		    mProgressDialog = null;
		}
	}
	
	
	private void updateListView() {
		
		mListView.setVisibility(View.VISIBLE);
		
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
				
		// Each call sets a new adapter over the shared mSubjectList, so the list shows its current
		// contents.
		mAdapter = new ScanHistoryAdapter(mContext, mSubjectList);
		
		mListView.setAdapter(mAdapter);
				
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back acts on key release and finishes without the RESULT_OK that the on-screen back
		// button sets.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
	
	
	public void onClick(View view) {
		
		switch(view.getId()) {
		  case R.id.back_btn:
			   setResult(Activity.RESULT_OK);
			   finish();
			   break;
			   
		  default:
			   break;
		}
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new  Intent(mContext, ProductDetailActivity.class);
		
		// position indexes mSubjectList directly, matching the adapter built on the same list.
		PriviLiaEntity.Product product = mSubjectList.get(position);
		
		intent.putExtra("product", product);
		intent.putExtra("isHistory", true);
		
		this.startActivityForResult(intent, REQUEST_REFRESH);
		
	}

	
	private void getSubjectList() {

		if (PriviLiaCommon.verifyNetwork(mContext)) {
			
			new Thread() {
				
				@Override
				public void run() {
					
					PriviLiaEntity.SubjectSaleList list;
					
					try {
						
						list = PriviLiaCommon.getPriviLiaInfo().getSubjectProductByID(mSubjectId);
						
						if (list != null) {
							if ((list.state.errorCode == 0) ) {
							    if (list.productList != null) {
							    	// A null productList still counts as success and leads to an
							    	// empty list.
							    	mSubjectList.addAll(list.productList);
							    }
							    
								// update list view
						        mHandler.sendEmptyMessage(11113);
							}
							else {
								
								Message msg = new Message();
								 msg.what = 11118;
								 msg.obj = list.state.errorDetail;
								
								mHandler.sendMessage(msg);
							}
						} 
						
						else {
							// A null reply sends 11118 with no obj, so the generic load_error text
							// is shown.
							mHandler.sendEmptyMessage(11118);
						}
								
					} catch (WeiboException e) {
						
						Message msg = new Message();
						 msg.what = 11820;
						 msg.obj = mContext.getResources().getString(e.getStatusCode());
						
						mHandler.sendMessage(msg);
					}
					
				}
			}.start();
			
		}
		
		else {
			// Without a network no thread starts; the handler only hides the dialog already shown
			// and toasts.
			mHandler.sendEmptyMessage(11116);
		} 
	}
	
	
	@Override
	protected void onDestroy() {
		
		// The dialog is dismissed before the window goes away so it is not left attached to a
		// destroyed activity.
		hideProgressDialog();
		freeBitmap();
		System.gc();
		
		super.onDestroy();
	}
	
	
    private void freeBitmap() {
    	
    	// Nothing to release before the first list has been shown.
    	if ((mAdapter == null) || (mSubjectList == null)) {
    		return;
    	}
     
        for(int i = 0; i < mSubjectList.size(); i++){
        	 // Rows are found by their integer position tag; rows not in the view tree return null
        	 // and are skipped, while found ones are reset to the default cover before the
        	 // adapter's image buffer is released.
        	 ImageView imageView = (ImageView)mListView.findViewWithTag(i);
        	 if (imageView != null) {
        	     imageView.setImageBitmap(null);
        	     imageView.setImageResource(R.drawable.shop_default_cover);
        	 }
        }
        
        FeatureFunction.freeBitmap(mAdapter.getImageBuffer());
      
    }

}
