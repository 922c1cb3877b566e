/*
 * Runs a login and registration screen inside a host Activity. onCreate binds the views, loads
 * remembered accounts and draws the page that pageIndex selects through initContentView.
 * Remembered accounts come from shared preferences, or from a content provider when the game
 * center's platform check passes. Clicks are routed by each view's integer tag through onClick,
 * into login, register, captcha fetches or intents to the platform package. Requests go out
 * through urlRequest to HttpUtil, which reports back through urlRequestStart, urlRequestEnd and
 * urlRequestException. urlRequestEnd branches on the request URL, saves the account, sends a
 * broadcast, and on a successful login notifies the callback and finishes the Activity.
 */
package com.cydetra.gamesdk.impl;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mlong.pay.api.android.PayConnect;
import com.cydetra.gamesdk.R;
import com.cydetra.gamesdk.callback.VG_UserCheckCallBack;
import com.cydetra.gamesdk.callback.VG_UserCheckCallBackEextend;
import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.AsyncBitmapLoader;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.DESUtil;
import com.cydetra.gamesdk.utils.Mlog;
import com.cydetra.gamesdk.utils.SharedPreferencesUtils;
import com.cydetra.gamesdk.utils.SimResolve;
import com.cydetra.gamesdk.view.VG_DropDownEditText;
import com.cydetra.gamesdk.view.VG_TipDialog;
import com.cydetra.gamesdk.vinterface.IActivity;
import com.cydetra.gamesdk.vinterface.OnRemoveListener;
import com.cydetra.gamesdk.vinterface.OnSelectedListener;
import com.cydetra.gamesdk.vo.AccountVo;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.GameVo;
import com.cydetra.gamesdk.vo.PlatformVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one object is the click listener, the text watcher on the username box and the network
 * callback, so all three kinds of event update the same fields.
 */
public class VG_LoginActivityImpl implements IActivity, View.OnClickListener, TextWatcher, IUrlRequestCallBack {

    private static final String TAG = "VG_LoginActivity";

    /**
     * Receives the game center's callback in onCreate. It is told about a successful login in
     * urlRequestEnd, or about a cancelled one in onDestroy.
     */
    private VG_UserCheckCallBack callback;

    private VG_DropDownEditText username;

    private EditText password;

    private TextView username_r;

    private TextView password_r;

    private Button login;

    private Button regist;

    /**
     * Inner text box of the drop-down username view. Setting its text fires afterTextChanged,
     * which fills or clears the password.
     */
    private EditText edit;

    /**
     * Slide-in controller panel. onCreate hides it, and setControllerVisible animates it in and
     * out.
     */
    private View controller_bg;

    private View iconButton;

    private View indexButton;

    private View userButton;

    private View msgButton;

    private View findAccount;

    private View findPassword;

    private CheckBox remember;

    /**
     * Records which animation setControllerVisible plays next. It is flipped on each toggle and is
     * not read back from the view's real visibility.
     */
    private boolean isControllerVisible = false;

    /**
     * Progress indicator shown by setButtonEnable(false) while a request is in flight.
     */
    private View progress;

    private View down;

    private View gameAccount;


    /**
     * Five page sections. initContentView shows or hides each one for the current pageIndex.
     */
    private View content_1;
    private View content_2;
    private View content_3;
    private View content_4;
    private View content_5;

    /**
     * Values for pageIndex: 0 is plain login, 3 is login with captcha, 1 is registration with
     * captcha and 2 is registration success. They share numbers with the MSG_ constants, but the
     * two sets are compared in separate places.
     */
    private static final int TYPE_PAGE_REGIST_CODE_CHECK = 1;
    private static final int TYPE_PAGE_REGIST_CODE_SUCCESS = 2;
    private static final int TYPE_PAGE_LOGIN_CODE_CHECK = 3;
    private static final int TYPE_PAGE_LOGIN_ACCOUNT_LOGIN = 0;
    /**
     * Read by onClick to decide what the login and register buttons do, and by initContentView to
     * decide which sections are visible.
     */
    private int pageIndex = 0;

    /**
     * Captcha row on the login section. It is shown only on the login-with-captcha page and filled
     * by setLoginCodeView.
     */
    private LinearLayout mVg_content1_lay_code;


    private ImageView mVg_content1_imv_code;
    private TextView mVg_content1_tv_change;
    private EditText mVg_content1_et_code;
    private ProgressBar mVg_content1_pg_code;

    /**
     * Login and register button rows. The register row is hidden whenever saved accounts exist on
     * a login page.
     */
    private LinearLayout mVg_content4_lay_regist;
    private LinearLayout mVg_content4_lay_login;

    /**
     * Captcha widgets on the registration section, filled by setRegisterCodeView.
     */
    private ImageView mVg_content3_imv_code;
    private TextView mVg_content3_tv_change;
    private EditText mVg_content3_et_code;
    private TextView mVg_content3_tv_register;
    private ProgressBar mVg_content3_pg_code;

    private LinearLayout mVg_content5_lay_down;
    private LinearLayout mVg_content5_lay_account;
    private AsyncBitmapLoader mLoader;
    private Context context;
    /**
     * Stays null until a login succeeds. onDestroy treats an empty value as "the user left without
     * logging in".
     */
    private String usercode;

    /**
     * Remembered accounts. They are loaded by initUserNameAndPass or AccountQueryHandler,
     * reordered by initUsername, searched by getAccountByCode and shrunk by the remove listener.
     */
    private ArrayList<AccountVo> accounts = new ArrayList<AccountVo>();


    private TextView mTvTitle;
    /**
     * Credentials returned by a successful registration. They are printed on the success page and
     * used by the login button there.
     */
    private String reg_username;
    private String reg_password;

    private Activity mActivity;
    /**
     * Message codes for mHandler. They tell it which captcha image view receives the downloaded
     * bitmap.
     */
    private static final int MSG_SET_REGIST_CODE_IMG = 1;
    private static final int MSG_SET_LOGIN_CODE_IMG = 2;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. The
     * captcha threads post through it so the view changes run on that thread rather than on the
     * download thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Registration captcha arrived: hide the spinner and show the image.
                case MSG_SET_REGIST_CODE_IMG:
                    mVg_content3_pg_code.setVisibility(View.GONE);
                    mVg_content3_imv_code.setVisibility(View.VISIBLE);
                    mVg_content3_imv_code.setImageBitmap((Bitmap) msg.obj);
                    break;
                // Login captcha arrived: the same swap, on the login section's widgets.
                case MSG_SET_LOGIN_CODE_IMG:
                    mVg_content1_pg_code.setVisibility(View.GONE);
                    mVg_content1_imv_code.setVisibility(View.VISIBLE);
                    mVg_content1_imv_code.setImageBitmap((Bitmap) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks up a resource id by type and name, first through reflection on the host app's R class,
     * then through Resources.getIdentifier if anything throws. For example ("id", "login") reads
     * the static field R$id.login. If neither lookup finds the name, getIdentifier returns 0.
     */
    private static int findIdByResName(Context context, String uiType, String idName) {
        int findId = 0;
        try {
            String packageName = context.getPackageName();
            Class<?> localClass = Class.forName(packageName + ".R$" + uiType);
            Field localField = localClass.getField(idName);
            // For a static field the object passed to Field.get is ignored, so any argument
            // returns the same int.
            findId = Integer.parseInt(localField.get(localField.getName()).toString());
        } catch (Exception e) {
            findId = context.getResources().getIdentifier(idName, uiType, context.getPackageName());
        }

        return findId;
    }


    /**
     * onCreate overwrites this field from the game center, so a value set here before onCreate is
     * replaced.
     */
    public void setCallback(VG_UserCheckCallBack callback) {
        this.callback = callback;
    }

    /**
     * Builds the whole screen. The order matters: the layout is set before any findViewById, and
     * the accounts are loaded before the first page is drawn.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Mlog.e(TAG, "--------->hhhhh");
        mActivity = activity;
        String productId = VG_GameCenterImpl.getInstance().getProductId();
        // The payment library is initialised only when the game center has a non-empty product id.
        if (!TextUtils.isEmpty(productId)) {
            PayConnect.getInstance(mActivity).init(
                    VG_GameCenterImpl.getInstance().getProductId());
        }

        mActivity.setContentView(R.layout.vg_login_dialog);
        // Takes the pending callback and clears the shared reference, so a later instance gets
        // only a callback that is set afresh.
        callback = VG_GameCenterImpl.getInstance().callback;
        VG_GameCenterImpl.getInstance().callback = null;
        context = mActivity;
        // Reset so that onDestroy reports a cancellation unless a login completes during this
        // instance.
        usercode = null;
        content_1 = activity.findViewById(findIdByResName(context, "id", "vg_content1"));
        content_2 = activity.findViewById(findIdByResName(context, "id", "vg_content2"));
        content_3 = activity.findViewById(findIdByResName(context, "id", "vg_content3"));
        content_4 = activity.findViewById(findIdByResName(context, "id", "vg_content4"));
        content_5 = activity.findViewById(findIdByResName(context, "id", "vg_content5"));
        mTvTitle = (TextView) activity.findViewById(findIdByResName(context, "id", "vg_title"));
        username = (VG_DropDownEditText) activity.findViewById(findIdByResName(context, "id", "v5_username"));
        password = (EditText) activity.findViewById(findIdByResName(context, "id", "v5_password"));
        // Needs username and password bound first, because it attaches listeners to them and may
        // set text at once from the saved preferences.
        initUserNameAndPass();
        username_r = (TextView) activity.findViewById(findIdByResName(context, "id", "v5_username_r"));
        password_r = (TextView) activity.findViewById(findIdByResName(context, "id", "v5_password_r"));

        mVg_content1_lay_code = (LinearLayout) activity.findViewById(findIdByResName(context, "id", "vg_content1_lay_code"));
        mVg_content1_imv_code = (ImageView) activity.findViewById(findIdByResName(context, "id", "vg_content1_imv_code"));
        mVg_content1_tv_change = (TextView) activity.findViewById(findIdByResName(context, "id", "vg_content1_tv_change"));
        mVg_content1_et_code = (EditText) activity.findViewById(findIdByResName(context, "id", "vg_content1_et_code"));
        mVg_content1_pg_code = (ProgressBar) activity.findViewById(findIdByResName(context, "id", "vg_content1_pg_code"));

        login = (Button) activity.findViewById(findIdByResName(context, "id", "login"));
        regist = (Button) activity.findViewById(findIdByResName(context, "id", "regist"));
        mVg_content4_lay_login = (LinearLayout) activity.findViewById(findIdByResName(context, "id", "vg_content4_lay_login"));
        mVg_content4_lay_regist = (LinearLayout) activity.findViewById(findIdByResName(context, "id", "vg_content4_lay_regist"));


        iconButton = activity.findViewById(findIdByResName(context, "id", "v5_icon_bt"));
        indexButton = activity.findViewById(findIdByResName(context, "id", "controller_index"));
        userButton = activity.findViewById(findIdByResName(context, "id", "controller_user"));
        msgButton = activity.findViewById(findIdByResName(context, "id", "controller_msg"));
        controller_bg = activity.findViewById(findIdByResName(context, "id", "controller_bg"));
        findAccount = activity.findViewById(findIdByResName(context, "id", "controller_find_account"));
        findPassword = activity.findViewById(findIdByResName(context, "id", "controller_find_password"));
        progress = activity.findViewById(findIdByResName(context, "id", "vg_progress"));
        mVg_content5_lay_down = (LinearLayout) activity.findViewById(findIdByResName(context, "id", "vg_content5_lay_down"));
        mVg_content5_lay_account = (LinearLayout) activity.findViewById(findIdByResName(context, "id", "vg_content5_lay_account"));
        down = activity.findViewById(findIdByResName(context, "id", "vg_down_bt"));
        gameAccount = activity.findViewById(findIdByResName(context, "id", "vg_game_account_bt"));

        remember = (CheckBox) activity.findViewById(findIdByResName(context, "id", "vg_remember"));

        mVg_content3_imv_code = (ImageView) activity.findViewById(findIdByResName(context, "id", "vg_content3_imv_code"));
        mVg_content3_tv_change = (TextView) activity.findViewById(findIdByResName(context, "id", "vg_content3_tv_change"));
        mVg_content3_et_code = (EditText) activity.findViewById(findIdByResName(context, "id", "vg_content3_et_code"));
        mVg_content3_tv_register = (TextView) activity.findViewById(findIdByResName(context, "id", "vg_content3_tv_register"));
        mVg_content3_pg_code = (ProgressBar) activity.findViewById(findIdByResName(context, "id", "vg_content3_pg_code"));


        // Every clickable view shares this object as its listener. onClick tells them apart only
        // by the tags set below.
        login.setOnClickListener(this);
        regist.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        indexButton.setOnClickListener(this);
        userButton.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        findAccount.setOnClickListener(this);
        findPassword.setOnClickListener(this);
        down.setOnClickListener(this);
        gameAccount.setOnClickListener(this);
        mVg_content3_tv_change.setOnClickListener(this);
        mVg_content3_tv_register.setOnClickListener(this);
        mVg_content1_tv_change.setOnClickListener(this);

        // onClick unboxes these Integer tags, so any view given this listener needs an Integer tag
        // or the unboxing throws.
        iconButton.setTag(1000);
        indexButton.setTag(1001);
        userButton.setTag(1002);
        msgButton.setTag(1003);
        login.setTag(1005);
        regist.setTag(1006);
        findAccount.setTag(1007);
        findPassword.setTag(1008);
        down.setTag(1009);
        gameAccount.setTag(1010);
        mVg_content3_tv_change.setTag(1011);
        mVg_content3_tv_register.setTag(1012);
        mVg_content1_tv_change.setTag(1013);
        // Starts hidden. The first toggle makes it VISIBLE.
        controller_bg.setVisibility(View.GONE);
        mLoader = new AsyncBitmapLoader(mActivity);
        // Opens on the plain login page. initContentView chooses the variant with or without the
        // register button from whatever accounts have been loaded so far.
        pageIndex = TYPE_PAGE_LOGIN_ACCOUNT_LOGIN;
        initContentView();
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    /**
     * If no login succeeded, reports user "-1" through the extended callback. A callback that is
     * not the extended type, or a null callback, throws inside the try and is only logged.
     */
    @Override
    public void onDestroy(Activity activity) {
        Log.e(TAG, "---->onDestroy1==" + usercode);
        if (TextUtils.isEmpty(usercode)) {
            Log.e(TAG, "---->onDestroy");
            try {
                ((VG_UserCheckCallBackEextend) callback).onUserChange("-1", "",
                        CustomerHttpClient.sessionId);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "---->onDestroy-----Exception");
            }
        }
    }

    /**
     * Returns false so the host Activity handles every key itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    private void initPush() {
    }

    /**
     * Dispatches on the view's tag. Each case matches one tag set in onCreate.
     */
    public void onClick(View v) {
        int id = (Integer) v.getTag();
        switch (id) {
            // Tag 1000, the icon button, only toggles the controller panel.
            case 1000:
                setControllerVisible();
                break;
            // Tag 1001 opens the platform package's main container with the generic action, but
            // only if the game center check passes. It then toggles the panel closed.
            case 1001:
                if (VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                        true)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cydetra.v5game",
                            "com.cydetra.v5game.MainContainerActivityGroup"));
                    intent.setAction("com.intent.action.v5game");
                    context.startActivity(intent);
                    setControllerVisible();
                }
                break;
            // Tag 1002 makes the same kind of launch with a different action, gated by a check
            // with an extra numeric argument.
            case 1002:
                if (VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                        true, 101)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cydetra.v5game",
                            "com.cydetra.v5game.MainContainerActivityGroup"));
                    intent.setAction("com.intent.action.v5game.mm");
                    context.startActivity(intent);
                    setControllerVisible();
                }
                break;
            // Tag 1003 posts this app's package name and version to the game info URL, and
            // urlRequestEnd decides what to open. For package "a.b" with versionCode 7, the body
            // is {"packageName":"a.b","versionCode":"7"}, with the version sent as a string.
            case 1003:
                if (VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                        true, 100)) {
                    try {
                        // 获取应用的版本信息
                        PackageInfo packageInfo = this.context
                                .getPackageManager().getPackageInfo(
                                        this.context.getPackageName(), 0);

                        int versionCode = packageInfo.versionCode;
                        String packageName = packageInfo.packageName;
                        String url = Constants.URL_GAMEINFO;
                        String params = "{\"packageName\":\"" + packageName
                                + "\",\"versionCode\":\"" + versionCode + "\"}";
                        urlRequest(url, params);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    setControllerVisible();
                }
                break;
            case 1004:
                if (VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                        true)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cydetra.v5game",
                            "com.cydetra.v5game.MainContainerActivityGroup"));
                    intent.setAction("com.intent.action.v5notice");
                    context.startActivity(intent);
                    setControllerVisible();
                }
                break;
            // The login button's meaning depends on the page. The plain page needs both fields.
            // The captcha page also needs the captcha. Any other page logs in with the credentials
            // saved from registration.
            case 1005://登录
                try {
                    if (pageIndex == TYPE_PAGE_LOGIN_ACCOUNT_LOGIN) {
                        String psw = password.getText().toString();
                        String user = username.getText().toString();
                        if (TextUtils.isEmpty(psw) || TextUtils.isEmpty(user)) {
                            Toast.makeText(context, findIdByResName(context, "string", "vg_user_login_input_err"), Toast.LENGTH_SHORT).show();
                        } else {
                            // Arguments go in the order (password, username, captcha). An empty
                            // captcha makes login leave out loginValidateCode.
                            login(psw, user, "");
                        }
                    } else if (pageIndex == TYPE_PAGE_LOGIN_CODE_CHECK) {
                        String psw = password.getText().toString();
                        String user = username.getText().toString();
                        if (TextUtils.isEmpty(psw) || TextUtils.isEmpty(user)) {
                            Toast.makeText(context, findIdByResName(context, "string", "vg_user_login_input_err"), Toast.LENGTH_SHORT).show();
                        } else {
                            String validateCode = mVg_content1_et_code.getText().toString();
                            if (TextUtils.isEmpty(validateCode)) {
                                Toast.makeText(context, findIdByResName(context, "string", "vg_user_login_code_input_err"), Toast.LENGTH_SHORT).show();
                            } else {
                                login(psw, user, validateCode);
                            }
                        }
                    } else {//默认快速切换
                        // Reached on the registration pages. It reuses reg_password and
                        // reg_username, which urlRequestEnd stores after a successful register.
                        login(reg_password, reg_username, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // On the plain login page this button starts registration. On every other page it goes
            // back to plain login, which also drops a pending login captcha.
            case 1006://注册,账号登录,返回
                try {
                    if (pageIndex == TYPE_PAGE_LOGIN_ACCOUNT_LOGIN) {//注册
                        setRegisterCodeView();
                    } else {//账号登录
                        pageIndex = TYPE_PAGE_LOGIN_ACCOUNT_LOGIN;
                        initContentView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Tags 1007 and 1008 send the same intent to the platform package and differ only in
            // the "forget" extra, "-1" or "-2".
            case 1007:
                if (VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                        true)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cydetra.v5game",
                            "com.cydetra.v5game.MainContainerActivityGroup"));
                    intent.setAction("com.intent.action.v5game");
                    intent.putExtra("forget", "-1");
                    context.startActivity(intent);
                }
                break;
            case 1008:
                if (VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                        true)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cydetra.v5game",
                            "com.cydetra.v5game.MainContainerActivityGroup"));
                    intent.setAction("com.intent.action.v5game");
                    intent.putExtra("forget", "-2");
                    context.startActivity(intent);
                }
                break;
            // Tag 1009 has no request body. urlRequestEnd either installs a local package file or
            // opens the returned URL.
            case 1009:
                String url = Constants.URL_DOWN_PLATFORM;
                urlRequest(url, null);
                break;
            // Tags 1010 and 1011 both load the registration page afresh, which also downloads a
            // new captcha image.
            case 1010:
                setRegisterCodeView();
                break;
            case 1011:
                setRegisterCodeView();
                break;
            // Tag 1012 registers only once a captcha has been typed. Otherwise it shows a toast
            // and sends nothing.
            case 1012:
                String code = mVg_content3_et_code.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(context, context.getString(R.string.vg_sdk_dialog_code_error_info), Toast.LENGTH_SHORT).show();
                } else {
                    register(code);
                }
                break;
            // Tag 1013 switches to the captcha login page and fetches a new login captcha.
            case 1013:
                setLoginCodeView();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the login request. The password is DES-encrypted with a key from the "ckey" string
     * resource, while the username goes in plain text as "code". If the key lookup, encryption or
     * JSON step throws, the exception is printed and no request is sent.
     */
    private void login(String psw, String code, String validateCode) {
        try {
            // Must run before imei and mac are read, because those are static fields that this
            // call fills.
            SimResolve.getDeviceInfo(context);
            DESUtil des = new DESUtil(context.getString(findIdByResName(context, "string", "ckey")));
            JSONObject obj = new JSONObject();
            obj.put("password", des.encrypt(psw));
            obj.put("code", code);
            obj.put("imei", SimResolve.imei);
            obj.put("mac", SimResolve.macAddress);
            obj.put("appid", VG_GameCenterImpl.getInstance().appID);
            if (!TextUtils.isEmpty(validateCode)) {
                obj.put("loginValidateCode", validateCode);
            }
            urlRequest(Constants.URL_USER_LOGIN, obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The registration request carries no username or password, only device ids, the app id, a
     * fixed act of "1" and the captcha. The new account's code and password come back in the
     * response. Only JSONException is caught here.
     */
    public void register(String code) {
        try {
            SimResolve.getDeviceInfo(context);
            JSONObject obj = new JSONObject();
            obj.put("imei", SimResolve.imei);
            obj.put("mac", SimResolve.macAddress);
            obj.put("act", "1");
            obj.put("appid", VG_GameCenterImpl.getInstance().appID);
            obj.put("validateCode", code);
            urlRequest(Constants.URL_USER_REGISTER, obj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换控制面板的显示动画
     */
    private void setControllerVisible() {

        // The animation is chosen from the flag before it is flipped, so the current state decides
        // whether the panel slides out or in.
        Animation animation = null;
        if (isControllerVisible) {
            animation = AnimationUtils.loadAnimation(context, findIdByResName(context, "anim", "vg_controller_translate_gone"));
        } else {
            animation = AnimationUtils.loadAnimation(context, findIdByResName(context, "anim", "vg_controller_translate_visible"));
        }

        // Cancels any slide still running so that a quick second tap starts from a clean state.
        controller_bg.clearAnimation();
        isControllerVisible = !isControllerVisible;
        controller_bg.startAnimation(animation);
        // Visibility only ever changes from GONE to VISIBLE here. Every later hide is left to the
        // "gone" animation alone.
        if (controller_bg.getVisibility() == View.GONE) {
            controller_bg.setVisibility(View.VISIBLE);
        }

    }


    ///////////////////////////////////页面管理///////////////////////////////////////////////

    private void initContentView() {

        // Redraws sections, titles and button labels from pageIndex and whether accounts is empty.
        // With no saved accounts, the register row is shown and the account row is hidden. With
        // saved accounts it is the other way round.
        if (pageIndex == TYPE_PAGE_LOGIN_ACCOUNT_LOGIN) {//账号登录界面
            if (accounts.isEmpty()) {//账户为空，显示登录和注册按钮
                content_1.setVisibility(View.VISIBLE);
                content_2.setVisibility(View.GONE);
                content_3.setVisibility(View.GONE);
                content_4.setVisibility(View.VISIBLE);
                content_5.setVisibility(View.VISIBLE);
                mVg_content1_lay_code.setVisibility(View.GONE);
                mVg_content4_lay_login.setVisibility(View.VISIBLE);
                mVg_content4_lay_regist.setVisibility(View.VISIBLE);
                mVg_content5_lay_down.setVisibility(View.VISIBLE);
                mVg_content5_lay_account.setVisibility(View.GONE);
                remember.setVisibility(View.VISIBLE);
                mTvTitle.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_title"));
                login.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_bt"));
                regist.setText(findIdByResName(context, "string", "vg_sdk_dialog_regist_bt"));
            } else {
                content_1.setVisibility(View.VISIBLE);
                content_2.setVisibility(View.GONE);
                content_3.setVisibility(View.GONE);
                content_4.setVisibility(View.VISIBLE);
                content_5.setVisibility(View.VISIBLE);
                mVg_content1_lay_code.setVisibility(View.GONE);
                mVg_content4_lay_login.setVisibility(View.VISIBLE);
                mVg_content4_lay_regist.setVisibility(View.GONE);
                mVg_content5_lay_down.setVisibility(View.VISIBLE);
                mVg_content5_lay_account.setVisibility(View.VISIBLE);
                remember.setVisibility(View.VISIBLE);
                mTvTitle.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_title"));
                login.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_bt"));
            }
        } else if (pageIndex == TYPE_PAGE_LOGIN_CODE_CHECK) {//账号登录类型，显示验证码
            if (accounts.isEmpty()) {//账户为空，显示登录和注册按钮
                content_1.setVisibility(View.VISIBLE);
                content_2.setVisibility(View.GONE);
                content_3.setVisibility(View.GONE);
                content_4.setVisibility(View.VISIBLE);
                content_5.setVisibility(View.VISIBLE);
                mVg_content1_lay_code.setVisibility(View.VISIBLE);
                mVg_content4_lay_login.setVisibility(View.VISIBLE);
                mVg_content4_lay_regist.setVisibility(View.VISIBLE);
                mVg_content5_lay_down.setVisibility(View.VISIBLE);
                mVg_content5_lay_account.setVisibility(View.GONE);
                remember.setVisibility(View.VISIBLE);
                mTvTitle.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_title"));
                login.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_bt"));
                regist.setText(findIdByResName(context, "string", "vg_sdk_dialog_regist_bt"));
            } else {
                content_1.setVisibility(View.VISIBLE);
                content_2.setVisibility(View.GONE);
                content_3.setVisibility(View.GONE);
                content_4.setVisibility(View.VISIBLE);
                content_5.setVisibility(View.VISIBLE);
                mVg_content1_lay_code.setVisibility(View.VISIBLE);
                mVg_content4_lay_login.setVisibility(View.VISIBLE);
                mVg_content4_lay_regist.setVisibility(View.GONE);
                mVg_content5_lay_down.setVisibility(View.VISIBLE);
                mVg_content5_lay_account.setVisibility(View.VISIBLE);
                remember.setVisibility(View.VISIBLE);
                mTvTitle.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_title"));
                login.setText(findIdByResName(context, "string", "vg_sdk_dialog_login_bt"));
            }
        } else if (pageIndex == TYPE_PAGE_REGIST_CODE_CHECK) {//注册界面,显示验证码
            content_1.setVisibility(View.GONE);
            content_2.setVisibility(View.GONE);
            content_3.setVisibility(View.VISIBLE);
            content_4.setVisibility(View.GONE);
            content_5.setVisibility(View.GONE);
            remember.setVisibility(View.GONE);
            mTvTitle.setText(findIdByResName(context, "string", "vg_sdk_dialog_regist_title"));
        } else if (pageIndex == TYPE_PAGE_REGIST_CODE_SUCCESS) {//注册成功界面，显示快速进入和切换到账号登录页面
            content_1.setVisibility(View.GONE);
            content_2.setVisibility(View.VISIBLE);
            content_3.setVisibility(View.GONE);
            content_4.setVisibility(View.VISIBLE);
            content_5.setVisibility(View.GONE);
            mVg_content4_lay_login.setVisibility(View.VISIBLE);
            mVg_content4_lay_regist.setVisibility(View.VISIBLE);
            remember.setVisibility(View.VISIBLE);
            mTvTitle.setText(findIdByResName(context, "string", "vg_sdk_dialog_regist_title"));
            login.setText(findIdByResName(context, "string", "vg_sdk_dialog_pay_bt"));
            regist.setText(findIdByResName(context, "string", "vg_sdk_dialog_account_bt"));
            if (!TextUtils.isEmpty(reg_username)) {
                String str = context.getString(findIdByResName(context, "string", "vg_input_hint_username_r"), reg_username);
                username_r.setText(str);
                str = context.getString(findIdByResName(context, "string", "vg_input_hint_password_r"), reg_password);
                password_r.setText(str);
            }
        }
    }

    /**
     * Locks or unlocks the form during a request. Only login, register, download, game-account and
     * the two text fields are affected. Controller buttons stay usable.
     */
    private void setButtonEnable(boolean flag) {
        login.setEnabled(flag);
        regist.setEnabled(flag);
        down.setClickable(flag);
        gameAccount.setClickable(flag);

        username.setEnabled(flag);
        password.setEnabled(flag);

        progress.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * Called by HttpUtil as a request begins. It locks the form until urlRequestEnd or
     * urlRequestException unlocks it.
     */
    @Override
    public void urlRequestStart(Object result) {
        setButtonEnable(false);
    }

    /**
     * 设置用户名和密码
     */
    private void initUserNameAndPass() {
        // Called from onCreate and again after a successful registration. Each call attaches the
        // listeners and reloads accounts from storage.
        try {
            // Choosing an account from the drop-down returns to the plain login page. It fills the
            // password only when that account saved one.
            username.setSelectedListener(new OnSelectedListener() {

                @Override
                public void onSelected(String value) {
                    pageIndex = TYPE_PAGE_LOGIN_ACCOUNT_LOGIN;
                    initContentView();
                    AccountVo vo = getAccountByCode(value);
                    if (vo.savepassword) {
                        password.setText(vo.password);
                    }
                }
            });

            // Removing a code from the drop-down asks for confirmation for the first account with
            // that code. On OK, the stored record is deleted, the account is removed from the
            // list, the drop-down is rebuilt and the first remaining account is selected, or the
            // fields are cleared if none remain.
            username.setOnRemoveListener(new OnRemoveListener() {

                @Override
                public void remove(String code) {
                    if (!TextUtils.isEmpty(code)) {
                        for (int i = 0; i < accounts.size(); i++) {
                            AccountVo vo = accounts.get(i);
                            if (code.equals(vo.code)) {
                                // The index is fixed when the dialog opens and is used when OK is
                                // pressed.
                                final int index = i;
                                VG_TipDialog deleteTip = new VG_TipDialog(
                                        context);
                                deleteTip.setOnTipClickListener(new VG_TipDialog.OnTipClickListener() {

                                    @Override
                                    public void onTipOkClick() {
                                        VG_GameCenterImpl.getInstance()
                                                .deleteUserInfo(context, code);
                                        accounts.remove(index);
                                        ArrayList<String> data = new ArrayList<String>();
                                        if (accounts.size() > 0) {
                                            for (int i = 0; i < accounts.size(); i++) {
                                                AccountVo account = accounts.get(i);
                                                data.add(account.code);
                                            }
                                        }
                                        if (!accounts.isEmpty()) {
                                            AccountVo account = accounts.get(0);
                                            username.setText(account.code);
                                            password.setText(account.savepassword ? account.password : "");
                                        } else {
                                            username.setText("");
                                            password.setText("");
                                        }
                                        // The page goes back to plain login so that
                                        // initContentView can hide the account row when the list
                                        // has just become empty.
                                        pageIndex = TYPE_PAGE_LOGIN_ACCOUNT_LOGIN;
                                        initContentView();
                                        username.updateData(data);
                                    }
                                });
                                deleteTip.show();
                                break;
                            }
                        }
                    }
                }
            });

            // The watcher is attached to the inner text box, so afterTextChanged runs on every
            // username change, including changes made in code.
            edit = (EditText) username.findViewById(R.id.edit);
            edit.addTextChangedListener(this);

            // Cleared first so that a reload after registration replaces the list instead of
            // appending to it.
            accounts.clear();
            // When the check fails, accounts are read from a JSON array in shared preferences and
            // each stored password is DES-decrypted. A password that fails to decrypt keeps its
            // stored value.
            if (!VG_GameCenterImpl.getInstance().checkV5gamePlatform(context,
                    false)) {
                try {
                    String str = SharedPreferencesUtils
                            .getValueByKey(context, Constants.SHARE_USER_KEY);
                    if (!TextUtils.isEmpty(str)) {
                        JSONArray arr = new JSONArray(str);
                        int length = arr.length();
                        String key = mActivity.getString(R.string.ckey);
                        DESUtil des = new DESUtil(key);
                        for (int i = 0; i < length; i++) {
                            AccountVo vo = new AccountVo();
                            vo.parseJson(arr.getJSONObject(i));
                            if (!TextUtils.isEmpty(vo.password)) {
                                try {
                                    vo.password = des.decrypt(vo.password);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            accounts.add(vo);
                        }
                        initUsername(accounts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Otherwise the accounts come from the platform's content provider. The query is
                // asynchronous, and onQueryComplete fills the list and redraws the page.
                AccountQueryHandler queryHandler = new AccountQueryHandler(context.getContentResolver());
                Uri uri = Uri
                        .parse("content://com.cydetra.v5gameprovider/user/list");
                queryHandler.startQuery(100, null, uri, null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each provider row into an AccountVo. Flag columns count as true only when the stored
     * int is 1.
     */
    private class AccountQueryHandler extends AsyncQueryHandler {

        public AccountQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * A null cursor leaves accounts empty and the page unchanged. Otherwise every row is
         * appended, the cursor is closed, and then the drop-down and page are rebuilt.
         */
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AccountVo vo = new AccountVo();
                    vo.id = cursor.getString(cursor.getColumnIndex("_id"));
                    vo.code = cursor.getString(cursor.getColumnIndex("code"));
                    vo.name = cursor.getString(cursor.getColumnIndex("name"));
                    vo.password = cursor.getString(cursor.getColumnIndex("password"));
                    vo.state = cursor.getInt(cursor.getColumnIndex("state")) == 1;
                    vo.savepassword = cursor.getInt(cursor.getColumnIndex("savepassword")) == 1;
                    accounts.add(vo);
                }
                cursor.close();
                initUsername(accounts);
                initContentView();
            }
        }
    }

    /**
     * Reverses the list in place, so the last stored account comes first, then moves any account
     * marked state to the front and shows its code. Example: [A,B,C] with B.state gives [C,B,A].
     * Then at i=1 B moves to the front, giving accounts [B,C,A] and data [B,C,A], with B in the
     * box. Both callers pass the field, so the field itself is reordered.
     */
    public void initUsername(ArrayList<AccountVo> accounts) {
        Collections.reverse(accounts);
        if (accounts.size() > 0) {
            ArrayList<String> data = new ArrayList<String>();
            // Setting the box's text fires afterTextChanged, which fills the password for this
            // account if it saved one.
            edit.setText(accounts.get(0).code);
            for (int i = 0; i < accounts.size(); i++) {
                AccountVo account = accounts.get(i);
                data.add(account.code);
                if (account.state) {
                    edit.setText(account.code);
                    accounts.add(0, accounts.remove(i));
                    data.add(0, data.remove(i));
                }
            }
            username.initData(data);
        }
    }

    /**
     * A null or empty URL is dropped silently. params may be null, as in the download request. The
     * result comes back through this object's callbacks.
     */
    public void urlRequest(String url, String params) {
        if (!TextUtils.isEmpty(url)) {
            HttpUtil.getInstance().doPost(context, url, params, this);
        }
    }

    /**
     * Handles every response and branches on result.url. The branches are game info, platform
     * download, any other successful request (login or register), and any other failed one.
     */
    @Override
    public void urlRequestEnd(CallBackResult result) {
        // Unlocks the form before anything else, so the form is usable again whichever branch
        // runs.
        setButtonEnable(true);
        if (result != null) {
            ResponseResultVO rro = (ResponseResultVO) result.obj;
            // Game info: with no official site, or no GameVo, a "no message" toast appears.
            // Otherwise the platform package is opened with the game id, and only if that id is
            // non-empty.
            if (Constants.URL_GAMEINFO.equals(result.url)) {
                if (rro != null && rro.obj != null && rro.obj instanceof GameVo) {
                    GameVo game = (GameVo) rro.obj;
                    if (!game.hasOfficialSite) {
                        Toast.makeText(context,
                                findIdByResName(context, "string", "vg_no_msg_info"),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.cydetra.v5game",
                                "com.cydetra.v5game.MainContainerActivityGroup"));
                        intent.setAction("com.intent.action.v5game");
                        String gameid = game.id;
                        if (!TextUtils.isEmpty(gameid)) {
                            intent.putExtra("gameId", gameid);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    Toast.makeText(context,
                            findIdByResName(context, "string", "vg_no_msg_info"),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (Constants.URL_DOWN_PLATFORM.equals(result.url)) {
                if (rro.obj != null && rro.obj instanceof PlatformVo) {
                    PlatformVo pv = (PlatformVo) rro.obj;
                    String filepath = VG_GameCenterImpl.getInstance().checkPlatformApk(mActivity, null);
                    if (filepath != null) {
                        Intent installIntent = new Intent();
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setAction(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
                        mActivity.startActivity(installIntent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(pv.url);
                        intent.setData(content_url);
                        mActivity.startActivity(intent);
                    }
                }
            } else if (rro.isSuccess) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Constants.BROADCAST_USER_LOGIN);
                    String info = (String) rro.obj;
                    JSONObject json = new JSONObject(info);
                    AccountVo vo = new AccountVo();
                    vo.parseJson(json);
                    // A non-empty LKEY goes both to the static Constants.lkey and to preferences
                    // under "lkey".
                    if (!TextUtils.isEmpty(rro.LKEY)) {
                        Constants.lkey = rro.LKEY;
                        SharedPreferencesUtils.setValueByKey(context,
                                "lkey", rro.LKEY);
                    }
                    // The register broadcast carries type 1 with the new name, code and password.
                    // A login broadcast carries only the action.
                    if (Constants.URL_USER_REGISTER.equals(result.url)) {
                        intent.putExtra("type", 1);
                        intent.putExtra("username", vo.name);
                        intent.putExtra("usercode", vo.code);
                        intent.putExtra("password", vo.password);
                    } else {
                        // If the server did not return a password, the typed one is added, so the
                        // saved record always holds a password for later prefill.
                        if (!json.has("password")) {
                            json.put("password", password.getText().toString());
                        }
                        try {
                            // A login response may name a platform package URL. The game center
                            // downloads it, and any failure is only printed.
                            if (!TextUtils.isEmpty(rro.platformUrl)) {
                                VG_GameCenterImpl.getInstance().downPlatformAPK(rro.platformUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // state true marks this as the current account, which initUsername moves to
                    // the front of the list next time.
                    json.put("savepassword", remember.isChecked());
                    json.put("state", true);
                    VG_GameCenterImpl.getInstance().saveUserInfo(context, json.toString());
                    context.sendBroadcast(intent);
                    // Any view attached to the window supplies the token needed to hide the soft
                    // keyboard.
                    InputMethodManager im = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(userButton.getWindowToken(), 0);
                    // After registering, the credentials are kept for the success page. The
                    // accounts are then reloaded so the saved record appears, and the page is
                    // redrawn.
                    if (Constants.URL_USER_REGISTER.equals(result.url)) {
                        reg_username = vo.code;
                        reg_password = vo.password;
                        pageIndex = TYPE_PAGE_REGIST_CODE_SUCCESS;
                        initUserNameAndPass();
                        initContentView();
                    } else {
                        // After a login, the callback is notified and usercode is recorded so that
                        // onDestroy does not report a cancellation. The extended callback also
                        // gets the name and session id, and then the Activity finishes.
                        callback.onUserChange(vo.code);
                        this.usercode = vo.code;
                        if (callback instanceof VG_UserCheckCallBackEextend) {
                            ((VG_UserCheckCallBackEextend) callback)
                                    .onUserChange(vo.code, vo.name,
                                            CustomerHttpClient.sessionId);
                        }
                        mActivity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A failed login whose response asks for a captcha switches to the captcha page
                // and fetches an image. A server message is shown when there is one, otherwise the
                // default error string.
                if (Constants.URL_USER_LOGIN.equals(result.url)) {
                    if (rro.loginValidate) {
                        setLoginCodeView();
                    }
                }
                if (!TextUtils.isEmpty(rro.msg)) {
                    Toast.makeText(context, rro.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, findIdByResName(context, "string", "vg_user_login_err"), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Transport failure: the form is only unlocked, with no message to the user.
     */
    @Override
    public void urlRequestException(Object result) {
        setButtonEnable(true);
    }

    /**
     * Fills the password when the username exactly matches a saved account that kept its password.
     * Otherwise it clears the field. Typing "ab" when "abc" is saved clears the password, so any
     * edit to the username also wipes a password typed by hand.
     */
    @Override
    public void afterTextChanged(Editable s) {

        String str = s.toString();
        AccountVo v = getAccountByCode(str);
        if (v != null && v.savepassword) {
            password.setText(v.password);
        } else {
            password.setText("");
        }
    }

    /**
     * Linear search returning the first account whose code equals the argument. It returns null
     * for an empty code or no match.
     */
    private AccountVo getAccountByCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            int count = accounts.size();
            for (int i = 0; i < count; i++) {
                if (code.equals(accounts.get(i).code)) {
                    return accounts.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Required by TextWatcher. Only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Switches to the registration captcha page, shows the spinner, clears the old input and
     * downloads the image on a new thread. If the bitmap is null, no message is sent and the
     * spinner stays.
     */
    private void setRegisterCodeView() {
        pageIndex = TYPE_PAGE_REGIST_CODE_CHECK;
        initContentView();
        mVg_content3_pg_code.setVisibility(View.VISIBLE);
        mVg_content3_imv_code.setVisibility(View.GONE);
        mVg_content3_et_code.setText("");
        new Thread() {
            public void run() {
                // Runs off the UI thread, so the result reaches the views only through mHandler.
                final Bitmap bitmap = CustomerHttpClient.getBitmapFromUrl(mActivity, Constants.URL_USER_REGISTER_CODE);
                if (bitmap != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SET_REGIST_CODE_IMG;
                    msg.obj = bitmap;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Same as setRegisterCodeView but for the login captcha. Calling it again, from tag 1013 or
     * after another failed login, fetches a new image.
     */
    private void setLoginCodeView() {
        pageIndex = TYPE_PAGE_LOGIN_CODE_CHECK;
        initContentView();
        mVg_content1_pg_code.setVisibility(View.VISIBLE);
        mVg_content1_imv_code.setVisibility(View.GONE);
        mVg_content1_et_code.setText("");
        new Thread() {
            public void run() {
                // A null bitmap sends nothing, so the login spinner keeps showing until the next
                // fetch succeeds.
                final Bitmap bitmap = CustomerHttpClient.getBitmapFromUrl(mActivity, Constants.URL_USER_LOGIN_CODE);
                if (bitmap != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SET_LOGIN_CODE_IMG;
                    msg.obj = bitmap;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }


}
