/*
 * A two-button prompt whose views are bound in the constructor, so setTitle and setContent work
 * before show. OK calls a registered OnTipClickListener and then dismisses; Cancel only dismisses.
 * position is a value owned by the caller and has no effect inside the dialog.
 */
package com.cydetra.gamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.cydetra.gamesdk.R;

import java.lang.reflect.Field;

public class VG_TipDialog extends Dialog implements OnClickListener {

	private final static int TAG_OK = 1000123;
	private final static int TAG_CANCEL = 1000124;
	private TextView mTitle, mContent;
	private Button mOk, mCancel;
	private OnTipClickListener onTipClickListener;

	/**
	 * Caller-defined marker, -1 until set; nothing in this class reads it.
	 */
	private int position = -1;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public VG_TipDialog(Context context) {
		super(context,
				findIdByResName(context, "style", "vgSdkDialog"));
		// Binding the layout here means the views exist as soon as the constructor returns.
		init(context);
	}

	private void init(Context context) {
		setContentView(R.layout.vg_tip_dialog);
		mTitle = (TextView) this.findViewById(R.id.title);
		mContent = (TextView) this.findViewById(R.id.context_text);
		mOk = (Button) this.findViewById(R.id.ok);
		mCancel = (Button) this.findViewById(R.id.cancel);

		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mOk.setTag(TAG_OK);
		mCancel.setTag(TAG_CANCEL);
	}

	/**
	 * Reflection on the app's R inner class, falling back to Resources.getIdentifier, which yields
	 * 0 when nothing matches.
	 */
	private static int findIdByResName(Context context, String uiType,
			String idName) {
		int i = 0;
		try {
			Class<?> localClass = Class.forName(context
					.getPackageName() + ".R$" + uiType);
			Field localField = localClass.getField(idName);
			i = Integer.parseInt(localField.get(localField.getName())
					.toString());
		} catch (Exception e) {
			i = context.getResources().getIdentifier(idName, uiType, context.getPackageName());
		}
		return i;
	}

	/**
	 * Overloads Dialog.setTitle(CharSequence) and writes into the layout's own title view instead.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setContent(String content) {
		mContent.setText(content);
	}

	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		// Views without a tag are ignored.
		if (obj != null) {
			int id = (Integer) obj;
			switch (id) {
			case TAG_OK:
				// With no listener registered, OK does nothing and the dialog stays open.
				if (onTipClickListener != null) {
					onTipClickListener.onTipOkClick();
					dismiss();
				}
				break;
			case TAG_CANCEL:
				dismiss();
				break;
			default:
				break;
			}
		}

	}

	public void setOnTipClickListener(OnTipClickListener onTipClickListener) {
		this.onTipClickListener = onTipClickListener;
	}

	public OnTipClickListener getOnTipClickListener() {
		return onTipClickListener;
	}

	public interface OnTipClickListener {
		void onTipOkClick();
	}
}
