/*
 * Floating icon added straight to the activity's window manager at (x, y). A press that stays
 * within the touch slop reaches the child views as a click, while a larger move is taken over and
 * moves the window. After each move, and once when a menu is attached, the icon's position and
 * size go to the VG_ControllerView_Menu so it can sit beside the icon. addToWindow must come
 * first, since dragging and notifyMenu need params.
 */
package com.cydetra.gamesdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 悬浮图标：可拖动，菜单跟随
 */
public class VG_ControllerView extends FrameLayout {

	/** 状态栏高度，非全屏时由VG_GameCenterImpl设置 */
	public static int TOOL_BAR_HIGH = 0;

	private WindowManager wm;
	private WindowManager.LayoutParams params;
	private VG_ControllerView_Menu menu;

	private int touchSlop;
	private boolean isDragging = false;
	// 按下时的屏幕坐标和在图标内的坐标
	private float downX, downY;
	private float touchX, touchY;

	public VG_ControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Finger travel in pixels a press may cover before it counts as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addToWindow(Activity activity, int x, int y) {
		wm = activity.getWindowManager();
		params = createParams(x, y);
		wm.addView(this, params);
	}

	/** 悬浮窗在(x, y)的布局参数，图标和菜单共用 */
	static WindowManager.LayoutParams createParams(int x, int y) {
		// TYPE_APPLICATION ties the window to the activity, and FLAG_NOT_FOCUSABLE leaves keys and
		// focus with the game's own window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Top-left gravity makes x and y plain pixel offsets from the top-left corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = x;
		params.y = y;
		return params;
	}

	public void setLayoutChangeListener(VG_ControllerView_Menu menu) {
		this.menu = menu;
		notifyMenu();
	}

	// 告诉菜单图标的新位置
	private void notifyMenu() {
		if (menu == null || params == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		if (w == 0) {
			// 还没布局
			measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			w = getMeasuredWidth();
			h = getMeasuredHeight();
		}
		menu.followController(params.x, params.y, w, h);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 图标的点击交给子控件，移动超过touchSlop才拦截为拖动
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			touchX = ev.getX();
			touchY = ev.getY();
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isMoved(ev)) {
				isDragging = true;
			}
			break;
		default:
			break;
		}
		// Returning true takes the rest of the gesture from the children, which get a cancel, and
		// later events go to onTouchEvent.
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming the down keeps move events coming when no child took the press.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!isDragging && isMoved(ev)) {
				isDragging = true;
			}
			if (isDragging && params != null) {
				// The window position is the finger's screen point minus the touch offset inside
				// the icon. For example, raw (400, 600), offset (20, 30) and TOOL_BAR_HIGH 50 give
				// (380, 520).
				params.x = (int) (ev.getRawX() - touchX);
				params.y = (int) (ev.getRawY() - touchY - TOOL_BAR_HIGH);
				wm.updateViewLayout(this, params);
				notifyMenu();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	private boolean isMoved(MotionEvent ev) {
		return Math.abs(ev.getRawX() - downX) > touchSlop
				|| Math.abs(ev.getRawY() - downY) > touchSlop;
	}
}
