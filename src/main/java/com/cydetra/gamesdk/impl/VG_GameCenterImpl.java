/*
 * Implements the game SDK's central singleton. It keeps the saved accounts as a JSON array in
 * SharedPreferences, mirrors that array to a file on external storage, and copies it into the
 * platform app's content provider when that app is installed. initSDK should run first, because it
 * stores the context that the floating controller, download and request methods later use, syncs
 * accounts, reads APP_ID and starts the push service with its polling thread.
 * pushControllerViewToWindow inflates a floating icon and menu whose touches pass through onTouch
 * into a GestureDetector, and single taps are dispatched on the view tag held in eventId. Server
 * replies come back through the IUrlRequestCallBack methods, and push notifications open one of
 * three activities chosen by type.
 */
package com.cydetra.gamesdk.impl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mlong.pay.api.android.PayRequest;
import com.mlong.pay.api.android.PayUtil;
import com.mlong.pay.mobile.mlongsecservice.activity.bean.OrderBean;
import com.mlong.pay.mobile.mlongsecservice.callback.OnPayCallbackListener;
import com.cydetra.gamesdk.R;
import com.cydetra.gamesdk.VG_UserStateCheck;
import com.cydetra.gamesdk.callback.VG_UserCheckCallBack;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.DESUtil;
import com.cydetra.gamesdk.utils.Mlog;
import com.cydetra.gamesdk.utils.SharedPreferencesUtils;
import com.cydetra.gamesdk.utils.SimResolve;
import com.cydetra.gamesdk.view.VG_ControllerView;
import com.cydetra.gamesdk.view.VG_ControllerView_Menu;
import com.cydetra.gamesdk.view.VG_DownPlatformDialog;
import com.cydetra.gamesdk.vinterface.IGameCenter;
import com.cydetra.gamesdk.vo.AccountVo;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.DownloadController;
import com.cydetra.gamesdk.vo.DownloadVo;
import com.cydetra.gamesdk.vo.GameVo;
import com.cydetra.gamesdk.vo.PushInfoVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as touch listener for the floating views and as callback for its own HTTP requests, so
 * replies to urlRequest come back to urlRequestEnd here.
 */
public class VG_GameCenterImpl implements IGameCenter,  View.OnClickListener, View.OnTouchListener, IUrlRequestCallBack{

	private static final String TAG = "VG_GameCenterImpl";

	private VG_ControllerView controllerView;
	
	private GestureDetector gestureDetector;
	private WindowManager wm;
	/**
	 * View tags used as switch keys in onTouch, onSingleTapUp and onClick: icon 1000123, then user
	 * 1000124, message 1000125 and security 1000126 by the +1 chain below.
	 */
	private static final int TAG_ICON_BT = 1000123;

	private static VG_GameCenterImpl instance;

	public VG_UserCheckCallBack callback;
	private VG_ControllerView_Menu menuView;
	private static final int TAG_USER = TAG_ICON_BT + 1;
	private static final int TAG_MSG = TAG_USER + 1;
	private static final int TAG_SECURITY = TAG_MSG + 1;
	/**
	 * Set by onTouch just before the event reaches gestureDetector, so onSingleTapUp knows which
	 * tagged view was tapped; -1 when the view had no tag.
	 */
	private int eventId;
	/**
	 * Assigned in initSDK and pushControllerViewToWindow; the gesture handler, downPlatformAPK and
	 * urlRequest read it, so one of those must have run first.
	 */
	private Context mContext;
	public static String productId;
	public static String currentPushType;
	private PushInfoVo pushInfo;
	private String dex_url;
	/**
	 * Latch for downPlatformAPK: once true, later calls only record the URL and start no further
	 * download.
	 */
	public boolean isDownPlatForm = false;
	/**
	 * Guards initSDK so that repeated calls on this instance start the push polling thread only
	 * while this flag is still false.
	 */
	public boolean isRunning = false;
	public String sdk_version = Constants.SDK_DEX_VERSION;
	/**
	 * Stays -1 until initSDK reads the APP_ID meta-data; Bundle.getInt yields 0 if that key is
	 * absent.
	 */
	public int appID = -1;
	/**
	 * Push details keyed by id; saveCache keeps the first value stored under an id.
	 */
	public HashMap<String,PushInfoVo> gamesDetailCache = new HashMap<String,PushInfoVo>();

	private VG_GameCenterImpl(){}

	public String getDexUrl(){
		return Constants.URL_UPDATE_DEX;
	}

	public PushInfoVo getPushInfo() {
		return pushInfo;
	}

	public void setPushInfo(PushInfoVo pushInfo) {
		this.pushInfo = pushInfo;
	}
	
	/**
	 * Created lazily on first call; every caller then shares this one object and its public
	 * fields.
	 */
	public static VG_GameCenterImpl getInstance(){
		if(instance==null){
			instance = new VG_GameCenterImpl();
		}
		return instance;
	}
	
	@Override
	public void login(final Activity context, final VG_UserCheckCallBack callback) {
		VG_UserStateCheck.changeUser(context, callback);
	}

	@Override
	public void checkUser(Context mContext, String sid, VG_UserCheckCallBack callback) {
		VG_UserStateCheck.checkUser(mContext, sid, callback);
	}

	/**
	 * Returns the current user code. It reads the first row's "code" from the platform provider,
	 * falls back to the saved account list, and returns "" when neither yields a code.
	 */
	public String getSid(Context mContext){
		boolean hasPlatform = checkV5gamePlatform(mContext, false); //判断本地是否安装平台
		String code = "";
		if(hasPlatform){//如果存在平台则从平台的数据库中读取用户code
			String str = "content://com.cydetra.v5gameprovider/user/act";
			Uri uri = Uri.parse(str);
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(uri, null, null, null, null);
				// Returns as soon as the provider has a row; the finally block still closes the
				// cursor before that return completes.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					code = cursor.getString(cursor.getColumnIndex("code"));
					return code;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		String info = SharedPreferencesUtils.getValueByKey(mContext, Constants.SHARE_USER_KEY);
		if(!TextUtils.isEmpty(info)){
				try {
					JSONArray json = new JSONArray(info);
					int length = json.length();
					for(int i=0;i<length;i++){
						JSONObject obj = (JSONObject) json.get(i);
						// The first entry's code is the default. The first entry with state true
						// then overrides it and ends the loop. Example:
						// [{code:a,state:false},{code:b,state:true}] gives b; with no true state
						// it gives a.
						if(i==0){
							if(obj.has("code")){
								code = obj.getString("code");
							}
						}
						if(obj.has("state")){
							boolean state = obj.getBoolean("state");
							if(state){
								if(obj.has("code")){
									code = obj.getString("code");
								}
								return code;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return code;
	}
	
	@Override
	public void startPay(PayRequest payParams, Activity activity, OnPayCallbackListener<OrderBean> listener) {
		PayUtil.startPay(payParams, activity, listener);
	}
	
	@Override
	public void saveUserinfoToPlatform(Context mContext){
		Mlog.e(TAG, "test---->6666");
		String info = SharedPreferencesUtils.getValueByKey(mContext, Constants.SHARE_USER_KEY);//获取该用户信息
		boolean hasPlatform = checkV5gamePlatform(mContext, false); //判断本地是否安装平台
		if(!TextUtils.isEmpty(info) && hasPlatform ){//如果存在平台则将该用户信息存储到平台的数据库中
			try {
				saveUserInfoDB(mContext, info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(!TextUtils.isEmpty(info)){
			try {
				String temp = readUserinfoFromSDCard(mContext);//从本地先获取用户信息
				if(!TextUtils.isEmpty(temp)){//如果存在信息,则将信息进行保存
					JSONArray json = new JSONArray(info);
					int length = json.length();
					// Each merge turns off state on the other entries that carry one, so after the
					// loop only the last entry from prefs keeps its own state value. If a merge
					// fails it returns null, the later merges fail too, and the empty check in
					// saveUserinfoToSDCard leaves the file untouched.
					for(int i=0;i<length;i++){
						JSONObject user = json.getJSONObject(i);
						temp = saveUserInfoByJson(temp, user.toString());
					}
					saveUserinfoToSDCard(temp);
				}else{
					saveUserinfoToSDCard(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public String readUserinfoFromSDCard(Context mContext){
		try {
			String fileName = Constants.CONFIG_USER_TEMP_PATH + "us.data";
			File file = new File(fileName);
			if (file.exists()) {
				InputStream is = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String c;
				StringBuffer sb = new StringBuffer();
				while ((c = br.readLine()) != null) {
					sb.append(c);
				}
				br.close();
				is.close();
				if(!TextUtils.isEmpty(sb.toString()))
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void saveUserinfoToSDCard(String str){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!TextUtils.isEmpty(str)) {
				try {
					File path = new File(Constants.CONFIG_USER_TEMP_PATH);
					if (!path.exists()) {
						path.mkdirs();
					}
					File file = new File(Constants.CONFIG_USER_TEMP_PATH + "us.data");
					if (!file.exists()) {
						file.createNewFile();
					}
					OutputStream os = new FileOutputStream(file);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
					bw.write(str);
					bw.close();
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void saveUserInfo(Context mContext,String json){
		boolean hasPlatform = checkV5gamePlatform(mContext, false);
		try {
			JSONArray arr = new JSONArray();
			JSONObject user = new JSONObject(json);
			String ckey = mContext.getString(findIdByResName(mContext, "string", "ckey"));
			DESUtil des = new DESUtil(ckey);
			if(user.has("password")){
				String pwd = des.encrypt(user.getString("password"));
				user.put("password",pwd);
			}
			arr.put(user);  //将用户信息转化为JSONArray
			
			// saveUserInfoDB decrypts the password again with the same key before the insert.
			if(hasPlatform){
				saveUserInfoDB(mContext, arr.toString());
			}
			//不管有咩有平台.都在本地保存一份
			String str = SharedPreferencesUtils.getValueByKey(mContext, Constants.SHARE_USER_KEY);//先从SharedPreferences中获取用户列表信息
			// An empty stored list becomes the one-element array. Otherwise the user is merged by
			// code, which clears state on every other entry that has one.
			if (TextUtils.isEmpty(str)) {
				SharedPreferencesUtils.setValueByKey(mContext, Constants.SHARE_USER_KEY, arr.toString());
			} else {    
				String users = saveUserInfoByJson(str,user.toString());
				SharedPreferencesUtils.setValueByKey(mContext, Constants.SHARE_USER_KEY, users);//存入SharedPreferences
			}
			
			// The external-storage copy gets the same merge against its own current contents, so
			// it stays in step with prefs even when the two had diverged.
			str = readUserinfoFromSDCard(mContext);//将数据保存一份都SD卡
			if (TextUtils.isEmpty(str)) {
				saveUserinfoToSDCard(arr.toString());
			} else {
				String users = saveUserInfoByJson(str,user.toString());
				saveUserinfoToSDCard(users);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 将一个用户信息合并进用户列表JSON，其它用户的state置为false
	 * @param str
	 * @param json
	 * @return
	 */
	private String saveUserInfoByJson(String str, String json){
		try {
			JSONArray users = new JSONArray(str);
			boolean flag = false;
			int length = users.length();
			AccountVo account = new AccountVo();
			account.parseJson(new JSONObject(json));
			for (int i = 0; i < length; i++) {
				JSONObject obj = users.getJSONObject(i);
				if(obj.has("code")){
					//根据code判断本地的数据是否存在
					if(account.code.equals(obj.getString("code"))){
						// The matched slot gets a fresh object from json, so its state is whatever
						// the caller passed in, not false.
						users.put(i, new JSONObject(json));
						flag = true;
						continue;
					}
				}
				if(obj.has("state") ){
					obj.put("state", false);
				}
			}
			if(!flag){
				users.put(new JSONObject(json));
			}
			return users.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 将一个用户信息集合的密码解密后添加进平台DB
	 * @param mContext
	 * @param info
	 * @return
	 */
	private boolean saveUserInfoDB(Context mContext, String info){
		boolean flag = false;
		try {
			JSONArray json = new JSONArray(info);
			int length = json.length();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/act");
			String ckey = mContext.getString(R.string.ckey);
			DESUtil des = new DESUtil(ckey);
			for(int i=0;i<length;i++){
				AccountVo account = new AccountVo();
				account.parseJson(json.getJSONObject(i));
				
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("code", account.code);
				if(TextUtils.isEmpty(account.password)){
					builder.withValue("password", account.password);
				}else{
					builder.withValue("password", des.decrypt(account.password));
				}
				// Boolean savepassword is stored as the text "1" or "0".
				builder.withValue("savepassword", account.savepassword ? "1" : "0");
				builder.withValue("state", account.state);
				operations.add(builder.build());
			}
			ContentProviderResult[] result = mContext.getContentResolver().applyBatch("com.cydetra.v5gameprovider", operations);
			if(result.length > 0){
				flag = true;
			}
			return flag;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	@Override
	public void deleteUserInfo(Context mContext,String code) {
		if(checkV5gamePlatform(mContext, false)){
			Uri uri = Uri.parse("content://com.cydetra.v5gameprovider/user/delete");
			try {
				ContentValues values = new ContentValues();
				// Deletion goes through update on the provider's delete path, with empty values
				// and the code as the selection argument.
				mContext.getContentResolver().update(uri, values, "code=?", new String[]{code});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String str = SharedPreferencesUtils.getValueByKey(mContext, Constants.SHARE_USER_KEY);//先从SharedPreferences中获取用户列表信息
		if(!TextUtils.isEmpty(str)){
			try {
				String users = deleteUserInfoByJson(str,code);
				SharedPreferencesUtils.setValueByKey(mContext, Constants.SHARE_USER_KEY, users);//存入SharedPreferences
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		str = readUserinfoFromSDCard(mContext);//SD卡中的数据同样删除
		if(!TextUtils.isEmpty(str)){
			try {
				String users = deleteUserInfoByJson(str,code);
				saveUserinfoToSDCard(users);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keeps every entry that lacks a code or has a different one. Example: [{code:a},{code:b},{}]
	 * with "a" gives [{code:b},{}]. Returns null if str does not parse.
	 */
	public String deleteUserInfoByJson(String str,String code){
		try {
			JSONArray arr = new JSONArray(str);
			int length = arr.length();
			JSONArray arr1 = new JSONArray();
			for(int i=0;i<length;i++){
				JSONObject obj = arr.getJSONObject(i);
				if(!obj.has("code") || !(code.equals(obj.getString("code")))){
					arr1.put(obj);
				}
			}
			return arr1.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void initSDK(Context mContext,String productId,boolean isDebug) {
		Mlog.e(TAG, "initSDK----->11111111");
		this.mContext = mContext;
		saveUserinfoToPlatform(mContext);
		// First-launch only. With no platform app and no saved list, the list is restored from the
		// external-storage file, which may be null when that file is absent.
		boolean isFirst = SharedPreferencesUtils.getValueByKey(mContext, "isFirst", true);
		if(isFirst){
			SharedPreferencesUtils.setValueByKey(mContext, "isFirst", false);
			boolean hasPlatform = checkV5gamePlatform(mContext, false);
			String info = SharedPreferencesUtils.getValueByKey(mContext, Constants.SHARE_USER_KEY);
			if(!hasPlatform && TextUtils.isEmpty(info)){
				info = readUserinfoFromSDCard(mContext);
				SharedPreferencesUtils.setValueByKey(mContext, Constants.SHARE_USER_KEY, info);
			}
		}
		// productId is static, so this write is visible through every reference to the class.
		this.productId = productId;
		
		try {
			ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			getInstance().appID = applicationInfo.metaData.getInt("APP_ID");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// Starts the push service at once. The thread below restarts it every 300000 ms, which is
		// five minutes, for 20 rounds, about 100 minutes in total, and stops early on any
		// exception.
		try{
			Intent mIntent = new Intent(); 
			mIntent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.service.PushInfoService")); 
			mIntent.putExtra("flag", true);
			mContext.startService(mIntent);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		String str = SharedPreferencesUtils.getValueByKey(mContext, "lkey");
		if(!TextUtils.isEmpty(str)){
			Constants.lkey = str;
		}
		
		if(!isRunning){
			isRunning = true;
			new Thread(new Runnable() {
				int i = 0;
				@Override
				public void run() {
					while(i<20){
						i++;
						try {
							Thread.sleep(300000);
							Intent mIntent = new Intent(); 
							mIntent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.service.PushInfoService")); 
							mIntent.putExtra("flag", true);
							mContext.startService(mIntent);
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}).start();
		}
		
		startCount(mContext);
	}

	/**
	 * The first call inflates the icon and menu, adds both to the window and links them. Later
	 * calls only make the existing views visible again, so x, y and isFullScreen take effect only
	 * on the first call.
	 */
	@Override
	public void pushControllerViewToWindow(Activity mContext, int x, int y, boolean isFullScreen) {
		if(mContext!=null)
			this.mContext=mContext;
		if (controllerView != null ) {
			controllerView.setVisibility(View.VISIBLE);
			menuView.setVisibility(View.VISIBLE);
		}else{
			LayoutInflater inflater = mContext.getLayoutInflater();
			controllerView = (VG_ControllerView) inflater.inflate(R.layout.vg_controller_2, null);

			// new 一个menulistview
			menuView = (VG_ControllerView_Menu) inflater.inflate(R.layout.vg_controller_mune, null);

			menuView.addToWindow(mContext, x, y);

			controllerView.addToWindow(mContext, x, y);
			
			// The menu listens to the icon's layout changes, which keeps the two views moving
			// together.
			controllerView.setLayoutChangeListener(menuView);
			
			// Each touchable view is tagged with its TAG_* constant so onTouch can record which
			// one was touched.
			menuView.findViewById(R.id.controller_user).setOnTouchListener(this);
			menuView.findViewById(R.id.controller_user).setTag(TAG_USER);
			menuView.findViewById(R.id.controller_msg).setOnTouchListener(this);
			menuView.findViewById(R.id.controller_msg).setTag(TAG_MSG);
			menuView.findViewById(R.id.controller_sercurity).setOnTouchListener(this);
			menuView.findViewById(R.id.controller_sercurity).setTag(TAG_SECURITY);
			controllerView.findViewById(R.id.v5_icon_bt).setOnTouchListener(this);
			controllerView.findViewById(R.id.v5_icon_bt).setTag(TAG_ICON_BT);
			// TOOL_BAR_HIGH is static on both view classes, so this height applies to every
			// instance. It is 0 when getStatusBarHeight fails.
			if(!isFullScreen){
				VG_ControllerView.TOOL_BAR_HIGH = getStatusBarHeight(mContext);
				VG_ControllerView_Menu.TOOL_BAR_HIGH = getStatusBarHeight(mContext);
			}

			// 创建手势检测器，使用自定义的手势监听器
			gestureDetector = new GestureDetector(new MGestureListener());
			
			// Asks for the offline-message count for the current user; urlRequestEnd uses the
			// reply to show the message mark.
			JSONObject json = new JSONObject();
			try {
				json.put("code",getSid(mContext));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			urlRequest(Constants.URL_GET_OFFLINE_MSG, json.toString());
		}
		
	}
	
	@Override
	public void removeControllerView() {
		if(controllerView != null ){
			controllerView.setVisibility(View.GONE);
			menuView.setVisibility(View.GONE);
		}
	}
	/**
	 * Needs menuView, which exists only after pushControllerViewToWindow.
	 */
	private void setControllerVisible() {
		menuView.setControllerVisible();
	}

	/*
	 * 获取资源文件ID
	 */
	private static int findIdByResName(Context context, String uiType, String idName) {
		int resId = 0;
		try {
			// 通过反射获得R中需要用的控件IOD
			Class<?> localClass = Class.forName(context.getPackageName() + ".R$" + uiType);
			Field localField = localClass.getField(idName);
			// The field is static, so the argument passed to get has no effect on the value read.
			resId = Integer.parseInt(localField.get(localField.getName()).toString());
		} catch (Exception e) {
			resId = context.getResources().getIdentifier(idName, uiType, context.getPackageName());
		}
		
		return resId;
	}
	
	/**
	 * 获取状态栏的高度
	 * @return
	 */
	private int getStatusBarHeight(Context mContext){
		int statusbar = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int statusBarId = Integer.parseInt(field.get(obj).toString());
			statusbar = mContext.getResources().getDimensionPixelSize(statusBarId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusbar;
	}

	/**
	 * 手势Gesture检测
	 */
	private class MGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Dispatches on the tag recorded by onTouch. An icon tap, TAG_ICON_BT, falls to
			// default and only toggles the menu at the end.
			switch (eventId) {
				case TAG_USER:
					// Code 101 is passed on to the install prompt or download dialog when the
					// platform app is absent.
					if(!checkV5gamePlatform(mContext, true,101) ){
						return false;
					}
					// With a left-docked menu the action runs only while the controller is
					// visible, otherwise only while it is hidden. The early return also skips the
					// toggle at the end.
					if(menuView.isLeft){
						if(!menuView.isControllerViewVisible){
							return false;
						}
					}else{
						if(menuView.isControllerViewVisible){
							return false;
						}
					}
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.cydetra.v5game", "com.cydetra.v5game.MainContainerActivityGroup"));
					intent.setAction("com.intent.action.v5game.mm");
					// The platform activity receives appID as a string, "-1" if initSDK never read
					// it.
					intent.putExtra("appId",appID+"");
					mContext.startActivity(intent);
					menuView.setMsgMarkVisible(false);
					break;
				case TAG_MSG:
					try {
						if (!checkV5gamePlatform(mContext, true,100)) {
							return false;
						}
						if(menuView.isLeft){
							if(!menuView.isControllerViewVisible){
								return false;
							}
						}else{
							if(menuView.isControllerViewVisible){
								return false;
							}
						}
						PackageManager pm = mContext.getPackageManager();
						PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
						int versionCode = pi.versionCode;
						String packageName = pi.packageName;
						// Posts the package name and versionCode as JSON. The reply opens that
						// game's page only when it is a GameVo with hasOfficialSite; anything else
						// shows the no-message toast.
						String url = Constants.URL_GAMEINFO;
						String params = "{\"packageName\":\"" + packageName + "\",\"versionCode\":\"" + versionCode + "\"}";
						HttpUtil.getInstance().doPost(mContext, url, params, new IUrlRequestCallBack(){
			
							@Override
							public void urlRequestStart(Object result) {
								
							}
			
							@Override
							public void urlRequestException(Object result) {
								
							}
			
							@Override
							public void urlRequestEnd(CallBackResult result) {
								ResponseResultVO rro = (ResponseResultVO) result.obj;
								if (rro != null && rro.obj != null && rro.obj instanceof GameVo) {
									GameVo game = (GameVo) rro.obj;
									
									if(!game.hasOfficialSite){
										Toast.makeText(mContext, findIdByResName(mContext, "string", "vg_no_msg_info"), Toast.LENGTH_SHORT).show();
									}else{
										Intent intent = new Intent();
										intent.setComponent(new ComponentName("com.cydetra.v5game", "com.cydetra.v5game.MainContainerActivityGroup"));
										intent.setAction("com.intent.action.v5game");
										intent.putExtra("gameId", game.id);
										mContext.startActivity(intent);
									}
								} else {
									Toast.makeText(mContext, findIdByResName(mContext, "string", "vg_no_msg_info"), Toast.LENGTH_SHORT).show();
								}
							}
			
						});
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					break;
				// Unlike the other cases, this needs no platform app. Without an lkey and with an
				// Activity context it logs in first and opens the password screen from
				// onUserChange; otherwise it opens that screen directly.
				case TAG_SECURITY:
					try {
						if(menuView.isLeft){
							if(!menuView.isControllerViewVisible){
								return false;
							}
						}else{
							if(menuView.isControllerViewVisible){
								return false;
							}
						}
						if(TextUtils.isEmpty(Constants.lkey) && mContext instanceof Activity){
							VG_GameCenterImpl.getInstance().login((Activity) mContext, new VG_UserCheckCallBack() {
								public void onUserCheck(String usercode) {
									
								}
								@Override
								public void onUserChange(String usercode) {
									Intent intent = new Intent();
									intent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.VG_ModifyUserPwdActivity"));
									mContext.startActivity(intent);
								}
							});
						}else{
							Intent pwdIntent = new Intent();
							pwdIntent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.VG_ModifyUserPwdActivity"));
							mContext.startActivity(pwdIntent);
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					break;
	
				default:
					break;
			}
	
			// Reached after any handled tap, including the icon, so each tap also toggles the
			// menu.
			setControllerVisible();
			return false;
		}

	}

	@Override
	public void onClick(View v) {
		int id = (Integer) v.getTag();
		switch (id) {
			case TAG_ICON_BT:
	
				setControllerVisible();
				break;
	
			default:
				break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		eventId = v.getTag() != null ? (Integer) v.getTag() : -1;
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean checkV5gamePlatform(Context mContext,boolean isDownPlatform,int type) {
		boolean flag = false;
		try {
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo("com.cydetra.v5game", 0);
			if(ai != null){
				flag = true;
				return flag;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (isDownPlatform) {
			String filePath = checkPlatformApk(mContext, null);
			if (filePath != null) {
				Intent installIntent = new Intent();
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setAction(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
				mContext.startActivity(installIntent);
			} else {
				try {
					VG_DownPlatformDialog dialog = new VG_DownPlatformDialog(mContext,type);
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	@Override
	public boolean checkV5gamePlatform(Context mContext,boolean isDownPlatform) {
		boolean flag = false;
		try {
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo("com.cydetra.v5game", 0);
			if(ai != null){
				flag = true;
				return flag;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (isDownPlatform) {
			String filePath = checkPlatformApk(mContext, null);
			if (filePath != null) {
				Intent installIntent = new Intent();
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setAction(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
				mContext.startActivity(installIntent);
			} else {
				try {
					VG_DownPlatformDialog dialog = new VG_DownPlatformDialog(mContext);
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * 检查是否已下载平台到本地
	 * 
	 * @param mContext
	 * @return
	 */
	public String checkPlatformApk(Context mContext, String u) {
		String str;
		if (u != null) {
			str = u;
		} else {
			str = SharedPreferencesUtils.getValueByKey(mContext, "platformurl");
		}
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		String filename = str.substring(str.lastIndexOf("/") + 1);
		String mDownLoadDirectory = Constants.CONFIG_DOWNLOADPATH;
		// Without mounted external storage, the app's internal files directory is used instead of
		// the configured download path.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mDownLoadDirectory = File.separator + "data" + File.separator + "data" + File.separator + mContext.getPackageName() + File.separator + "files" + File.separator;
		}
		mDownLoadDirectory = mDownLoadDirectory + filename;

		File file = new File(mDownLoadDirectory);
		if (file.exists()) {
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(mDownLoadDirectory, PackageManager.GET_ACTIVITIES);
				if (packageInfo != null)
					return mDownLoadDirectory;
				else
					return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 生成notice
	 * @param pushinfo
	 */
	public void doNotice(Context mContext, PushInfoVo pushinfo,int requestCode){
		final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.vg_icon_small, pushinfo.pushTitle != null ? pushinfo.pushTitle : "", System.currentTimeMillis());
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.vg_notification);
		notification.contentView.setTextViewText(R.id.tvdownnotice, pushinfo.pushTitle != null ? pushinfo.pushTitle : "");
		notification.contentView.setTextViewText(R.id.tventerinto, pushinfo.pushAD != null ? pushinfo.pushAD : "");
		notification.contentView.setImageViewResource(R.id.ivnotifyanimal, mContext.getApplicationInfo().icon);
		notification.contentView.setTextViewText(R.id.tvtime, getCurrentTimeString());
		Intent mIntent = null;
		// Only types "1", "2" and "3" open an activity; any other type returns without notifying.
		if ("1".equals(pushinfo.type)) {
			mIntent = new Intent(); 
			mIntent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.VG_GameNewsActivity")); 
			mIntent.putExtra("pushdata",pushinfo);
		} else if ("2".equals(pushinfo.type)) {
			mIntent = new Intent(); 
			mIntent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.VG_GameDetailActivity")); 
			mIntent.putExtra("pushdata",pushinfo);
		} else if ("3".equals(pushinfo.type)) {
			mIntent = new Intent(); 
			mIntent.setComponent(new ComponentName(mContext, "com.cydetra.gamesdk.VG_GameUpdateActivity")); 
			mIntent.putExtra("pushdata",pushinfo);
		}
		if (mIntent == null) {
			return;
		}
		mIntent.putExtra("notifyid", requestCode);
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
		// request code.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestCode, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		nm.notify(requestCode, notification);
	}
	
	/**
	 * Returns null when nothing is cached under id.
	 */
	public PushInfoVo loadCache(String id){
		PushInfoVo pv = null;
		if(gamesDetailCache.get(id) != null){
			Mlog.i(TAG, "加载缓存" + id);
			pv = gamesDetailCache.get(id);
		}
		return pv;
	}
	
	/**
	 * The first stored value wins; a later save for the same id is ignored unless the stored value
	 * was null.
	 */
	public void saveCache(String id,PushInfoVo pv){
		if(gamesDetailCache.get(id)==null){
			Mlog.i(TAG, "保存缓存" + id);
			gamesDetailCache.put(id, pv);
		}
	}
	public static String getCurrentTimeString() {
		// 24-hour hours and minutes, e.g. 14:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(new Date());
	}
	
	/**
	 * Saves the URL first because checkPlatformApk reads it from prefs. When an APK for that URL
	 * already exists, no download starts, though the latch is still set.
	 */
	public void downPlatformAPK(final String url){
		SharedPreferencesUtils.setValueByKey(mContext, "platformurl", url);
		if(isDownPlatForm) {
			return;
		} 
		isDownPlatForm = true;
		String fileName = checkPlatformApk(mContext, null);
		if(fileName == null){
			new Thread(new Runnable(){
				@Override	
				public void run() {
					GameVo gameData = new GameVo();
					gameData.url = url;
					gameData.downloadVo = new DownloadVo();
					gameData.downloadVo.isRunning = true;
					CustomerHttpClient.download(mContext, gameData, new DownloadController.DownLoadTaskCallBack() {
								@Override
								public void onProgressUpdate(Integer values) {
									
								}
					});
				}
			}).start();
		}
	}
	
	@Override
	public void urlRequestStart(Object result) {
		
	}

	@Override
	public void urlRequestEnd(CallBackResult result) {
		if(result != null){
			ResponseResultVO rro = (ResponseResultVO) result.obj;
			if(Constants.URL_GET_OFFLINE_MSG.equals(result.url)){
				if(rro.isSuccess){
					int msgNums = rro.totalCnt;
					if(menuView!=null){
						menuView.setMsgMarkVisible(msgNums>0);
					}
				}
			}
		}
	}

	@Override
	public void urlRequestException(Object result) {
		
	}

	/**
	 * Empty URLs are skipped; replies return to this object's callbacks.
	 */
	public void urlRequest(String url,String params) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtil.getInstance().doPost(mContext, url, params, this);
		}
	}
	
	
	
	public String getSDKVersion() {
		return sdk_version;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public VG_UserCheckCallBack getCallback() {
		return callback;
	}
	
	public void setCallback(VG_UserCheckCallBack callback) {
		this.callback = callback;
	}

	public void setAppId(int appid) {
		this.appID = appid;
	}
	

	/**
	 * getDeviceInfo must run before SimResolve.imei is read, since the value comes from that
	 * static field. The activation post passes no callback.
	 */
	private void startCount(Context context){
		try {
			JSONObject json = new JSONObject();
			json.put("appId", getInstance().appID);
			SimResolve.getDeviceInfo(context);
			json.put("imei", SimResolve.imei);
			HttpUtil.getInstance().doPost(context, Constants.URL_GAME_PUSH_SDKACTIVE,json.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
