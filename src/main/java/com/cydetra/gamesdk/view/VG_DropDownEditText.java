/*
 * Account field made of an inflated EditText plus a drop button that this class appends after
 * inflation. The button opens a popup ListView of the account codes, built on first use.
 * updateData replaces the list, and an empty list hides the button and closes the popup. A row's
 * name puts its code in the field and calls the selected listener. Its remove label only passes
 * the code to the remove listener, so the list changes only when new data reaches updateData.
 */
package com.cydetra.gamesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydetra.gamesdk.R;
import com.cydetra.gamesdk.vinterface.OnRemoveListener;
import com.cydetra.gamesdk.vinterface.OnSelectedListener;

import java.util.ArrayList;

/**
 * 账号输入框：输入框 + 下拉按钮，下拉列表显示保存过的账号
 */
public class VG_DropDownEditText extends LinearLayout implements View.OnClickListener {

	private EditText mEdit;
	private Button mDropButton;
	private PopupWindow mPopup;
	private CodeAdapter mAdapter;
	private ArrayList<String> mData = new ArrayList<String>();
	private OnSelectedListener mSelectedListener;
	private OnRemoveListener mRemoveListener;

	public VG_DropDownEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must hold an EditText with id edit; getText, setText and setEnabled
		// use it.
		mEdit = (EditText) findViewById(R.id.edit);
		// 下拉按钮，没有账号时隐藏
		mDropButton = new Button(getContext());
		mDropButton.setText("▼");
		mDropButton.setVisibility(View.GONE);
		mDropButton.setOnClickListener(this);
		// Appended as the last child, after the inflated views.
		addView(mDropButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public Editable getText() {
		return mEdit.getText();
	}

	public void setText(CharSequence text) {
		mEdit.setText(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEdit.setEnabled(enabled);
		mDropButton.setEnabled(enabled);
	}

	public void setSelectedListener(OnSelectedListener listener) {
		this.mSelectedListener = listener;
	}

	public void setOnRemoveListener(OnRemoveListener listener) {
		this.mRemoveListener = listener;
	}

	public void initData(ArrayList<String> data) {
		updateData(data);
	}

	public void updateData(ArrayList<String> data) {
		// A fresh copy, so later changes to the caller's list do not show here. The adapter reads
		// mData on each call, so notifyDataSetChanged makes it see the new list.
		mData = new ArrayList<String>();
		if (data != null) {
			mData.addAll(data);
		}
		mDropButton.setVisibility(mData.isEmpty() ? View.GONE : View.VISIBLE);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mData.isEmpty() && mPopup != null) {
			mPopup.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// 下拉按钮
		if (mData.isEmpty()) {
			return;
		}
		if (mPopup == null) {
			ListView list = new ListView(getContext());
			list.setBackgroundColor(Color.WHITE);
			mAdapter = new CodeAdapter();
			list.setAdapter(mAdapter);
			// Focusable, so the popup takes touches first; the width is the field's width at the
			// first open.
			mPopup = new PopupWindow(list, getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// 有背景才能点外面关闭
			mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			mPopup.setOutsideTouchable(true);
		}
		if (mPopup.isShowing()) {
			mPopup.dismiss();
		} else {
			// The width is set again on each open in case the field has been resized since the
			// popup was made.
			mPopup.setWidth(getWidth());
			mPopup.showAsDropDown(this);
		}
	}

	/**
	 * 下拉列表：账号 + 删除
	 */
	private class CodeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String code = mData.get(position);
			// 10 dp in pixels, for example 20 at density 2.
			int pad = (int) (10 * getResources().getDisplayMetrics().density);

			// A new row is built on every call; convertView is not reused.
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);

			TextView name = new TextView(getContext());
			name.setText(code);
			name.setTextColor(0xFF333333);
			name.setSingleLine(true);
			name.setEllipsize(TextUtils.TruncateAt.END);
			name.setPadding(pad, pad, pad, pad);
			// Zero width with weight 1 lets the name take whatever space the remove label leaves.
			row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

			TextView remove = new TextView(getContext());
			remove.setText(R.string.vg_remove);
			remove.setTextColor(0xFFE53935);
			remove.setPadding(pad, pad, pad, pad);
			row.addView(remove, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			// 选中账号
			name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closed before the text changes, so the listener runs with the popup already
					// gone.
					mPopup.dismiss();
					setText(code);
					if (mSelectedListener != null) {
						mSelectedListener.onSelected(code);
					}
				}
			});
			// 删除账号
			remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopup.dismiss();
					if (mRemoveListener != null) {
						mRemoveListener.remove(code);
					}
				}
			});
			return row;
		}
	}
}
