/*
 * Lets the user link or unlink two microblog accounts, one through the sinaweibo client and one
 * through the tencentweibo client. Each account keeps its token, nickname and head image URL in
 * its own SharedPreferences file. initComponent reads both files and shows an account's unlink
 * button only when a token is stored, and from then on that button's visibility is the bound state
 * that onClick checks. Tapping an unbound sina row calls back into AuthDialogListener, while the
 * tencent row runs TencentAuthorizeActivity and returns through onActivityResult, which saves the
 * token, expiry and profile. Unlinking clears that account's whole file and restores the default
 * name and logo.
 */
package com.privilia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.global.FeatureFunction;
import com.privilia.global.ImageLoader;
import com.privilia.global.PriviLiaCommon;

import sinaweibo.DialogError;
import sinaweibo.WeiboDialogListener;
import sinaweibo.WeiboException;

import tencentweibo.TencentWeibo;
import tencentweibo.oauthv2.OAuthV2;

/**
 * 绑定
 */
public class ShareAccountActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout mBackBtn;						// 返回
	private Context mContext;							// 上下文
	
	/**
	 * Loads the heads stored at startup and is freed in onDestroy. The authorization callbacks
	 * draw through PriviLiaCommon.getImageLoader() instead.
	 */
	private ImageLoader mImageLoader = new ImageLoader();
	
	private Button mSinaBindBtn;						// 新浪微博解绑按钮
	private Button mQQBindBtn; 							// 腾讯微博解绑按钮
	private RelativeLayout mSinaLayout;					// 新浪微博版面
	private RelativeLayout mQQLayout;					// 腾讯微博版面
	/**
	 * Read once in initComponent; an empty value means the account is not bound.
	 */
	private String mSinaAccessToken;					// 新浪微博授权
	private String mQQAccessToken; 						// 腾讯微博授权
	private ImageView mSinaHeadImage;					// 新浪用户头像
	private ImageView mQQHeadImage;						// 腾讯用户头像
	private TextView mSinaNameText;						// 新浪用户昵称
	private TextView mQQNameText;						// 腾讯用户昵称
	
	/**
	 * The "accesstoken" key in this file decides whether the sina row shows as bound.
	 */
	private SharedPreferences mSinaPreferences;			// 新浪数据缓存
	private SharedPreferences mQQPreferences;			// 腾讯数据缓存
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setView(R.layout.bind);
		mContext = this;
		initComponent();
	}
	
	/**
	 * 初始化
	 */
	private void initComponent()
	{
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		
		mSinaBindBtn = (Button) findViewById(R.id.sina_bind_btn);
		mSinaBindBtn.setOnClickListener(this);
		mQQBindBtn = (Button) findViewById(R.id.tx_bind_btn);
		mQQBindBtn.setOnClickListener(this);
		
		mSinaLayout = (RelativeLayout) findViewById(R.id.sina_account);
		mSinaLayout.setOnClickListener(this);
		mQQLayout = (RelativeLayout) findViewById(R.id.qq_account);
		mQQLayout.setOnClickListener(this);
		
		mSinaHeadImage = (ImageView) findViewById(R.id.sinaicon);
		mQQHeadImage = (ImageView) findViewById(R.id.qqicon);
		mSinaNameText = (TextView) findViewById(R.id.sinaname);
		mQQNameText = (TextView) findViewById(R.id.qqname);
		
		// 读取缓存数据
		mSinaPreferences = getSharedPreferences("sinaaccount", MODE_PRIVATE);
		// An absent key yields the empty default, which counts as unbound.
		mSinaAccessToken = mSinaPreferences.getString("accesstoken", "");
		if (null != mSinaAccessToken && !mSinaAccessToken.equals(""))
		{
			String sinahead = mSinaPreferences.getString("sina_head", "");
			String sinaname = mSinaPreferences.getString("sina_nick", "");
			// VISIBLE marks the account as bound, and GONE lets a tap on the row start
			// authorization.
			mSinaBindBtn.setVisibility(View.VISIBLE);
			
			if (!sinahead.equals(""))
			{
				mQQHeadImage.setTag("sinahead");
        		// Uses this activity's own loader, whose buffer onDestroy passes to freeBitmap.
        		mImageLoader.getBitmap(mContext, mSinaHeadImage, null, sinahead, 0, false, true, false);
			}
			if (!sinaname.equals("")) mSinaNameText.setText(sinaname);
		}
		else
		{
			mSinaBindBtn.setVisibility(View.GONE);
		}
		
		mQQPreferences = getSharedPreferences("tencentaccount", MODE_PRIVATE);
		// Tencent keys carry a "tencent_" prefix, unlike the sina file's "accesstoken".
		mQQAccessToken = mQQPreferences.getString("tencent_accesstoken", "");
		if (null != mQQAccessToken && !mQQAccessToken.equals(""))
		{
			String qqhead = mQQPreferences.getString("tencent_head", "");
			String qqname = mQQPreferences.getString("tencent_nick", "");
			mQQBindBtn.setVisibility(View.VISIBLE);
			
			if (!qqhead.equals(""))
			{
				mQQHeadImage.setTag("qqhead");
				mImageLoader.getBitmap(mContext, mQQHeadImage, null, qqhead, 0, false, true, false);
			}
			if (!qqname.equals("")) mQQNameText.setText(qqname);
		}
		else
		{
			mQQBindBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// 释放资源
		mSinaHeadImage.setImageBitmap(null);
		mQQHeadImage.setImageBitmap(null);
		// Only this activity's loader buffer is passed here; the PriviLiaCommon loader used by the
		// authorization callbacks is left as it is.
		FeatureFunction.freeBitmap(mImageLoader.getImageBuffer());
		
		System.gc();
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
			{
				finish();
				break;
			}
			case R.id.sina_account:
			{
				// Only an unbound row starts authorization; a tap on a bound row does nothing.
				if (mSinaBindBtn.getVisibility() == View.GONE)
				{
					// Without a network, an alert with a do-nothing OK button is shown instead of
					// the authorization dialog.
					if (PriviLiaCommon.getNetWorkState())
					{
						// The outcome arrives later through AuthDialogListener, not as a return
						// value.
						PriviLiaCommon.GetWeiboInstance().authorize(ShareAccountActivity.this, 
								new AuthDialogListener());
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ShareAccountActivity.this);
						builder.setIcon(R.drawable.alert_dialog_icon)
								.setTitle(getResources().getString(R.string.network_error))
								.setPositiveButton(getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {}
										});
						builder.show().setOwnerActivity(ShareAccountActivity.this);
					}
				}
				break;
			}
			case R.id.sina_bind_btn:
			{
				// clear removes every key in the sina file, so the next initComponent finds no
				// token and shows the row as unbound.
				SharedPreferences.Editor sinaEditor = mSinaPreferences.edit();
				sinaEditor.clear();
				sinaEditor.commit();
				
				mSinaNameText.setText(mContext.getResources().getString(R.string.sinaweibo));
				mSinaHeadImage.setImageResource(R.drawable.sina_logo);
				mSinaBindBtn.setVisibility(View.GONE);
				
				break;
			}
			case R.id.qq_account:
			{
				if (mQQBindBtn.getVisibility() == View.GONE)
				{
					// 用于登录授权的Activity
					if (PriviLiaCommon.verifyNetwork(mContext))
					{
						Intent intent = new Intent(ShareAccountActivity.this, 
								TencentAuthorizeActivity.class);
				        // Passes the shared tencent client's current OAuth object under "oauth";
				        // onActivityResult reads the updated object back under the same key.
				        intent.putExtra("oauth", PriviLiaCommon.GetTencentWeiboInstance().getOAtuth());
				        // Request code 2 is matched in onActivityResult together with result code
				        // 2.
				        startActivityForResult(intent, 2);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ShareAccountActivity.this);
						builder.setIcon(R.drawable.alert_dialog_icon)
								.setTitle(getResources().getString(R.string.network_error))
								.setPositiveButton(getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {}
										});
						builder.show().setOwnerActivity(ShareAccountActivity.this);
					}
				}
				break;
			}
			case R.id.tx_bind_btn:
			{
				// Clears every key in the tencent file, including token, expiry, user id, nick and
				// head.
				SharedPreferences.Editor qqEditor = mQQPreferences.edit();
				qqEditor.clear();
				qqEditor.commit();
				
				mQQNameText.setText(mContext.getResources().getString(R.string.tx_weibo));
				mQQHeadImage.setImageResource(R.drawable.tencent_icon);
				mQQBindBtn.setVisibility(View.GONE);
				
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Ignores the values Bundle and writes nothing to mSinaPreferences; it only refreshes the sina
	 * row and marks it bound by showing the unlink button.
	 */
	public class AuthDialogListener implements WeiboDialogListener {

		@Override
		public void onComplete(Bundle values)
		{
			// Name and head come from PriviLiaCommon fields. A null or empty value leaves the
			// current text or image as it is.
			if (null != PriviLiaCommon.mSinaScreenName && !PriviLiaCommon.mSinaScreenName.equals(""))
        	{
				mSinaNameText.setText(PriviLiaCommon.mSinaScreenName);
        	}
        	if (null != PriviLiaCommon.mSinaHead && !PriviLiaCommon.mSinaHead.equals(""))
        	{
        		PriviLiaCommon.getImageLoader().getBitmap(mContext, mSinaHeadImage, 
        				null, PriviLiaCommon.mSinaHead, 0, false, true, false);
        	}
        	mSinaBindBtn.setVisibility(View.VISIBLE);
		}

		/**
		 * The error, cancel and exception callbacks only show a toast, so the row stays unbound
		 * and can be tapped again.
		 */
		@Override
		public void onError(DialogError e) {
			Log.d("TAG", e.getMessage());
			Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * 读取腾讯微博授权结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other request or result code is ignored.
		if (requestCode == 2 && resultCode == 2)
		{
			OAuthV2 oauth = (OAuthV2) data.getExtras().getSerializable("oauth");
			// Status 0 is taken as success; any other status leaves the file, the shared fields
			// and the row unchanged.
			if (oauth.getStatus() == 0)
			{
				PriviLiaCommon.GetTencentWeiboInstance().setOAuth(oauth);
				
				// 设置过期时间.
				long expires = System.currentTimeMillis() + Long.parseLong(oauth.getExpiresIn()) * 1000;
				
				// This is the same file initComponent reads.
				mQQPreferences = mContext.getSharedPreferences("tencentaccount", Context.MODE_PRIVATE);
				// This editor collects the token, expiry, user id and profile, and the commit
				// below writes them together.
				SharedPreferences.Editor editor = mQQPreferences.edit();
				PriviLiaCommon.mTencentAccessToken = oauth.getAccessToken();
				// The expiry is absolute time in milliseconds; an expires-in of 3600 seconds gives
				// the current time plus 3,600,000.
				PriviLiaCommon.mTencentExpiredTime = expires;
				PriviLiaCommon.mTencentUserId = oauth.getOpenid();// 获得用户短id.
				
				editor.putString("tencent_accesstoken", oauth.getAccessToken());
				editor.putLong("tencent_expires_in", expires);
				editor.putString("tencent_userid", oauth.getOpenid());
				
				// A null user still lets the token be committed, so the row shows as bound with no
				// stored nick or head.
				TencentWeibo.User user = PriviLiaCommon.GetTencentWeiboInstance().showUser();
				if (null != user)
				{
					editor.putString("tencent_nick", user.screenName);
					editor.putString("tencent_head", user.headimgUrl);
					
					PriviLiaCommon.mTencentScreenName = user.screenName;
					PriviLiaCommon.mTencentHead = user.headimgUrl;
					
					// A null or empty head or nick leaves the current image or text on screen.
					if (null != PriviLiaCommon.mTencentHead && !PriviLiaCommon.mTencentHead.equals(""))
                	{
                		PriviLiaCommon.getImageLoader().getBitmap(mContext, mQQHeadImage, null, 
                				PriviLiaCommon.mTencentHead, 0, false, true, false);
                	}
					if (null != PriviLiaCommon.mTencentScreenName && !PriviLiaCommon.mTencentScreenName.equals(""))
                	{
                		mQQNameText.setText(PriviLiaCommon.mTencentScreenName);
                	}
				}
				// commit writes synchronously before the unlink button marks the account as bound.
				editor.commit();
				mQQBindBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = true;
		// Back key release finishes the activity and reports the event as handled; every other
		// event goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{ // back key
			finish();
		}
		else
		{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
}
