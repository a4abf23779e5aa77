/*
 * Collects the invoice choice during checkout and passes it on to CheckOrderActivity together with
 * every order extra this screen received. Two radio groups set mIsNeed and mInvoiceType and show
 * or hide the company fields. The next button builds the intent, checks for a company name when
 * one is needed, and starts the order check.
 */
package com.privilia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * 填写发票信息页面
 */
public class AskforInvoiceActivity extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * These values are sent as the invoicetype extra for CheckOrderActivity to read.
	 */
	public final static int INVOICE_PERSON = 3460;
	public final static int INVOICE_COMPANY = 3461;

	private LinearLayout mBackBtn;
	private Button mNextBtn;

	private LinearLayout mCompanyLayout;
	private EditText mCompanyEdit;
	private RadioGroup mNeedGroup;
	private RadioGroup mTypeGroup;

	private Context mContext;
	/**
	 * These are the values sent if the user never touches either radio group; only
	 * onCheckedChanged changes them.
	 */
	private boolean mIsNeed = false;
	private int mInvoiceType = INVOICE_PERSON;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.askfor_invoice);
		mContext = this;
		initComponent();
	}

	private void initComponent() {
		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mNextBtn = (Button) findViewById(R.id.nextbtn);
		mNextBtn.setOnClickListener(this);

		mCompanyLayout = (LinearLayout) findViewById(R.id.company_layout);
		mCompanyEdit = (EditText) findViewById(R.id.company_edit);

		mNeedGroup = (RadioGroup) findViewById(R.id.invoice_group);
		mNeedGroup.setOnCheckedChangeListener(this);
		mTypeGroup = (RadioGroup) findViewById(R.id.invoice_type_group);
		mTypeGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.nextbtn:
			// Each extra from the earlier step is forwarded unchanged under the same key. Absent
			// extras arrive as null, 0 or false, following the defaults of the getters used.
			Intent intent = new Intent(mContext, CheckOrderActivity.class);
			intent.putExtra("deliveryoption",
					getIntent().getLongExtra("deliveryoption", 0));
			intent.putExtra("delivery", getIntent().getSerializableExtra(
					"delivery"));
			intent.putExtra("address", getIntent().getSerializableExtra(
					"address"));
			intent.putExtra("product", getIntent().getSerializableExtra(
					"product"));
			intent.putExtra("payment", getIntent().getSerializableExtra(
					"payment"));
			intent.putExtra("gift",
					getIntent().getSerializableExtra("gift"));
			intent.putExtra("giftcard", getIntent().getStringArrayListExtra(
					"giftcard"));
			intent.putExtra("balance",
					getIntent().getBooleanExtra("balance", false));
			intent.putExtra("isneedinvoice", mIsNeed);
			intent.putExtra("invoicetype", mInvoiceType);
			// The company name is required only when a company invoice is wanted.
			if (mIsNeed && mInvoiceType == INVOICE_COMPANY
					&& mCompanyEdit.getText().toString().trim().equals("")) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.invoice_hint),
						Toast.LENGTH_LONG).show();
				return;
			}
			// The name is sent even for a personal invoice or no invoice, and then it may be empty
			// or hold text typed earlier.
			intent.putExtra("companyname", mCompanyEdit.getText().toString().trim());
			startActivity(intent);
			break;
		}
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.invoice_group:
			switch (checkedId) {
			case R.id.no_need_invoice:
				mCompanyLayout.setVisibility(View.GONE);
				mIsNeed = false;
				break;
			case R.id.need_invoice:
				mCompanyLayout.setVisibility(View.VISIBLE);
				mIsNeed = true;
				break;
			}
			break;
		case R.id.invoice_type_group:
			switch (checkedId) {
			case R.id.invoice_person:
				mCompanyEdit.setVisibility(View.GONE);
				mInvoiceType = INVOICE_PERSON;
				break;
			case R.id.invoice_company:
				mCompanyEdit.setVisibility(View.VISIBLE);
				mInvoiceType = INVOICE_COMPANY;
				break;
			}
			break;
		}

	}

}
