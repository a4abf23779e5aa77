/*
 * Collects a delivery address and either creates it or edits an existing one, chosen by the
 * boolean "ismodify" intent extra. Province, city and district are picked from dialogs. Their
 * lists come from PriviLiaCommon.mAreaMap, keyed by parent area id (0 for the top level), and
 * getArea fills that map on a background thread. In add mode the map SDK's first location fix goes
 * to getAreaByLocation to prefill the three areas. Worker threads hand all view changes to
 * mHandler as message codes. send validates the fields in order, then runs addAddress or
 * modifyAddress off the UI thread, and showResult turns the returned state into a toast and, on
 * success, RESULT_OK. mAreaId and mAreaLevel must be set before getArea or ChooseAreaDialog runs,
 * because both read them.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapController;
import com.privilia.adapter.CategoryAdapter;
import com.privilia.baidu.BMapApiApp;
import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;
import com.privilia.net.PriviLiaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sinaweibo.WeiboException;

/**
 * 添加或者修改地址界面
 *
 */
public class AddAddressActivity  extends BaseActivity implements
                            View.OnClickListener {
    /**
     * Set to this activity in onCreate; worker threads also use it to read string resources.
     */
    private Context mContext;

    private LinearLayout mBackBtn;
    /**
     * Opened in initComponent only to read the stored login name, which may prefill the e-mail
     * field.
     */
    private SharedPreferences mPreferences;

    private TextView mTitleTextView;
    private EditText mAddressName; // 收货人名

    private TextView mProvice;  // 省
    private TextView mCity;     // 城市
    private TextView mDistrict; // 地区

    private RelativeLayout mProviceLayout; // 省布局
    private RelativeLayout mCityLayout;    // 城市布局
    private RelativeLayout mDistrictLayout; // 地区布局

    private EditText mAddressDetail;  // 详细地址
    private EditText mMobileText ;    // 手机号码
    private EditText mPhoneText;      // 固定电话
    private EditText mZipCodeText;    // 邮编
    private CheckBox mIsDefault;      // 是否为默认地址
    private EditText mEmailText;      // E-mail

    private Button mOkBtn; // 确定

    /**
     * Message codes handled by mHandler; for SHOW_PROGRESS_DIALOG, msg.obj carries the dialog
     * text.
     */
    private static final int SHOW_PROGRESS_DIALOG = 11352;
    private static final int HIDE_PROGRESS_DIALOG = 11353;
    /**
     * The only code showAlertDialog acts on; any other code shows nothing.
     */
    private static final int MSG_ERR_INFO = 11563;
    /**
     * Results of addAddress/modifyAddress, mapped in showResult: SUCCESS gives the success toast
     * and finishes, UNKNOWN gives the failure toast plus any server detail, TIME_OUT toasts
     * mTimeOutMsg, EXPIRES_OUT opens the login screen.
     */
    private static final int STATE_SUCCESS = 1001; //成功
    private static final int STATE_UNKNOWN = 1003; // 未知
    private static final int STATE_TIME_OUT = 1005; // 超时
    private static final int STATE_EXPIRES_OUT = 1006;// 过期

    /**
     * Sent by getArea after a non-root list is stored, so the chooser opens once its data has
     * arrived.
     */
    private static final int SHOW_AREA_DIALOG = 11104; // 显示地区对话框

    /**
     * Inclusive bounds on the trimmed name: 2 and 30 characters pass, 1 or 31 fail.
     */
    private static final int NAME_MIN_LEN = 2; // 收货人 最小长度
    private static final int NAME_MAX_LEN = 30;// 收货人 最大长度

    /**
     * Inclusive bounds on the trimmed street detail: 4 to 200 characters.
     */
    private static final int ADDR_MIN_LEN = 4; // 详细地址 最小长度
    private static final int ADDR_MAX_LEN = 200;// 详细地址 最大长度

    /**
     * Holds the most recently shown progress dialog; hideProgressDialog dismisses it and sets it
     * back to null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Location timeout in add mode; cancelled by the first fix, by its own task after firing, or
     * in onDestroy.
     */
    private Timer mTimer;

    /**
     * Text for the exception status code, stored by addAddress/modifyAddress before they return
     * STATE_TIME_OUT and read by showResult.
     */
    private String mTimeOutMsg; // 超时返回信息
    private TimerTask mTimerTask;

    /**
     * Key into PriviLiaCommon.mAreaMap for the list currently wanted: 0 for provinces, a province
     * id for cities, a city id for districts. Both getArea and ChooseAreaDialog read it.
     */
    private long mAreaId = 0;    // 地区ID
    private AlertDialog mAreaDialog;
    /**
     * 0 = province, 1 = city, 2 = district; set in onClick and used by the item click in
     * ChooseAreaDialog to decide which field to fill.
     */
    private int mAreaLevel = 0;

    /**
     * Set true by send before the worker starts and false once the request returns; while it is
     * true, send refuses a new submission.
     */
    private boolean mIsSending = false;

    /**
     * Read from the intent; it selects modifyAddress or addAddress, the result strings, and
     * whether the location lookup runs.
     */
    private boolean mIsModify; // 标识是否为修改还是添加

    /**
     * Address from the "address" extra; only displayed when editing.
     */
    private PriviLiaEntity.Address mAddress;

    /**
     * Server errorDetail from a failed add or modify; when it is non-empty, showResult appends it
     * to the failure toast.
     */
    private String mErrorMsg = ""; // 错误信息

    /**
     * Area ids sent with the address, 0 until chosen. They are filled from mAddress, from the
     * location result, or from the area dialog.
     */
    private long mProviceId = 0;
    private long mCityId = 0;
    private long mDistrictId = 0;

    /**
     * Record id passed to modifyAddress; only set from mAddress.
     */
    private long mAddressId; // 地址ID

    /**
     * Location callback, registered in add mode; it unregisters itself after the first non-null
     * fix.
     */
    LocationListener mLocationListener = null;

    /**
     * Posted by the location listener so that the area lookup for mLat/mLng is started from the UI
     * thread.
     */
    private static final int DOWNLOAD_AREA_BYGPS = 111045;

    private static final int UPDATE_AREA_BYLOCATION = 111046;

    /**
     * Posted by the 20-second timer task when no fix has arrived.
     */
    private static final int LOCATION_ERROR = 111230; // 定位错误

    /**
     * Application object holding the shared BMapManager; assigned only in add mode, so it stays
     * null when editing.
     */
    BMapApiApp mApp;
    MapController mMapController;
    MKSearch mSearch;

    /**
     * Province, city and district resolved from the fix by the worker in getAreaByLocation; it
     * stays null if that lookup fails.
     */
    private PriviLiaEntity.AreaAddress mAreaAddress;

    /**
     * Coordinates of the fix, stored by the listener and read when DOWNLOAD_AREA_BYGPS is handled.
     */
    private double mLat = 0;
    private double mLng = 0;

    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread; this
     * is the only place worker results touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 11116: // 网络连接错误
                hideProgressDialog();
                Toast.makeText(mContext, R.string.network_error,
                        Toast.LENGTH_LONG).show();
                break;
            case 11332: // 显示登录界面
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivityForResult(intent,1);
                break;
            case 11112: // 显示菊花
                // Shows the spinner and then loads the list for the current mAreaId; getArea later
                // hides the spinner or reports an error.
                String loadmessage = (String)msg.obj;
                showProgressDialog(loadmessage);
                
                getArea();
                break;
            case 11118: // 获取数据错误
                hideProgressDialog();
                String error_Detail = (String)msg.obj;
                // Falls back to the generic load_error text when the server gave no detail.
                if (error_Detail != null && !error_Detail.equals("")) {
                    Toast.makeText(mContext, error_Detail,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, R.string.load_error,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 11113: // 隐藏菊花
                hideProgressDialog();
                break;
            case 11820: // 超时
                hideProgressDialog();
                String message = (String)msg.obj;
                // A null or empty obj falls back to R.string.timeout.
                if(message == null || message.equals("")) {
                   message = mContext.getResources().getString(R.string.timeout); 
                }
                Toast.makeText(mContext, message,
                        Toast.LENGTH_LONG).show();
                break;
            case SHOW_PROGRESS_DIALOG:
                String msgStr = (String) msg.obj;
                showProgressDialog(msgStr);
                break;
            case HIDE_PROGRESS_DIALOG:
                hideProgressDialog();
                break;
            case DOWNLOAD_AREA_BYGPS:
                getAreaByLocation(mLat, mLng);
                break;
            case UPDATE_AREA_BYLOCATION:
                // mAreaAddress is null when the lookup failed, so the area fields are left as they
                // were.
                if(mAreaAddress != null) {
                    mProviceId = mAreaAddress.province.id;
                    mProvice.setText(mAreaAddress.province.name);
                    
                    mCityId = mAreaAddress.city.id;
                    mCity.setText(mAreaAddress.city.name);
                    
                    mDistrictId = mAreaAddress.district.id;
                    mDistrict.setText(mAreaAddress.district.name);
                }
                
                // After prefilling, loads the list for mAreaId if it is not cached yet; getArea's
                // hide message then removes the locating spinner. If the list is cached, the
                // spinner is hidden here.
                if (PriviLiaCommon.mAreaMap.get(mAreaId) == null
                        || PriviLiaCommon.mAreaMap.get(mAreaId).size() == 0) {
                    getArea();
                }else {
                    hideProgressDialog();
                }
                break;
            case LOCATION_ERROR:
                Toast.makeText(mContext, R.string.location_error,
                        Toast.LENGTH_LONG).show();
                // Unregisters the listener so that a fix arriving after the timeout does not start
                // the area lookup again.
                if(mApp.mBMapMan != null) {
                    mApp.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
                }
                if (PriviLiaCommon.mAreaMap.get(mAreaId) == null
                        || PriviLiaCommon.mAreaMap.get(mAreaId).size() == 0) {
                    getArea();
                }else {
                    hideProgressDialog();
                }
                break;
            case SHOW_AREA_DIALOG:
                // Runs on the UI thread after getArea has stored the list for mAreaId.
                ChooseAreaDialog(mContext);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setView(R.layout.add_address);
        // mContext must be set before initComponent, which uses it for resources and for creating
        // BMapManager.
        mContext = this;
        initComponent();
    }

    /**
     * Binds the views, prefills the e-mail, then branches: edit mode shows mAddress, and add mode
     * starts the location flow with a timeout and a spinner.
     */
    private void initComponent() {
        mPreferences = getSharedPreferences("remenbershared", Context.MODE_PRIVATE);
        mBackBtn = (LinearLayout)findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);

        mOkBtn = (Button)findViewById(R.id.okbtn);
        mOkBtn.setOnClickListener(this);

        mAddressName = (EditText)findViewById(R.id.personname);
        mProvice = (TextView)findViewById(R.id.provicename);

        mProviceLayout = (RelativeLayout)findViewById(R.id.proviceedit);
        mProviceLayout.setOnClickListener(this);

        mCity = (TextView)findViewById(R.id.cityname);

        mCityLayout = (RelativeLayout)findViewById(R.id.cityedit);
        mCityLayout.setOnClickListener(this);

        mDistrict = (TextView)findViewById(R.id.districtname);

        mDistrictLayout = (RelativeLayout)findViewById(R.id.districtedit);
        mDistrictLayout.setOnClickListener(this);

        mAddressDetail = (EditText)findViewById(R.id.detailname);
        mMobileText  = (EditText)findViewById(R.id.mobilename);
        mPhoneText = (EditText)findViewById(R.id.phonename);
        mIsDefault = (CheckBox)findViewById(R.id.set_default);
        mZipCodeText = (EditText)findViewById(R.id.zipname);
        mEmailText = (EditText)findViewById(R.id.emailname);

        String email = mPreferences.getString("winxuanusername","");

        // The stored login name is used as the e-mail only when it passes isEmail; otherwise the
        // field stays empty.
        if(!email.equals("")) {
            if(FeatureFunction.isEmail(email)) {
                mEmailText.setText(email) ;
            }
        }

        mTitleTextView = (TextView)findViewById(R.id.title);

        mIsModify = getIntent().getBooleanExtra("ismodify", false);

        mAddress = (PriviLiaEntity.Address)getIntent().getSerializableExtra("address");

        // Edit mode: the form is filled from mAddress, and because mAreaId is still 0, this
        // preloads the province list if it is not cached.
        if(mIsModify) {
            mTitleTextView.setText(mContext.getResources().getString(R.string.modify_address));
            showAddress();
            // 获取地址
            if (PriviLiaCommon.mAreaMap.get(mAreaId) == null
                    || PriviLiaCommon.mAreaMap.get(mAreaId).size() == 0  ) {
                Message message = new Message();
                message.what = 11112; // 显示菊花
                message.obj = mContext.getResources().getString(R.string.loading);
                mHandler.sendMessage(message);
            }
        }else {

            // Add mode: one BMapManager is kept on the application and reused, and it is started
            // before location updates are requested.
            mApp = (BMapApiApp)getApplication();
            
            if (mApp.mBMapMan == null) {
                mApp.mBMapMan = new BMapManager(mContext);
                mApp.mBMapMan.init(mApp.mStrKey,new BMapApiApp.MyGeneralListener());  
            }

            mApp.mBMapMan.start();

            mSearch = new MKSearch();
            mSearch.init(mApp.mBMapMan, new MKSearchListener() {

                @Override
                public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
                        int arg1) {
                }

                @Override
                public void onGetTransitRouteResult(MKTransitRouteResult arg0,
                        int arg1) {
                }

                @Override
                public void onGetSuggestionResult(MKSuggestionResult arg0,
                        int arg1) {
                }

                @Override
                public void onGetRGCShareUrlResult(String arg0, int arg1) {                    
                }

                @Override
                public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
                }

                @Override
                public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
                        int arg1) {
                }

                @Override
                public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
                }

                @Override
                public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
                }
            });
            
            // On the first non-null fix: stop the timeout, unregister, store the coordinates, then
            // post DOWNLOAD_AREA_BYGPS so the lookup begins from the handler.
            mLocationListener =new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location!=null){
                        if(mTimer != null) {
                            mTimer.cancel();
                            mTimer.purge();
                            mTimer = null;
                        }

                        if(mApp.mBMapMan != null) {
                            mApp.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
                        }

                        mLat = location.getLatitude();
                        mLng = location.getLongitude();

                        mHandler.sendEmptyMessage(DOWNLOAD_AREA_BYGPS);

                    }
                }
            };

            // Discards any earlier timer before a new one is created.
            if(mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            mTimer = new Timer();

            // Runs on the timer's thread; because it cancels the timer itself, it fires at most
            // once and then posts LOCATION_ERROR.
            mTimerTask = new TimerTask(){
                @Override
                public void run() {
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                    mHandler.sendEmptyMessage(LOCATION_ERROR);
                }
            };

            // First run after 20000 ms (20 s). The 1000 ms period does not repeat the task,
            // because run cancels the timer.
            mTimer.schedule(mTimerTask, 20000, 1000);

            // The spinner stays up while locating; the later area steps hide it.
            Message message = new Message();
            message.what = SHOW_PROGRESS_DIALOG;
            message.obj = mContext.getResources().getString(R.string.loading);
            mHandler.sendMessage(message);

            // Registered last, after the timer and the spinner are in place, so that a fast fix
            // finds them set up.
            mApp.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
        }

    }

    /**
     * Copies mAddress into the form, together with the area ids and the address id, so the address
     * can be resubmitted without choosing the areas again. Mobile and phone are set only when
     * non-empty.
     */
    private void showAddress() {
        if(mAddress != null) {

            mAddressName.setText(mAddress.consignee);

            mProvice.setText(mAddress.province.name);
            mCity.setText(mAddress.city.name);
            mDistrict.setText(mAddress.district.name);

            mAddressDetail.setText(mAddress.address);
            mZipCodeText.setText(mAddress.zipCode);

            if(mAddress.mobile != null && !mAddress.mobile.equals("")) {
                mMobileText.setText(mAddress.mobile);
            }

            if(mAddress.phone != null && !mAddress.phone.equals("")) {
                mPhoneText.setText(mAddress.phone);
            }

            mEmailText.setText(mAddress.email);
            mIsDefault.setChecked(mAddress.usual);

            mProviceId = mAddress.province.id;
            mCityId = mAddress.city.id;
            mDistrictId = mAddress.district.id;
            mAddressId = mAddress.addressId;
        }
    }

    /**
     * Must run on the UI thread, which is why workers send SHOW_PROGRESS_DIALOG instead of calling
     * this directly.
     */
    private void showProgressDialog(String msg) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    /**
     * Does nothing when no dialog is held, so several hide messages in a row do no harm.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Resolves the coordinates to areas on a worker thread. Both the normal path and
     * WeiboException post UPDATE_AREA_BYLOCATION, so the handler always moves on to the area list.
     * When there is no network, the network-error message is posted instead.
     */
    private void getAreaByLocation(final double lat,final double lng) {
    if (PriviLiaCommon.verifyNetwork(mContext)) {
        new Thread() {
            public void run() {
                try {
                    PriviLiaEntity.AreaLocation result = PriviLiaCommon.getPriviLiaInfo()
                        .getAreaByLocation(lat, lng);
                    // Only errorCode 0 with a non-null areaAddress is kept; any other result
                    // leaves mAreaAddress unchanged.
                    if (result != null && result.state.errorCode == 0
                            && result.areaAddress != null) {
                        mAreaAddress = result.areaAddress;
                    }
                    mHandler.sendEmptyMessage(UPDATE_AREA_BYLOCATION);
                } catch (WeiboException e) {
                    mHandler.sendEmptyMessage(UPDATE_AREA_BYLOCATION);
                }
            }
        }.start();
    }else {
        mHandler.sendEmptyMessage(11116); // 网络连接错误
    }

    }

    /**
     * Shows msg as the dialog title with a single OK button that only closes the dialog.
     */
    private void showAlertDialog(int errorMsg,String msg) {
        switch (errorMsg) {
        case MSG_ERR_INFO:
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setIcon(R.drawable.alert_dialog_icon).setTitle(msg)
                    .setPositiveButton(mContext.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // 点击确定按钮的动作
                                }
                            });
            builder.show().setOwnerActivity(this);
            break;

        default:
            break;
        }
    }

    /**
     * Checks the network, then any send in flight, then each field in a fixed order. The first
     * failing check shows an alert and stops; only when all pass is the request sent on a worker
     * thread.
     */
    private void send() {

        if (!PriviLiaCommon.verifyNetwork(mContext)) {
            Toast.makeText(AddAddressActivity.this,
                    getString(R.string.network_error), Toast.LENGTH_SHORT)
                    .show();
        } else if (mIsSending) {
            Toast.makeText(AddAddressActivity.this,
                    getResources().getString(R.string.product_comment_is_sending), Toast.LENGTH_SHORT)
                    .show();
        } else {
            // Lengths are measured after trimming, for example "  A  " becomes "A", length 1,
            // which is below NAME_MIN_LEN.
            if (mAddressName.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_name_null));
            } else if (mAddressName.getText().toString().trim().length() < NAME_MIN_LEN ||
                    mAddressName.getText().toString().trim().length() > NAME_MAX_LEN) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.input_correct_addr_name));
            }  else if (mProvice.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources()
                                .getString(R.string.address_check_provice));
            } else if (mCity.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_check_city));
            } else if (mDistrict.getText().toString().trim().equals("")) {

                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_check_district));
            } else if (mAddressDetail.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_check_detail));
            } else if (mAddressDetail.getText().toString().trim().length() < ADDR_MIN_LEN ||
                    mAddressDetail.getText().toString().trim().length() > ADDR_MAX_LEN) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.input_correct_addr_detail));
            } else if (mZipCodeText.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_check_zipcode));
            } else if (!FeatureFunction.isZipNum(mZipCodeText.getText().toString())) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.input_correct_zipcode));
            } else if (mMobileText.getText().toString().trim().equals("") &&
                    mPhoneText.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_check_phone));
            } else if (!mMobileText.getText().toString().trim().equals("") &&
                     !FeatureFunction.isMobileNum(mMobileText.getText().toString())) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.send_complaint_phone_error));
            } else if (!mPhoneText.getText().toString().trim().equals("") 
                    && !FeatureFunction.isPhoneNum(mPhoneText.getText().toString())) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.input_correct_phone));
            } else if (mEmailText.getText().toString().trim().equals("")) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.address_check_email));
            } else if (!FeatureFunction.isEmail(mEmailText.getText().toString())) {
                showAlertDialog(MSG_ERR_INFO,
                        getResources().getString(R.string.send_complaint_email_error));
            } else {
                // Trimmed values are captured as finals so the worker thread reads a fixed
                // snapshot of the form.
                final String name = mAddressName.getText().toString().trim();
                final String detail = mAddressDetail.getText().toString().trim();
                final String zipCode = mZipCodeText.getText().toString().trim();
                final String mobile = mMobileText.getText().toString().trim();
                final String phone = mPhoneText.getText().toString().trim();
                final String email = mEmailText.getText().toString().trim();

                // The checkbox becomes 1 (default address) or 0.
                int setdefault = 0;

                if(mIsDefault.isChecked()) {
                    setdefault = 1;
                }

                final int usual = setdefault;

                // The request and showResult() run on this worker thread. Every view update is
                // routed through mHandler. The flag is set here, before the thread starts, so a
                // second tap meanwhile is refused.
                mIsSending = true;
                new Thread() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = SHOW_PROGRESS_DIALOG;
                        message.obj = mContext.getResources().getString(R.string.product_comment_is_sending);
                        mHandler.sendMessage(message);

                        int state = 0;
                        if(mIsModify) {
                            state = modifyAddress(detail,name,email,mobile,phone,zipCode,usual);
                        }else {
                            state = addAddress(detail,name,email,mobile,phone,zipCode,usual);
                        }

                        // Cleared before showResult, so the user can submit again after a failure.
                        mIsSending = false;

                        mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        showResult(state);
                    }
                }.start();
            }
        }
    }

    /**
     * Sends mAddressId together with the chosen area ids. errorCode 0 gives STATE_SUCCESS;
     * otherwise STATE_UNKNOWN, with errorDetail kept in mErrorMsg when present. On WeiboException,
     * ERROR_LOGIN gives STATE_EXPIRES_OUT; any other status code is read as a string resource id
     * into mTimeOutMsg and STATE_TIME_OUT is returned.
     */
    public int modifyAddress(String address, String name, String email, String mobile , String phone, String zipCode,
            int usual) {
        int state = STATE_UNKNOWN;
        try {
            PriviLiaEntity.State result = PriviLiaCommon.getPriviLiaInfo()
                    .modifyAddress(mAddressId, address, mDistrictId, mCityId, mProviceId, 
                            name , email, mobile, phone, zipCode, usual);
            if (result.errorCode == 0) {
                state = STATE_SUCCESS;
            } else {
                if (result.errorDetail != null) {
                    mErrorMsg = result.errorDetail;
                    state = STATE_UNKNOWN;
                }
            }
        } catch (WeiboException e) {

            if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                state = STATE_EXPIRES_OUT;
            } else {
                mTimeOutMsg = mContext.getResources().getString(e.getStatusCode());
                state = STATE_TIME_OUT;
            }
        }

        return state;
    }

    /**
     * Same flow as modifyAddress but without an address id, creating a new record.
     */
    public int addAddress(String address, String name, String email, String mobile , String phone, String zipCode,
            int usual) {
        int state = STATE_UNKNOWN;
        try {
            PriviLiaEntity.State result = PriviLiaCommon.getPriviLiaInfo()
                    .addAddress(address, mDistrictId, mCityId, mProviceId, 
                            name , email, mobile, phone, zipCode, usual);
            if (result.errorCode == 0) {
                state = STATE_SUCCESS;
            } else {
                if (result.errorDetail != null) {
                    mErrorMsg = result.errorDetail;
                    state = STATE_UNKNOWN;
                }
            }
        } catch (WeiboException e) {

            if (e.getStatusCode() == PriviLiaInfo.ERROR_LOGIN) {
                state = STATE_EXPIRES_OUT;
            } else {
                mTimeOutMsg = mContext.getResources().getString(e.getStatusCode());
                state = STATE_TIME_OUT;
            }
        }

        return state;
    }

    /**
     * Runs on the send worker thread. string_id uses two sentinels: 0 means show mTimeOutMsg and
     * -1 means log in again. For example, STATE_EXPIRES_OUT sets -1, which sends 11332 and opens
     * LoginActivity with request code 1. Toasts and view changes are posted to mHandler.
     */
    private void showResult(final int state) {
        int string_id = R.string.exception;
        switch (state) {
        case STATE_SUCCESS:
            if(mIsModify) {
                string_id = R.string.modify_address_successfully;
            }else {
                string_id = R.string.add_address_successfully;
            }
            break;

        case STATE_UNKNOWN:
            if(mIsModify) {
                string_id = R.string.modify_address_fail;
            }else {
                string_id = R.string.add_address_fail;
            }
            break;

        case STATE_TIME_OUT:
            string_id = 0;
            break;

        case STATE_EXPIRES_OUT:
            string_id = -1;
            break;

        default:
            break;
        }

        if (string_id == -1) {
           mHandler.sendEmptyMessage(11332); // 显示登录界面
        } else { 
            // Resolved before posting so that the runnable only shows text.
            final String msg = string_id == 0 ? mTimeOutMsg : getResources().getString(string_id);
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // On failure with a server detail, the last character of the template is
                    // dropped and ",detail" is appended; for example "Failed." with detail "bad
                    // zip" becomes "Failed,bad zip".
                    if (STATE_UNKNOWN == state) {
                        String message = msg;
                        if (!mErrorMsg.equals("")) {
                            message = message.substring(0, message.length() - 1);
                            message += ","+mErrorMsg;
                        }
                        Toast.makeText(AddAddressActivity.this, message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AddAddressActivity.this, msg,
                                Toast.LENGTH_SHORT).show();
                    }

                    // Success clears the form, returns RESULT_OK to the caller and closes the
                    // screen.
                    if (STATE_SUCCESS == state) {
                        mAddressName.setText("");

                        mProvice.setText("");
                        mCity.setText("");
                        mDistrict.setText("");

                        mAddressDetail.setText("");
                        mZipCodeText.setText("");
                        mMobileText.setText("");
                        mPhoneText.setText("");

                        mEmailText.setText("");

                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.proviceedit:
            {
                hideKeyboard(this);
                // The province list always uses the root key 0. When it is not cached, getArea for
                // key 0 only hides the spinner, so the list opens on the next tap.
                mAreaLevel = 0;
                mAreaId = 0;
                if (PriviLiaCommon.mAreaMap.get(mAreaId) != null 
                        && PriviLiaCommon.mAreaMap.get(mAreaId).size() != 0) {
                    ChooseAreaDialog(mContext);
                }else {
                    Message message = new Message();
                    message.what = 11112; // 显示菊花
                    message.obj = mContext.getResources().getString(R.string.loading);
                    mHandler.sendMessage(message);
                }
            }
            break;
            case R.id.cityedit:
            {
                hideKeyboard(this);
                mAreaLevel = 1;
                // A city needs a province on screen. mAreaId switches to the province id when one
                // is set; otherwise it keeps its previous value.
                if(mProvice.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, 
                            mContext.getResources().getString(R.string.address_check_provice), 
                            Toast.LENGTH_SHORT).show();
                }else {
                    // When the list for the new key is not cached, 11112 loads it, and getArea
                    // then opens the dialog through SHOW_AREA_DIALOG.
                    if(mProviceId != 0) {
                        mAreaId = mProviceId;
                    }
                    if (PriviLiaCommon.mAreaMap.get(mAreaId) != null
                            && PriviLiaCommon.mAreaMap.get(mAreaId).size() != 0) {
                        ChooseAreaDialog(mContext);
                    }else {
                        Message message = new Message();
                        message.what = 11112; // 显示菊花
                        message.obj = mContext.getResources().getString(R.string.loading);
                        mHandler.sendMessage(message);
                    }
                }
            }
            break;
            case R.id.districtedit:
            {
                hideKeyboard(this);
                mAreaLevel = 2;
                // A district needs a city on screen; the key becomes the city id when one is set.
                if(mCity.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, 
                            mContext.getResources().getString(R.string.address_check_city), 
                            Toast.LENGTH_SHORT).show();
                }else {
                    if(mCityId != 0) {
                        mAreaId = mCityId;
                    }
                    if (PriviLiaCommon.mAreaMap.get(mAreaId) != null 
                            && PriviLiaCommon.mAreaMap.get(mAreaId).size() != 0) {
                        ChooseAreaDialog(mContext);
                    }else {
                        Message message = new Message();
                        message.what = 11112; // 显示菊花
                        message.obj = mContext.getResources().getString(R.string.loading);
                        mHandler.sendMessage(message);
                    }
                }
            }
            break;
            case R.id.okbtn:
            {
                // The keyboard is hidden first so that alerts from send are not covered by it.
                hideKeyboard(this);
                send();
            }
            break;
            default:
                break;
        }
    }

    // 强制隐藏输入法键盘
    public void hideKeyboard(Activity a) {
            InputMethodManager inputManager = (InputMethodManager) a
                            .getApplicationContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
            if (inputManager!=null && a.getCurrentFocus()!=null)
            {
                    inputManager.hideSoftInputFromWindow(a.getCurrentFocus()
                                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-up by finishing; returning true stops further handling of the
        // event.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        // A pending location timeout would otherwise toast location_error over the next screen.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A late fix would otherwise start the area lookup on this finished screen.
        if (mApp != null && mApp.mBMapMan != null) {
            mApp.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
        }
        System.gc();
        super.onDestroy();
    }

    // 选择地区
    private void ChooseAreaDialog(Context context) {

        List<PriviLiaEntity.Status> mCategoryList = new ArrayList<PriviLiaEntity.Status>();

        LayoutInflater categoryinflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View serviceView = categoryinflate.inflate(R.layout.areadialog, null);
        ListView categoryListView = (ListView)serviceView.findViewById(R.id.areaGroup);
        categoryListView.setCacheColorHint(0);

        if (PriviLiaCommon.mAreaMap.get(mAreaId) != null && PriviLiaCommon.mAreaMap.get(mAreaId).size() != 0) {
            mCategoryList.addAll(PriviLiaCommon.mAreaMap.get(mAreaId));
        }

        CategoryAdapter<PriviLiaEntity.Status> categoryAdapter = new CategoryAdapter<PriviLiaEntity.Status>(this, mCategoryList,false);
        categoryListView.setAdapter(categoryAdapter);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {

                if (mAreaDialog != null && mAreaDialog.isShowing()) {
                    mAreaDialog.dismiss();
                }

                // A new province clears the city and district text, and a new city clears the
                // district text; the old ids remain, but send checks the text, so the cleared
                // fields must be chosen again.
                switch (mAreaLevel) {
                case 0:
                    mProviceId = mCategoryList.get(position).id;
                    mProvice.setText(mCategoryList.get(position).name);
                    mCity.setText("");
                    mDistrict.setText("");
                break;
                case 1:
                    mCityId = mCategoryList.get(position).id;
                    mCity.setText(mCategoryList.get(position).name);
                    mDistrict.setText("");
                break;
                case 2:
                    mDistrictId = mCategoryList.get(position).id;
                    mDistrict.setText(mCategoryList.get(position).name);
                default:
                break;
                }

                // After any pick the key goes back to the province id.
                mAreaId = mProviceId;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setContentView is called after show, so the custom list replaces the dialog's default
        // content.
        mAreaDialog = builder.create();
        mAreaDialog.show();
        mAreaDialog.setContentView(serviceView);
        // Fixed size of 280 × 360 dp, converted to pixels for this screen.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FeatureFunction.dip2px(mContext, 280), FeatureFunction.dip2px(mContext, 360));
        serviceView.setLayoutParams(layout);
        mAreaDialog.setCanceledOnTouchOutside(true);
    }

    // 地区信息
    private void getArea() {

        if (PriviLiaCommon.verifyNetwork(mContext)) {
            new Thread() {
                public void run() {
                    try {
                        // mAreaId is read when the thread runs, so the key set by onClick before
                        // the 11112 message is the one used.
                        if (mAreaId == 0) {
                            PriviLiaEntity.AreaList result = PriviLiaCommon
                                    .getPriviLiaInfo().getArea();
                            if (result != null) {
                                if (result.state.errorCode == 0) {
                                    if (result.area != null) {
                                        if (result.area.children != null) {

                                            PriviLiaCommon.mAreaMap.put(mAreaId,
                                                    result.area.children);

                                            // For the root list only the spinner is hidden; the
                                            // province dialog is not opened from here.
                                            mHandler.sendEmptyMessage(11113); // 隐藏菊花
                                        }
                                    }
                                } else {
                                    Message message = new Message();
                                    message.what = 11118; // 获取数据错误
                                    message.obj = result.state.errorDetail;
                                    mHandler.sendMessage(message);

                                }
                            } else {
                                mHandler.sendEmptyMessage(11118); // 获取数据错误
                            }
                        } else {
                            PriviLiaEntity.AreaList result = PriviLiaCommon
                            .getPriviLiaInfo().getArea(mAreaId);
                            if (result != null) {
                                if (result.state.errorCode == 0) {
                                    if (result.area != null) {
                                        if (result.area.children != null) {

                                            PriviLiaCommon.mAreaMap.put(mAreaId,
                                                    result.area.children);

                                            mHandler.sendEmptyMessage(11113); // 隐藏菊花
                                            // For sub-levels the chooser opens as soon as the list
                                            // is stored.
                                            mHandler.sendEmptyMessage(SHOW_AREA_DIALOG);
                                        }
                                    }
                                } else {
                                    Message message = new Message();
                                    message.what = 11118; // 获取数据错误
                                    message.obj = result.state.errorDetail;
                                    mHandler.sendMessage(message);

                                }
                            } else {
                                mHandler.sendEmptyMessage(11118); // 获取数据错误
                            }
                        }
                    } catch (WeiboException e) {
                        Message msg = new Message();
                        msg.what = 11820; // 超时
                        // The exception's status code is used as a string resource id for the
                        // timeout toast.
                        msg.obj = mContext.getResources().getString(e.getStatusCode());
                        mHandler.sendMessage(msg);
                    }
                }
            }.start();
        }else {
            // Without a network nothing is requested, and the handler hides the spinner and shows
            // the network error.
            mHandler.sendEmptyMessage(11116); // 网络连接错误
        }

    }
}
