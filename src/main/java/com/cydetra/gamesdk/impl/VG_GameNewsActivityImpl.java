/*
 * Runs the game-news screen for a host Activity that forwards its lifecycle calls through
 * IActivity. onCreate reads a PushInfoVo from the launching intent. initView then binds the
 * widgets, and initData fills the title, the HTML body and the fm text and builds a ranking strip
 * of games inside a sliding drawer. Tapping a ranking item opens the game detail screen, either
 * straight from the game-center cache or after a detail request whose callback caches the reply
 * first. The platform button installs a local APK or opens its URL, and Back empties the shared
 * detail cache.
 */
package com.cydetra.gamesdk.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.cydetra.gamesdk.R;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.AsyncBitmapLoader;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.Mlog;
import com.cydetra.gamesdk.vinterface.IActivity;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.GameVo;
import com.cydetra.gamesdk.vo.PushInfoVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class VG_GameNewsActivityImpl implements IActivity,View.OnClickListener,IUrlRequestCallBack{
	public static final String TAG = "VG_GameNewsActivity";
	/**
	 * Host Activity, set at the start of onCreate; every view lookup and intent goes through it,
	 * so onCreate must run before any other method.
	 */
	private Activity mActivity;
	private TextView title, content, fm;
	private Button platform;
	private PushInfoVo push;
	private SlidingDrawer vg_handler;
	private LinearLayout ll;
	/**
	 * Badge drawables for ranking positions 0 to 3; layoutRanking reads this array only when index
	 * < 4, so the fifth item onward shows no badge.
	 */
	private static final int[] numbers = { R.drawable.vg_ranking_1,
			R.drawable.vg_ranking_2, R.drawable.vg_ranking_3,
			R.drawable.vg_ranking_4 };
	private AsyncBitmapLoader imgLoader;
	private LayoutInflater inflater;
	private ProgressBar progress;

	private void initView(){
		title = (TextView) mActivity.findViewById(R.id.title);
		content = (TextView) mActivity.findViewById(R.id.detail);
		fm = (TextView) mActivity.findViewById(R.id.fm);
		platform = (Button) mActivity.findViewById(R.id.platform);
		vg_handler = (SlidingDrawer) mActivity.findViewById(R.id.vg_handler);
		vg_handler.animateOpen();
		ll = (LinearLayout) vg_handler.findViewById(R.id.content);
		platform.setOnClickListener(this);
		
		progress = (ProgressBar) mActivity.findViewById(R.id.progress);
	}
	private void initData(){
		title.setText(push.news.title);
		// Html.fromHtml runs on a background thread because the ImageGetter below downloads each
		// embedded image synchronously. The finished Spanned is posted back with runOnUiThread
		// because views may only change on the UI thread, so the body can appear after the title
		// and fm text.
		new Thread() {
			public void run() {
				final Spanned text = Html.fromHtml(push.news.content, new Html.ImageGetter() {
					public Drawable getDrawable(String source) {
						Bitmap b = CustomerHttpClient.getBitmapFromUrl(mActivity, source);
						Drawable d=null;
						// A failed download leaves d null, and null is what the getter returns for
						// that image.
						if(b!=null){
							d = new BitmapDrawable(b);
							// Bounds are set to the bitmap's own size; a drawable with no bounds
							// would be drawn with zero size inside the text.
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						}
						return d;
					}
				}, null);
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						content.setText(text);
					}
				});
			}
		}.start();
		fm.setText(push.news.fm);
		initRanking();
	}
	private void initRanking() {
		ArrayList<GameVo> gameList = push.gameList;

		// Only a null list hides the drawer; an empty list keeps it visible with no items.
		if (gameList == null) {
			vg_handler.setVisibility(View.GONE);
		} else {

			for (int i = 0; i < gameList.size(); i++) {
				GameVo game = gameList.get(i);
				View item = inflater.inflate(R.layout.vg_ranking_item, null);
				layoutRanking(item, game, i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0f;
				ll.addView(item, params);
				item.setOnClickListener(this);
				// The tag is 10000 plus the position, so the third item gets 10002; onClick
				// subtracts 10000 to get the index back and treats smaller tags as non-ranking
				// views.
				item.setTag(10000+i);
			}
		}
	}

	private void layoutRanking(View item, GameVo game, int index) {
		ImageView number, icon;
		TextView name;

		if (index < 4){
			number = (ImageView) item.findViewById(R.id.number);
			number.setBackgroundResource(numbers[index]);
		}
		if (!TextUtils.isEmpty(game.logo)) {
			icon = (ImageView) item.findViewById(R.id.icon);
			// The logo URL doubles as the view tag so the async callback can find this ImageView
			// in ll later. A cache hit returns the bitmap at once; otherwise the placeholder shows
			// until imageLoaded swaps it in.
			icon.setTag(game.logo);
			Bitmap bitmap = imgLoader.loadBitmap(game.logo,
					new AsyncBitmapLoader.ImageCallback() {
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							ImageView imageView = (ImageView) ll.findViewWithTag(imageUrl);
							if (imageView != null) {
								imageView.setVisibility(View.VISIBLE);
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								imageView.setBackgroundDrawable(bd);
							}
						}
					});

			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				icon.setBackgroundDrawable(bd);
			} else {
				icon.setBackgroundResource(R.drawable.vg_icon_no);
			}
		}
		if (!TextUtils.isEmpty(game.name)) {
			name = (TextView) item.findViewById(R.id.name);
			name.setText(game.name);
		}
	}
	public void onClick(View v) {
		int id = v.getId();
		// Views with no tag, such as the platform button, keep -1, so after the platform branch
		// the pos check returns.
		int pos = -1;
		try {
			if(v.getTag()!=null){
				pos=(Integer) v.getTag();
			}
			if (R.id.platform == id) {
				if(!TextUtils.isEmpty(push.platformUrl)){
					postDownPlatform(push.platformUrl);
				}
			}
			if(pos<10000)return;
			// Rejects an index past the list end: tag 10005 with five games gives index 5 and
			// returns.
			if(push.gameList.size()<=pos-10000)return;
			GameVo game = push.gameList.get(pos-10000);
			PushInfoVo infoVo = VG_GameCenterImpl.getInstance().loadCache(game.id);
			// A cached detail opens VG_GameDetailActivity at once and closes this screen.
			// Otherwise refId and appId are posted with this object as the callback, and the flow
			// continues in urlRequestEnd.
			if(infoVo!=null){
				//启动详情页
				Intent mIntent = new Intent();
				ComponentName mComponentName = new ComponentName(mActivity,
						"com.cydetra.gamesdk.VG_GameDetailActivity");
				mIntent.setComponent(mComponentName);
				mIntent.putExtra("pushdata", infoVo);
				mActivity.startActivity(mIntent);
				mActivity.finish();
				
			}
			else {
				JSONObject params = new JSONObject();
				params.put("refId", game.id);
				params.put("appId", VG_GameCenterImpl.getInstance().appID);
				
				HttpUtil.getInstance().doPost(mActivity, Constants.URL_GAME_DETAIL, params.toString(), this);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void postDownPlatform(final String url){
		
		String filepath = VG_GameCenterImpl.getInstance().checkPlatformApk(mActivity, url);
		// A non-null path from checkPlatformApk means an APK file to install, so it is opened with
		// the package-archive MIME type. Otherwise the URL itself goes to ACTION_VIEW.
		if(filepath!=null){
			Intent installIntent = new Intent(); 
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			installIntent.setAction(Intent.ACTION_VIEW); 
			installIntent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
			mActivity.startActivity(installIntent); 
		}
		else{
			Intent intent = new Intent();     
            intent.setAction("android.intent.action.VIEW");    
            Uri content_url = Uri.parse(url);   
            intent.setData(content_url);   
            mActivity.startActivity(intent);
		}

	}
	@Override
	public void urlRequestStart(Object o) {
		// The spinner is shown for the whole detail request and hidden again in both urlRequestEnd
		// and urlRequestException.
		progress.setVisibility(View.VISIBLE);
	}
	@Override
	public void urlRequestEnd(CallBackResult o) {
		progress.setVisibility(View.GONE);
		if(o.obj!=null){
			ResponseResultVO rr = (ResponseResultVO) o.obj;
			if(rr.obj!=null&&rr.obj instanceof PushInfoVo){
				PushInfoVo infoVo = (PushInfoVo) rr.obj;
				// Caching under the game id lets a later tap on the same game skip the request;
				// the detail screen then replaces this one.
				VG_GameCenterImpl.getInstance().saveCache(infoVo.game.id, infoVo);
				//启动详情页
				Intent mIntent = new Intent();
				ComponentName mComponentName = new ComponentName(mActivity,
						"com.cydetra.gamesdk.VG_GameDetailActivity");
				mIntent.setComponent(mComponentName);
				mIntent.putExtra("pushdata", infoVo);
				mActivity.startActivity(mIntent);
				mActivity.finish();
			}
		}
	}
	@Override
	public void urlRequestException(Object o) {
		progress.setVisibility(View.GONE);
	}
	
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		mActivity.setContentView(R.layout.vg_gamenews);
		imgLoader = new AsyncBitmapLoader(mActivity);
		
		if(activity.getIntent()!=null){
			push = (PushInfoVo) activity.getIntent().getSerializableExtra("pushdata");
			// Without pushdata the screen closes and returns before any view is built, so push
			// stays null.
			if(push==null){
				activity.finish();
				return;
			}
		}
		
		int notifyid = activity.getIntent().getIntExtra("notifyid",-1);
		// A positive notifyid means the screen was opened from a notification: that notification
		// is cancelled and this push becomes the game center's current one.
		if(notifyid>0){
			NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notifyid);
			
			VG_GameCenterImpl.getInstance().currentPushType = push.type;
			VG_GameCenterImpl.getInstance().setPushInfo(push);
		}
		
		// The inflater must exist before initData, because initRanking inflates one row per game.
		inflater = LayoutInflater.from(mActivity);
		
		initView();
		initData();
	}

	public void onResume(Activity activity) {

	}

	public void onPause(Activity activity) {
	
	}

	public void onDestroy(Activity activity) {
		imgLoader.cleanAll();
		imgLoader = null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back empties the shared detail cache that onClick reads; returning false reports the
			// key as not consumed.
			VG_GameCenterImpl.getInstance().gamesDetailCache.clear();
			Mlog.i(TAG,"清除缓存！！！");
		}
		return false;
	}

	public void onNewIntent(Activity activity, Intent intent) {
		
	}

}
