/*
 * Menu window that sits beside the floating icon. addToWindow adds it to the activity's window
 * manager, setControllerVisible shows or hides the first child panel, and followController moves
 * it to the icon's screen-centre side after each icon move. isControllerViewVisible is recomputed
 * whenever isLeft or isOpen changes.
 */
package com.cydetra.gamesdk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cydetra.gamesdk.R;

/**
 * 悬浮图标旁边的菜单：用户中心、消息、安全
 */
public class VG_ControllerView_Menu extends FrameLayout {

	/** 状态栏高度，非全屏时由VG_GameCenterImpl设置 */
	public static int TOOL_BAR_HIGH = 0;

	/** 图标在屏幕左半边，菜单在图标右边 */
	public boolean isLeft = true;
	// 左边时菜单打开为true；右边时菜单向中间打开，打开时为false
	public boolean isControllerViewVisible = false;

	private boolean isOpen = false;
	private View panel;
	private View msgMark;
	private WindowManager wm;
	private WindowManager.LayoutParams params;

	public VG_ControllerView_Menu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The panel must be the first child of the inflated layout.
		panel = getChildAt(0);
		msgMark = findViewById(R.id.controller_msg_mark);
	}

	public void addToWindow(Activity activity, int x, int y) {
		wm = activity.getWindowManager();
		params = VG_ControllerView.createParams(x, y);
		// Here the side is judged from the left edge alone; followController later uses the icon's
		// centre.
		isLeft = x < getScreenWidth() / 2;
		updateFlag();
		wm.addView(this, params);
	}

	/**
	 * 打开/关闭菜单
	 */
	public void setControllerVisible() {
		isOpen = !isOpen;
		panel.setVisibility(isOpen ? View.VISIBLE : View.GONE);
		updateFlag();
	}

	/**
	 * 显示/隐藏未读消息标记
	 */
	public void setMsgMarkVisible(boolean visible) {
		msgMark.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 图标(x, y, 宽, 高)移动后，菜单放到图标靠屏幕中间的一边
	 */
	void followController(int x, int y, int width, int height) {
		if (params == null) {
			return;
		}
		// The side is judged by the icon's centre. On a 1080 px screen, an icon at x 100 with
		// width 80 has centre 140, so the menu goes to its right.
		isLeft = x + width / 2 < getScreenWidth() / 2;
		// 面板可能隐藏着，按它的LayoutParams量出大小
		measureChild(panel, MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		params.x = isLeft ? x + width : x - panel.getMeasuredWidth();
		// Centred vertically on the icon: icon y 400, height 80 and panel height 200 give 340.
		params.y = y + (height - panel.getMeasuredHeight()) / 2;
		updateFlag();
		// updateViewLayout needs the view to be in the window already, so before addToWindow only
		// params change.
		if (getParent() != null) {
			wm.updateViewLayout(this, params);
		}
	}

	private void updateFlag() {
		isControllerViewVisible = isLeft ? isOpen : !isOpen;
	}

	private int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}
}
