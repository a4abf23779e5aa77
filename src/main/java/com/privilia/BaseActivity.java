/*
 * Supplies a shared bottom tab bar for activities that extend it. onCreate inflates the bar from
 * R.layout.bottom_menu and wires its buttons. A subclass then calls setView with its own layout,
 * which stacks that content above the bar in a new RelativeLayout and makes it the content view.
 * Each button marks its index selected, starts StartActivity with a tab-specific action and
 * finishes the current activity. The cart badge reads PriviLiaCommon.mCartCount once at creation,
 * and setCount can change it later.
 */
package com.privilia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.global.FeatureFunction;
import com.privilia.global.PriviLiaCommon;

public class BaseActivity extends Activity{	
	
	/**
	 * Always this activity; the click listeners use it to start StartActivity and to finish.
	 */
	private Context mContext;
	private RelativeLayout mHomeBtn;
	private RelativeLayout mSearchBtn;
	private RelativeLayout mCategoryBtn;
	private RelativeLayout mShoppingCartBtn;
	private RelativeLayout mMoreBtn;
	
	private TextView mCount;
	
	private LinearLayout mBottomLayout;
	
	private RelativeLayout mLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The bar must exist before initComponent looks up every button inside it, and before
		// setView places it, so subclasses may call setView only after super.onCreate.
		mBottomLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.bottom_menu, null);
		initComponent();
	}
	
	protected void setView(int layout){
		
		View view = LayoutInflater.from(this).inflate(layout, null);
		
		mLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mLayout.setLayoutParams(params);
		
		// The bar's height is FeatureFunction.dip2px applied to 50.3 for this context, and the
		// rule pins the bar to the bottom of mLayout.
		RelativeLayout.LayoutParams bottomparams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, FeatureFunction.dip2px(this, 50.3f));
		bottomparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams topparams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		// A bottom margin of -10 lets the content run 10 pixels past the bar's top edge; the bar
		// is added second, so it is drawn over that strip.
		topparams.setMargins(0, 0, 0, -10);
		topparams.addRule(RelativeLayout.ABOVE, mBottomLayout.getId());
		mLayout.addView(view, topparams);

		mLayout.addView(mBottomLayout, bottomparams);
		
		setContentView(mLayout);
	}

	private void initComponent() {

		// Highlights the tab stored in PriviLiaCommon.mCurrentTab; CategoryTab sets it to 2 when
		// it resumes.
		setBtnSelected(PriviLiaCommon.mCurrentTab);
		
		mHomeBtn = (RelativeLayout)mBottomLayout.findViewById(R.id.homebtn);
		// The indexes passed to setBtnSelected below match child positions in the bar: 0 home, 1
		// search, 2 category, 3 shopping cart, 4 more. Each listener calls finish after
		// startActivity, so the current page is closed rather than kept behind StartActivity.
		mHomeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBtnSelected(0);
				Intent intent = new Intent(mContext, StartActivity.class);
				intent.setAction("switch_tab");
				mContext.startActivity(intent);
                ((Activity)mContext).finish();
			}
		});
		
		mSearchBtn = (RelativeLayout)mBottomLayout.findViewById(R.id.searchbtn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBtnSelected(1);
				
				Intent intent = new Intent(mContext, StartActivity.class);
				intent.setAction("search_tab");
				mContext.startActivity(intent);
				((Activity)mContext).finish();
			}
		});
		
		mCategoryBtn = (RelativeLayout)mBottomLayout.findViewById(R.id.categorybtn);
		mCategoryBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBtnSelected(2);
				
				Intent intent = new Intent(mContext, StartActivity.class);
				intent.setAction("category_tab");
				mContext.startActivity(intent);
				((Activity)mContext).finish();
				
			}
		});
		
		mShoppingCartBtn = (RelativeLayout)mBottomLayout.findViewById(R.id.shoppingcartbtn);
		mShoppingCartBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBtnSelected(3);
				
				Intent intent = new Intent(mContext, StartActivity.class);
				intent.setAction("pay_after");
				mContext.startActivity(intent);
				((Activity)mContext).finish();
			}
		});
		
		mMoreBtn = (RelativeLayout)mBottomLayout.findViewById(R.id.morebtn);
		mMoreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBtnSelected(4);
				
				Intent intent = new Intent(mContext, StartActivity.class);
				intent.setAction("more_tab");
				mContext.startActivity(intent);
				((Activity)mContext).finish();
			}
		});
		
		mCount = (TextView)mBottomLayout.findViewById(R.id.count);
		
		// With a count of 0 the badge keeps whatever visibility the layout gave it; only setCount
		// hides it.
		if(PriviLiaCommon.mCartCount != 0){
			mCount.setVisibility(View.VISIBLE);
			mCount.setText(String.valueOf(PriviLiaCommon.mCartCount));
		}
	}

	/**
	 * 显示购物车商品总数
	 * **/
	protected void setCount(int count){
		
		// Example: setCount(3) shows the text "3", while setCount(0) hides the badge.
		if(count != 0){
			mCount.setVisibility(View.VISIBLE);
			mCount.setText(String.valueOf(count));
		}else{
			mCount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置底部按钮状态
	 * **/
	protected void setBtnSelected(int tabbutton){
		
		// Child j is taken as tab j, so the order of the bar's children fixes each index, and
		// every child must be a RelativeLayout or the cast throws. An index outside 0 to
		// childCount-1 leaves every tab unselected.
		for(int j = 0;j < mBottomLayout.getChildCount();j++){
			RelativeLayout button = (RelativeLayout)mBottomLayout.getChildAt(j);
			if(j == tabbutton){
				button.setSelected(true);
			}else{
				button.setSelected(false);
			}
		}
	}
}
