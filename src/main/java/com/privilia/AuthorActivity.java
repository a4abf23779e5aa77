/*
 * Lists the author names passed in the authorlist extra and opens SearchResultActivity with the
 * tapped name as its keyword. The list is built once from initComponent, and the back button view
 * or a released back key closes the screen.
 */
package com.privilia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.privilia.adapter.AuthorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 作者列表(作者信息)
 */
public class AuthorActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private ListView mListView;
	private AuthorAdapter mAdapter;
	private List<String> mAuthor = new ArrayList<String>();
	
	private LinearLayout mBackBtn;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.author_list);
		mContext = this;
		// Replaces the empty default list and relies on the caller supplying the extra, because
		// the adapter and onItemClick both use mAuthor directly.
		mAuthor = getIntent().getStringArrayListExtra("authorlist");
		initComponent();
	}

	private void initComponent() {
		mListView = (ListView) findViewById(R.id.author_list);
		// A cache colour hint of 0 is transparent, so the list background stays visible while the
		// list scrolls.
		mListView.setCacheColorHint(0);
		mListView
				.setDivider(getResources().getDrawable(R.drawable.devider_line));
		mListView.setOnItemClickListener(this);

		mBackBtn = (LinearLayout) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		updateListView();
	}

	private void updateListView() {
		mListView.setVisibility(View.VISIBLE);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mAdapter = new AuthorAdapter(mContext, mAuthor);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The bound check skips positions beyond the names, such as a header or footer row if the
		// list has one.
		if(position < mAuthor.size()){
			Intent intentAuthor = new Intent(mContext, SearchResultActivity.class);
			intentAuthor.putExtra("keyword", mAuthor.get(position));
			startActivity(intentAuthor);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		}
	}
}
