/*
 * Lists the delivery types offered for the address passed in and forwards the chosen one to
 * PayWayActivity. onCreate posts a start code to mHandler, which shows a progress dialog and calls
 * getDeliveryType. That method fetches on a worker thread and posts a result code back, so the
 * dialog, toasts and row building all run in handleMessage on the main thread. On success updata
 * builds one row per type and preselects the first, and row taps update mDeliveryType. A type with
 * id 3 also carries a radio group that sets mDeliveryOption, which is sent on only when that type
 * is chosen.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import java.util.ArrayList;
import java.util.List;

import sinaweibo.WeiboException;

public class DeliveryTypeActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	private LinearLayout mBackBtn;
	private Button mNextBtn;
	private LinearLayout mDelieryLayout;

	private LayoutInflater mInflater;
	/**
	 * Currently selected delivery type; updata sets it to the first row, each row tap replaces it,
	 * and the Next button reads it.
	 */
	private PriviLiaEntity.Status mDeliveryType;
	private PriviLiaEntity.Delivery mDelivery;
	private PriviLiaEntity.Address mAddress;
	private ProgressDialog mProgressDialog;
	private long mAreaId;
	/**
	 * Values stored in mDeliveryOption and passed on as the "deliveryoption" long extra;
	 * DELIVERY_NO holds until a radio button in a type 3 row is checked.
	 */
	public static final int DELIVERY_WORD_DAY = 3434;
	public static final int DELIVERY_WEEK_DAY = 3435;
	public static final int DELIVERY_NO = 3436;
	/**
	 * Filled by the worker thread in getDeliveryType and read by updata only after the 11113
	 * message, so the handler post orders the write before the read.
	 */
	private List<PriviLiaEntity.Status> mDeliveryList = new ArrayList<PriviLiaEntity.Status>();
	private long mDeliveryOption = DELIVERY_NO;

	/**
	 * Receives on the main thread the codes sent by getDeliveryType; every result code dismisses
	 * the progress dialog before updating the screen.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String error_Detail;
			switch (msg.what) {

			// start loading
			case 11112:
				showProgressDialog();
				getDeliveryType();
				break;

			// load error
			case 11118:
				hideProgressDialog();
				error_Detail = (String) msg.obj;
				if (null == error_Detail || error_Detail.equals("")) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.load_error), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, error_Detail, Toast.LENGTH_LONG).show();
				}
				break;

			// load finished
			case 11113:
				hideProgressDialog();
				updata();
				break;

			// no network
			case 11116:
				hideProgressDialog();
				Toast.makeText(mContext, mContext.getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
				break;
			// request failed or timed out
			case 11820:
				hideProgressDialog();
				String msg_timeout = (String) msg.obj;
				if (null == msg_timeout || msg_timeout.equals("")) {
					msg_timeout = mContext.getResources().getString(R.string.timeout);
				}
				Toast.makeText(mContext, msg_timeout, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.delivery_page);
		mContext = this;
		initComponent();
		mHandler.sendEmptyMessage(11112);
	}

	private void initComponent() {
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mNextBtn = (Button) findViewById(R.id.nextbtn);
		mNextBtn.setOnClickListener(this);
		mDelieryLayout = (LinearLayout) findViewById(R.id.delivery_name_layout);
		// The district id of this address is the only request parameter that getDeliveryType
		// sends.
		mAddress = (PriviLiaEntity.Address) getIntent().getSerializableExtra("address");
		mAreaId = mAddress.district.id;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		String message = getResources().getString(R.string.loading);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();

	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Each row is inflated and appended to mDelieryLayout in list order, so child j of that layout
	 * matches list entry j, which the row click handler relies on. For three types, two divider
	 * lines are added, one under each of the first two rows.
	 */
	private void updata() {
		if (mDeliveryList == null || mDeliveryList.size() == 0) {
			return;
		}
		for (int i = 0; i < mDeliveryList.size(); i++) {
			View view = mInflater.inflate(R.layout.cart_delivery_type_item, null);
			LinearLayout rootlayout = (LinearLayout) view;
			final RelativeLayout typeLayout = (RelativeLayout) view.findViewById(R.id.type_layout);
			final LinearLayout fastLayout = (LinearLayout) view.findViewById(R.id.fast_layout);
			TextView typename = (TextView) view.findViewById(R.id.delivery_name);
			typename.setText(mDeliveryList.get(i).name);
			if (i < mDeliveryList.size() - 1) {
				ImageView imageView = new ImageView(mContext);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				// 控制图片的宽
						ViewGroup.LayoutParams.FILL_PARENT,
						// 控制图片的高
						ViewGroup.LayoutParams.WRAP_CONTENT);
				imageView.setLayoutParams(params);
				imageView.setImageResource(R.drawable.detail_line);
				rootlayout.addView(imageView);
			}

			final int index = i;
			// The first row starts selected and becomes mDeliveryType, so Next works without a
			// tap.
			if (i == 0) {
				typeLayout.setSelected(true);
				mDeliveryType = mDeliveryList.get(i);
			} else {
				typeLayout.setSelected(false);
			}

			typeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Walks all rows so exactly one is selected; every other row also hides its
					// fast options, even if they were showing.
					for (int j = 0; j < mDelieryLayout.getChildCount(); j++) {

						if (j == index) {
							mDelieryLayout.getChildAt(j).findViewById(R.id.type_layout).setSelected(true);
							mDeliveryType = mDeliveryList.get(index);
							// The fast options are shown only when the tapped row is type id 3,
							// the one that has them.
							if (mDeliveryList.get(index).id != 3) {
								((LinearLayout) mDelieryLayout.getChildAt(j).findViewById(R.id.fast_layout)).setVisibility(View.GONE);
							} else {
								((LinearLayout) mDelieryLayout.getChildAt(j).findViewById(R.id.fast_layout)).setVisibility(View.VISIBLE);
							}
						} else {
							mDelieryLayout.getChildAt(j).findViewById(R.id.type_layout).setSelected(false);
							((LinearLayout) mDelieryLayout.getChildAt(j).findViewById(R.id.fast_layout)).setVisibility(View.GONE);
						}

					}
				}

			});
			// Only a type with id 3 gets the radio group; its options start visible only when that
			// type is first in the list, matching the preselection above.
			if (mDeliveryList.get(i).id == 3) {

				if (i == 0) {
					fastLayout.setVisibility(View.VISIBLE);
				} else {
					fastLayout.setVisibility(View.GONE);
				}
				View itemview = mInflater.inflate(R.layout.fast_item, null);

				final RadioGroup group = (RadioGroup) itemview.findViewById(R.id.fast_group);
				// The checked button maps onto one of the three option constants; the value is
				// kept after switching to another type but is only sent when type 3 is chosen.
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {

						case R.id.word_day:
							mDeliveryOption = DELIVERY_WORD_DAY;
							break;
						case R.id.week_day:
							mDeliveryOption = DELIVERY_WEEK_DAY;
							break;
						case R.id.no_limit:
							mDeliveryOption = DELIVERY_NO;
							break;

						default:
							break;
						}

					}

				});
				fastLayout.addView(itemview);
			}

			mDelieryLayout.addView(view);

		}

	}

	/**
	 * Back key release just finishes, without the RESULT_OK that the on-screen back button sets.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back_btn:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.nextbtn:
			// It stays null when loading failed or returned no types, because updata then
			// preselects nothing.
			if (mDeliveryType == null) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.please_choose_delivery), Toast.LENGTH_LONG).show();
				break;
			}
			intent = new Intent(mContext, PayWayActivity.class);
			if (mDeliveryType.id == 3) {
				intent.putExtra("deliveryoption", mDeliveryOption);
			}
			intent.putExtra("delivery", mDeliveryType);
			intent.putExtra("address", mAddress);
			// The product extra received by this screen is passed through unchanged with the
			// chosen type and address; this activity is not finished, so back returns here.
			intent.putExtra("product", getIntent().getSerializableExtra("product"));
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Posts 11116 without starting a thread when there is no network. Otherwise a worker thread
	 * requests the types for mAreaId: a null response posts 11118, a nonzero errorCode posts 11118
	 * with the server's errorDetail, and success replaces the contents of mDeliveryList before
	 * posting 11113.
	 */
	private void getDeliveryType() {
		if (PriviLiaCommon.verifyNetwork(mContext)) {
			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						mDelivery = PriviLiaCommon.getPriviLiaInfo().getDelivery(mAreaId);
						if (mDelivery == null) {
							mHandler.sendEmptyMessage(11118);
						} else {
							if (mDelivery.state.errorCode == 0) {

								if (mDelivery.deliveryList != null) {
									if (null != mDeliveryList && 0 != mDeliveryList.size()) {
										mDeliveryList.clear();
									}
									mDeliveryList.addAll(mDelivery.deliveryList);
								}
								mHandler.sendEmptyMessage(11113);
							} else {
								Message message = new Message();
								message.what = 11118;
								message.obj = mDelivery.state.errorDetail;
								mHandler.sendMessage(message);
							}

						}

					} catch (WeiboException e) {

						Message msg = new Message();
						msg.what = 11820;
						// The exception's status code is used as a string resource id, and that
						// text becomes the message shown by the 11820 case.
						msg.obj = mContext.getResources().getString(e.getStatusCode());

						mHandler.sendMessage(msg);
					}

				}

			};
			thread.start();
		} else {
			mHandler.sendEmptyMessage(11116);
		}

	}

}
