/*
 * Drives an account sign-up screen: the user enters an email, a password and its confirmation, and
 * must tick an agreement box before the register button is enabled. Input is checked locally
 * first, then a background thread calls the remote register service and, on success, the login
 * service. All UI feedback goes through mHandler: the checks, the worker thread and the login step
 * post SHOW_PROGRESS_DIALOG, HIDE_PROGRESS_DIALOG and MSG_SHOW_ALERTDIALOG messages, and
 * showAlertDialog turns the arg1 code into a text. A successful registration stores the returned
 * user id, and a successful login stores the credentials, sets RESULT_OK and finishes the
 * activity.
 */
package com.privilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;
import com.privilia.net.PriviLiaEntity;

import sinaweibo.WeiboException;

/**
 * @category 用户注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener{

    /**
     * The activity itself, set in onCreate; used for resources and dialogs, including from the
     * worker thread in getSignUp and getLogin.
     */
    private Context mContext;
    private CheckBox mCheckBox;
    private EditText mUserNameText;
    private EditText mPwdText;
    private EditText mConfirmPwdText;
    private Button mRegisterBtn;
    private Button mLoginBtn;
    private Button mCancelBtn;
    private TextView mRegisterItem;
    /**
     * mUserName, mPwd and mConfirmPwd hold the trimmed field values that checkSignUp captures and
     * passes on to getSignUp.
     */
    private String mUserName;
    private String mPwd;
    private String mConfirmPwd;
    /**
     * Opened on the "remenbershared" file in initComponent; getLogin writes the username, password
     * and the isremenber flag into it after a successful login.
     */
    private SharedPreferences mPreferences ;
    /*dialog*/
    private ProgressDialog mProgressDialog;
    
    /*handler*/
    public static final int HIDE_PROGRESS_DIALOG = 11113;
    /**
     * Only SHOW_PROGRESS_DIALOG, HIDE_PROGRESS_DIALOG and MSG_SHOW_ALERTDIALOG are acted on as
     * msg.what by mHandler; the other codes travel in arg1 of an MSG_SHOW_ALERTDIALOG message and
     * pick the text in showAlertDialog.
     */
    public static final int SHOW_PROGRESS_DIALOG = 11112;
    public static final int MSG_CHECK_INPUT = 11111;
    public static final int MSG_CONNECTION_TIMEOUT = 11116;
    public static final int MSG_REGISTER_ERROR = 11114;
    public static final int MSG_NET_ERROR = 11115;
    public static final int MSG_TICE_OUT_EXCEPTION = 11159;
    public static final int MSG_SHOW_ERROR = 11118;
    public static final int MSG_SHOW_ALERTDIALOG = 11157;
    public static final int MSG_ERR_ACCOUNT_EMPTY = 11303;
    public static final int MSG_ACCOUNT_INVALID = 11304;
    public static final int MSG_EMAIL_ERROR = 11307;
    public static final int MSG_NETWORK_ERROR = 11306;
    public static final int MSG_CONFIRM_USERNAME_ERROR = 11308;
    public static final int MSG_CONFIRM_PWD_ERROR = 11309;
    public static final int MSG_LOGIN_ERROR = 11410;
    
    /** 密码长度 */
    private static final int MIN_LENGTH = 6;
    /**
     * The trimmed password length must lie between MIN_LENGTH and MAX_LENGTH inclusive: 6 and 16
     * characters pass, while 5 or 17 are rejected by checkSignUp.
     */
    private static final int MAX_LENGTH = 16;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        mContext = this;
        // Must follow setContentView, because initComponent looks up every view by id in the
        // inflated layout.
        initComponent();
    }
    
    /**
     * 初始化组件
     */
    private void initComponent(){
        mPreferences = getSharedPreferences("remenbershared", Context.MODE_PRIVATE);
        
        mCheckBox = (CheckBox) findViewById(R.id.readregister);
        // Keeps the register button enabled exactly while the agreement box is checked. The
        // listener reads mRegisterBtn, which is assigned further down, but it can only fire after
        // initComponent returns.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mRegisterBtn.setEnabled(true);
                }else{
                    mRegisterBtn.setEnabled(false);
                }
            }
        });
        
        mRegisterItem = (TextView) findViewById(R.id.register_item);
        mRegisterItem.setOnClickListener(this);
        
        mUserNameText = (EditText) findViewById(R.id.username);
        mPwdText = (EditText) findViewById(R.id.pwd);
        mConfirmPwdText = (EditText) findViewById(R.id.confirmpwd);
        
        mCancelBtn = (Button) findViewById(R.id.cancelbtn);
        mCancelBtn.setOnClickListener(this);
        
        mRegisterBtn = (Button) findViewById(R.id.registerbtn);
        mRegisterBtn.setOnClickListener(this);
        
        mLoginBtn = (Button) findViewById(R.id.loginbtn);
        mLoginBtn.setOnClickListener(this);
        
        // The listener fires only on changes, so the starting state is applied here. If the layout
        // starts with the box checked, the button keeps its default enabled state.
        if(!mCheckBox.isChecked()){
            mRegisterBtn.setEnabled(false);
        }
        
    }
    
    /**
     * 消息处理
     */
    private Handler  mHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler is created with no Looper while the activity is being constructed, so it
            // binds to the main thread. Messages posted from the worker thread therefore run their
            // dialog work on the UI thread.
            switch(msg.what){
                case SHOW_PROGRESS_DIALOG:
                        String dialogMsg = (String) msg.obj;
                        showProgressDialog(dialogMsg);
                        break;
                case HIDE_PROGRESS_DIALOG:
                        hideProgressDialog();
                        break;
                case MSG_SHOW_ALERTDIALOG:
                        // Shows no alert once the activity is finishing, for example after
                        // getLogin has called finish.
                        if (isFinishing()) break;
                        // arg1 carries the error code and obj an optional text; only some codes in
                        // showAlertDialog use the text.
                        int errorMsg = msg.arg1;
                        String errorMessage = (String) msg.obj;
                        showAlertDialog(errorMsg, errorMessage);
                        break;
            }
        }
    };
    
    /**
     * 显示等待提示
     */
    private void showProgressDialog(String msg) {
        // Each call builds a new dialog and overwrites mProgressDialog. The dialog is not
        // cancelable, so it stays until a HIDE_PROGRESS_DIALOG message arrives.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    
    /**
     * 隐藏等待提示
     */
    private void hideProgressDialog() {
        // The null check and reset make hiding idempotent, so the worker's HIDE messages and
        // onDestroy can both call it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog still showing, so it does not outlive the activity's window.
        hideProgressDialog();
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = true;
        // The back key is handled on release: the activity finishes and the event is consumed
        // (true). No result is set here, so unless getLogin already set one, the caller sees the
        // default RESULT_CANCELED.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            dispatch = super.dispatchKeyEvent(event);
        }

        return dispatch;
    }
    
    /**
     * 获取注册结果
     * @param userName
     * @param pwd
     * @param confirmPwd
     */
    private void getSignUp(final String userName, final String pwd, final String confirmPwd){
        
        // The "verify" progress message is queued on the handler before the worker starts, so the
        // dialog is requested before any HIDE the worker can post.
        Message signMessage = new Message();
        signMessage.obj =  mContext.getResources().getString(R.string.verify_signup);
        signMessage.what = SHOW_PROGRESS_DIALOG;
        mHandler.sendMessage(signMessage);
        
        new Thread(){
            @Override
            public void run() {
                try{
                    // Blocking call that runs on the worker thread. A null result gives the
                    // generic MSG_ACCOUNT_INVALID alert. An id of 0 means the server refused, and
                    // errorDetail is shown. Any other id counts as success.
                    PriviLiaEntity.SignUpInfo accoutResults = PriviLiaCommon.getPriviLiaInfo().register(userName, pwd, confirmPwd);
                    if(accoutResults != null){
                        if(accoutResults.id == 0){
                            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            Message msg = new Message();
                            msg.what = MSG_SHOW_ALERTDIALOG;
                            msg.arg1 = MSG_REGISTER_ERROR;
                            msg.obj = accoutResults.errorDetail;
                            mHandler.sendMessage(msg);
                        }else{
                            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                            // The new id is saved under privilia_userid in "winxuanaccount" and
                            // copied to PriviLiaCommon.mUserId before login. It therefore stays
                            // recorded even if the login below fails.
                            SharedPreferences sharePerferences = mContext.getSharedPreferences("winxuanaccount", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharePerferences.edit();
                            editor.putLong("privilia_userid", accoutResults.id);
                            editor.commit();
                            PriviLiaCommon.mUserId = accoutResults.id;
                            Message signMessage = new Message();
                            signMessage.obj =  mContext.getResources().getString(R.string.register_login);
                            signMessage.what = SHOW_PROGRESS_DIALOG;
                            mHandler.sendMessage(signMessage);
                            
                            // Runs synchronously on this same worker thread. The "register_login"
                            // progress dialog stays up until getLogin posts HIDE_PROGRESS_DIALOG
                            // on every path.
                            getLogin(userName, pwd);
                        }
                        
                    }else{
                        mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                        Message msg = new Message();
                        msg.what = MSG_SHOW_ALERTDIALOG;
                        msg.arg1 = MSG_ACCOUNT_INVALID;
                        mHandler.sendMessage(msg);
                    }
                } catch (WeiboException e) {
                    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    Message msg = new Message();
                    msg.what = MSG_SHOW_ALERTDIALOG;
                    msg.arg1 = MSG_TICE_OUT_EXCEPTION;
                    String mesg = e.getMessage();
                    if(mesg == null || mesg.equals("")){
                        mesg = mContext.getResources().getString(R.string.timeout);
                    }
                    msg.obj = mesg;
                    mHandler.sendMessage(msg);
                }
            }
            
        }.start();
    }
    
    /**
     * 获取登录
     * @param userName
     * @param pwd
     */
    private void getLogin(final String userName, final String pwd){
        
        try{
            // Called only from getSignUp's worker thread. Success needs both a non-null result and
            // a non-null accessToken; a null result or a null token both end in MSG_LOGIN_ERROR.
            PriviLiaEntity.AccessToken accoutResults = PriviLiaCommon.getPriviLiaInfo().getLogin(mContext, userName, pwd);
            if(accoutResults != null){
                if(accoutResults.accessToken != null){
                    // Stores the username, password and isremenber=true in "remenbershared", the
                    // file opened in initComponent.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("winxuanusername", userName);
                    editor.putBoolean("isremenber", true);
                    editor.putString("winxuanpwd", pwd);
                    editor.commit();
                    // setResult comes before finish so the starting activity receives RESULT_OK;
                    // the queued HIDE message and onDestroy both remove the progress dialog.
                    setResult(RESULT_OK);
                    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    finish();
                }else{
                    mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                    Message msg = new Message();
                    msg.what = MSG_SHOW_ALERTDIALOG;
                    msg.arg1 = MSG_LOGIN_ERROR;
                    mHandler.sendMessage(msg);
                }
                
            }else{
                mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
                Message msg = new Message();
                msg.what = MSG_SHOW_ALERTDIALOG;
                msg.arg1 = MSG_LOGIN_ERROR;
                mHandler.sendMessage(msg);
            }
        } catch (WeiboException e) {
            mHandler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_TICE_OUT_EXCEPTION;
            String mesg = e.getMessage();
            // Same fallback as in getSignUp: a null or empty exception message is replaced by the
            // timeout string.
            if(mesg == null || mesg.equals("")){
                mesg = mContext.getResources().getString(R.string.timeout);
            }
            msg.obj = mesg;
            mHandler.sendMessage(msg);
        }
    }
    
    
    /**
     * 检查注册信息
     */
    private void checkSignUp(){
        // Values are trimmed, so surrounding spaces are ignored. For example, " abc123 " becomes
        // "abc123", whose length of 6 passes the range check.
        mUserName = mUserNameText.getText().toString().trim();
        mPwd = mPwdText.getText().toString().trim();
        mConfirmPwd = mConfirmPwdText.getText().toString().trim();
        
        // Checks run in a fixed order, and the first failure posts one alert and returns. An empty
        // username therefore never reaches the email test, and the network is checked only when
        // every field is valid.
        if(mUserName.equals("")){
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
            msg.obj = mContext.getResources().getString(R.string.input_signup_email);
            mHandler.sendMessage(msg);
            return;
        }else if(!FeatureFunction.isEmail(mUserName)){
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_EMAIL_ERROR;
            mHandler.sendMessage(msg);
            return;
        }else if (mPwd.equals("")) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
            msg.obj = mContext.getResources().getString(R.string.input_signup_pwd);
            mHandler.sendMessage(msg);
            return;
        }else if (mPwd.length() < MIN_LENGTH || mPwd.length() > MAX_LENGTH) {
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_ERR_ACCOUNT_EMPTY;
            msg.obj = mContext.getResources().getString(R.string.input_signup_pwd_short);
            mHandler.sendMessage(msg);
            return;
        }else if(!mConfirmPwd.equals(mPwd)){
            Message msg = new Message();
            msg.what = MSG_SHOW_ALERTDIALOG;
            msg.arg1 = MSG_CONFIRM_PWD_ERROR;
            mHandler.sendMessage(msg);
            return;
        }else{
            // Runs only after all local checks pass. getSignUp is reached only when this reports a
            // usable network.
            if(!PriviLiaCommon.verifyNetwork(mContext)){
                Message msg = new Message();
                msg.what = MSG_SHOW_ALERTDIALOG;
                msg.arg1 = MSG_NETWORK_ERROR;
                mHandler.sendMessage(msg);
                return;
            }
            getSignUp(mUserName, mPwd, mConfirmPwd);
        }
        
    }
    
    /**
     * @category 隐藏键盘
     * @param ac
     */
    public void hideKeyboard(Activity ac) {  
        InputMethodManager imm = (InputMethodManager) ac.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
        // Does nothing when no view has focus, because there is no window token to hide the
        // keyboard from.
        if (imm != null && ac.getCurrentFocus() != null) {  
            imm.hideSoftInputFromWindow(ac.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
        }  
    } 
    
    /**
     * @category 显示警告对话框
     * @param errorMsg
     * @param msg
     */
    private void showAlertDialog(int errorMsg, String msg){
        // MSG_ERR_ACCOUNT_EMPTY, MSG_REGISTER_ERROR and MSG_TICE_OUT_EXCEPTION show the text
        // passed in msg. The other known codes ignore msg and use a fixed string resource, and
        // unknown codes show nothing.
        switch (errorMsg) {
        case MSG_ERR_ACCOUNT_EMPTY:
                showDialog(msg);
                break;
        case MSG_ACCOUNT_INVALID:
                showDialog(mContext.getResources().getString(R.string.signup_error));
                break;
        case MSG_EMAIL_ERROR:
                showDialog(mContext.getResources().getString(R.string.email_error));
                break;
        case MSG_NETWORK_ERROR:
                showDialog(mContext.getResources().getString(R.string.network_error));
                break;
        case MSG_CONFIRM_USERNAME_ERROR:
                showDialog(mContext.getResources().getString(R.string.confirm_username_error));
                break;
        case MSG_CONFIRM_PWD_ERROR:
                showDialog(mContext.getResources().getString(R.string.confirm_pwd_error));
                break;
        case MSG_REGISTER_ERROR:
                showDialog(msg);
                break;
        case MSG_TICE_OUT_EXCEPTION:
                showDialog(msg);
                break;
        case MSG_LOGIN_ERROR:
                showDialog(mContext.getResources().getString(R.string.login_error));
                break;
        default:
            break;
        }
    }
    
    
    /**
     * @category 显示警告对话框
     * @param msg
     */
    private void showDialog(String msg){
        
        // The message becomes the dialog title rather than its body; the single OK button only
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(msg);

        builder.setPositiveButton(mContext.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
    
    /*
     * 点击事件处理 (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Cancel and login both open LoginActivity and finish this screen. Register hides the
        // keyboard and then runs the checks. The agreement item opens WebActivity with "url" and
        // "title" extras, without finishing, so back returns here.
        switch (v.getId()) {
            case R.id.cancelbtn:
                    Intent canintent = new Intent(this,LoginActivity.class);
                    startActivity(canintent);
                    finish();
                    break;
            case R.id.registerbtn:
                    hideKeyboard(this);
                    checkSignUp();
                    break;
            case R.id.loginbtn:
                    Intent intent = new Intent(this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            case R.id.register_item:
                    Intent webintent = new Intent(this,WebActivity.class);
                    webintent.putExtra("url", "http://www.bookstore.example/fragment/40");
                    webintent.putExtra("title", mContext.getResources().getString(R.string.register_item));
                    startActivity(webintent);
                    break;
            default:
                break;
        }
    }
}
