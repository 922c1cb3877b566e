/*
 * Drives a screen for changing the account password and for binding or verifying a security email.
 * onCreate sets the layout, binds the views, then posts a user-info request; HttpUtil reports back
 * through urlRequestStart, urlRequestEnd or urlRequestException, which branch on the URL carried
 * by the result. The user-info reply decides which password rows and which email panel are shown,
 * and stores mAccountVo and mEmail for later clicks to read. Each button is dispatched by its
 * Integer tag in onClick, which validates input, records curRequest and posts a JSON body.
 */
package com.cydetra.gamesdk.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydetra.gamesdk.R;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.vinterface.IActivity;
import com.cydetra.gamesdk.vo.AccountVo;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IActivity so a hosting activity can forward lifecycle calls to it; only onCreate does
 * any work.
 */
public class VG_ModifyUserPwdActivityImpl implements IActivity, IUrlRequestCallBack, View.OnClickListener {

	/**
	 * Email states returned by checkEmailStatus: 0 means an address is on file but unverified, 1
	 * means verified, and NO_SETTING_EMAIL (-1) means no address.
	 */
	private static final int SETTED_NO_VALIDATION = 0;
	private static final int SETTED_VALIDATED = 1;

	/**
	 * 未设置
	 */
	private static final int NO_SETTING_EMAIL = -1;
	
	/**
	 * Stored in curRequest; password changes and email applications both post to
	 * URL_USER_UPDATE_PWD, so urlRequestEnd needs this value to tell the two replies apart.
	 */
	private static final int MODIFY_PWD = 101;
	
	private static final int VALIDATE_EMAIL = 102;
    
    private Activity mActivity;
    
	private Context mContext;

	private LinearLayout mContainer;

	private TextView mAccountText;
	private TextView mNewPwdText;
	private TextView mLoginPwdText;
	private TextView mSurePwdText;
	
	private EditText mLoginPwdEdit;
	private EditText mNewPwdEdit;
	private EditText mSurePwdEdit;
	
	private LinearLayout mNewPwdLinear;
	
	private Button mSave;
	private Button mSetting;
	private Button mRefresh;
	
	private String mAccount;
	
	private View mLoading;
	
	private View mError;
	
	private LinearLayout mMainContent;

	private LinearLayout mEmailLoginPwd;
	
	private EditText mEmailLoginPwdEdit;
	
	private TextView mUserPwdPrompt;
	
	private LinearLayout mValidateAgain;
	
	private TextView mEmailAgainTxt;
	
	private Button mValidateAgainBtn;
	
	private LinearLayout mValidatedEmailLinear;
	
	private TextView mValidatedEmailTxt;

	private LinearLayout mEmailLinearOld;
	
	private EditText mEmailEditOld;
	
	private Button mValidateBtn;
	
	private EditText mEmailEdit;
	
	private TextView mEmailNew;
	
	private AccountVo mAccountVo;
	
	private String mEmail;
	
	/**
	 * Button tags, boxed by setTag and unboxed in onClick to pick the action.
	 */
	private static final int OPER_SAVE = 1000;
	
	private static final int ERROR_REFRESH = 1001;
	
	private static final int ERROR_SETTING = 1002;
	
	private static final int OPER_VALIDATION = 1003;
	
	private static final int OPER_VALIDATION_AGAIN = 1004;
	
	/**
	 * Holds the confirmed new password from the click until the reply, so a successful change can
	 * be saved locally; cleared to empty on each save click.
	 */
	private String mPwd;

	/**
	 * Starts at -2, which matches neither MODIFY_PWD nor VALIDATE_EMAIL, until a click sets it.
	 */
	private int curRequest = -2;
	
	private void initView() {
		initPwdView();
		initEmailView();
		
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		this.mActivity = activity;
		// The layout must be set before initView, because findViewById only finds ids in it;
		// requestUserInfo comes last since its callbacks use the views bound there.
		activity.setContentView(R.layout.vg_user_modify_pwd);
		initView();
		requestUserInfo();
	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private void initPwdView() {
		// mContext is the same activity; it is assigned first because getSid and getString below
		// need it.
		this.mContext = mActivity;
		this.mContainer = (LinearLayout) mActivity.findViewById(R.id.container);
		// Kept hidden until the user-info reply arrives and urlRequestEnd shows it.
		this.mContainer.setVisibility(View.GONE);
		this.mAccountText = (TextView) mActivity.findViewById(R.id.account);
		this.mLoginPwdText = (TextView) mActivity.findViewById(R.id.login_pwd_text);
		this.mLoginPwdEdit = (EditText) mActivity.findViewById(R.id.login_pwd_edit);
		this.mNewPwdLinear = (LinearLayout) mActivity.findViewById(R.id.new_pwd_linear);
		this.mNewPwdText = (TextView) mActivity.findViewById(R.id.new_pwd_text);
		this.mNewPwdEdit = (EditText) mActivity.findViewById(R.id.new_pwd_edit);
		this.mSurePwdText = (TextView) mActivity.findViewById(R.id.sure_pwd_text);
		this.mSurePwdEdit = (EditText) mActivity.findViewById(R.id.sure_pwd_edit);
		this.mSave = (Button) mActivity.findViewById(R.id.save);
		this.mSave.setTag(OPER_SAVE);
		this.mSave.setOnClickListener(this);
		
		this.mLoading = mActivity.findViewById(R.id.loading);
		this.mLoading.setVisibility(View.GONE);
		
		this.mError = mActivity.findViewById(R.id.network_err);
		// These two buttons are looked up inside the network error view rather than the whole
		// activity.
		this.mSetting = (Button) mError.findViewById(R.id.network_err_setting);
		this.mRefresh = (Button) mError.findViewById(R.id.network_err_refresh);
		
		this.mSetting.setTag(ERROR_SETTING);
		this.mRefresh.setTag(ERROR_REFRESH);
		
		this.mSetting.setOnClickListener(this);
		this.mRefresh.setOnClickListener(this);
		
		// This account id fills the account label and is sent as "code" when credentials are saved
		// after a successful change.
		this.mAccount = VG_GameCenterImpl.getInstance().getSid(mContext);
		this.mAccountText.setText(mContext.getString(R.string.vg_input_hint_username_r, mAccount));
		
		this.mMainContent = (LinearLayout) mActivity.findViewById(R.id.main_contnet);
		
	}


	private void initEmailView() {
		this.mEmailLoginPwd = (LinearLayout) mActivity.findViewById(R.id.e_login_pwd_linear);
		
		this.mUserPwdPrompt = (TextView) mActivity.findViewById(R.id.user_pwd_prompt);
		
		this.mValidateAgain = (LinearLayout) mActivity.findViewById(R.id.validate_again_linear);
		
		this.mEmailAgainTxt = (TextView) mActivity.findViewById(R.id.user_email_again);
		
		this.mValidateAgainBtn = (Button) mActivity.findViewById(R.id.apply_validate_again);
		
		this.mValidateAgainBtn.setOnClickListener(this);
		
		this.mValidateAgainBtn.setTag(OPER_VALIDATION_AGAIN);
		
		this.mValidatedEmailLinear  = (LinearLayout) mActivity.findViewById(R.id.validated_email_linear);
		
		this.mValidatedEmailTxt = (TextView) mActivity.findViewById(R.id.validated_email);
		
		this.mValidateBtn = (Button) mActivity.findViewById(R.id.apply_validate);
		
		this.mValidateBtn.setOnClickListener(this);
		
		this.mValidateBtn.setTag(OPER_VALIDATION);
		
		this.mEmailEdit = (EditText) mActivity.findViewById(R.id.user_email);
		
		this.mEmailLoginPwdEdit = (EditText) mActivity.findViewById(R.id.user_email_login_pwd);
		
		this.mEmailLinearOld = (LinearLayout) mActivity.findViewById(R.id.user_email_linear_old);
		
		this.mEmailEditOld = (EditText) mActivity.findViewById(R.id.user_email_old);
		
		this.mEmailNew = (TextView) mActivity.findViewById(R.id.user_email_txt);
	}

	/**
	 * Posts an empty JSON object; also called again by the refresh button on the error panel.
	 */
	private void requestUserInfo() {
		//请求用户信息
		urlRequest(Constants.URL_USER_MANAGER, new JSONObject().toString());
	}
    
    
    @Override
    public void urlRequestStart(Object result) {
    	// Hides the error panel and restores the main content, so a refresh after a failure brings
    	// the form back under the spinner.
    	this.mError.setVisibility(View.GONE);
    	this.mMainContent.setVisibility(View.VISIBLE);
    	this.mLoading.setVisibility(View.VISIBLE);
    }


    @Override
    public void urlRequestEnd(CallBackResult result) {
		//网络请求成功的显示内容
    	try {
    		// The spinner is hidden before the null check so it also goes away when result is
    		// null.
    		this.mLoading.setVisibility(View.GONE);
    		if (result == null) {
    			return;
    		}
    		// A failed cast or a null field here throws into the catch below, which closes the
    		// activity.
    		ResponseResultVO response = (ResponseResultVO) result.obj;
    		if (Constants.URL_USER_MANAGER.equals(result.url)) {
    			if (response != null) {
                	mAccountVo = (AccountVo) response.obj;
                	this.mContainer.setVisibility(View.VISIBLE);
                	// State 0 shows a single password plus confirmation and no new-password row;
                	// any other state shows old, new and confirm rows, matching the two branches
                	// in onClick.
                	if (mAccountVo.accountState == 0) {
                		this.mNewPwdLinear.setVisibility(View.GONE);
                		this.mLoginPwdText.setText("登录密码：");
					}else{
						this.mNewPwdLinear.setVisibility(View.VISIBLE);
						this.mLoginPwdText.setText("原始密码：");
					}
                	mEmail = mAccountVo.email;
                	int state = checkEmailStatus(mEmail, mAccountVo.type);
                	switch (state) {
					// No email on file: only the new-email entry and its tip stay visible, with
					// the login-password row and both status panels hidden.
					case NO_SETTING_EMAIL://未设置邮箱
						this.mEmailLoginPwd.setVisibility(View.GONE);
						this.mUserPwdPrompt.setText(R.string.vg_setting_email_tip);
						
						this.mValidateAgain.setVisibility(View.GONE);
						this.mValidatedEmailLinear.setVisibility(View.GONE);
						
						break;
					// Unverified email: shows the masked address with the re-verify button and
					// asks for the login password.
					case SETTED_NO_VALIDATION://设置未验证
						this.mEmailLoginPwd.setVisibility(View.VISIBLE);
						
						this.mValidateAgain.setVisibility(View.VISIBLE);
						this.mEmailAgainTxt.setText(formatEmail(mEmail));
						this.mValidatedEmailLinear.setVisibility(View.GONE);
						
						break;
					// Verified email: shows the masked current address and the old-email field,
					// which onClick then requires before sending.
					case SETTED_VALIDATED://设置已验证
						this.mEmailLoginPwd.setVisibility(View.VISIBLE);
						
						this.mValidateAgain.setVisibility(View.GONE);
						
						this.mValidatedEmailLinear.setVisibility(View.VISIBLE);
						this.mValidatedEmailTxt.setText(formatEmail(mEmail));
						this.mEmailLinearOld.setVisibility(View.VISIBLE); 
						
						this.mEmailNew.setText(mActivity.getResources().getString(R.string.vg_user_pwd_security_email_address_new));
						this.mEmailEdit.setHint(R.string.vg_user_pwd_security_edit_email_hint_new);
						break;
					default:
						break;
					}
				} else {
					// With no parsed response for user info the screen cannot be built, so it
					// closes.
					mActivity.finish();
				}
			} else if (Constants.URL_USER_UPDATE_PWD.equals(result.url)) {
				if (response.isSuccess) {
					if (curRequest == MODIFY_PWD) {
						showMsg(TextUtils.isEmpty(response.msg) ? "修改密码成功" : response.msg);
						// Saves the account id with the new password through saveUserInfo, so the
						// stored login uses the changed password.
						JSONObject json = new JSONObject();
						try {
							json.put("code", mAccount);
							json.put("password", mPwd);
							json.put("savepassword", true);
							json.put("state", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						VG_GameCenterImpl.getInstance().saveUserInfo(mContext, json.toString());
					} else if (curRequest == VALIDATE_EMAIL) {
						showToast(response.msg, mActivity.getString(R.string.vg_user_email_apply_validate));
					}
					// Either kind of success closes the screen; on failure it stays open so the
					// user can retry.
					mActivity.finish();
				} else {
					if (curRequest == MODIFY_PWD) {
						showMsg(TextUtils.isEmpty(response.msg) ? "修改密码失败" : response.msg);
					} else if (curRequest == VALIDATE_EMAIL) {
						showToast(response.msg, "申请验证失败");
					}
				}
			} else if (Constants.URL_USER_VALIDATE_MAIL.equals(result.url)) {
				// A re-verify reply only shows a toast and leaves the screen open.
				if (response.isSuccess) {
					showToast(response.msg, mActivity.getString(R.string.vg_user_email_apply_validate));
					
					
				} else {
					showToast(response.msg, "申请验证失败");
				}
			}
		} catch (Exception e) {
			// Any exception while handling a reply closes the screen.
			e.printStackTrace();
			mActivity.finish();
		}
    }


    @Override
    public void urlRequestException(Object result) {
    	// A failed user-info request swaps in the error panel with refresh and settings buttons; a
    	// failure on any other URL only shows a toast.
    	this.mLoading.setVisibility(View.GONE);
    	if (result != null) {
    		CallBackResult callBackResult = (CallBackResult) result;
			if (Constants.URL_USER_MANAGER.equals(callBackResult.url)) {
				mError.setVisibility(View.VISIBLE);
            	mMainContent.setVisibility(View.GONE);
			}else{
				showMsg(mActivity.getResources().getString(R.string.vg_user_net_error));
			}
		}
    }


    public void urlRequest(String url, String params) {
        // An empty URL is dropped without a message; otherwise this instance becomes the callback
        // for the post.
        if (TextUtils.isEmpty(url))
                return;

        HttpUtil.getInstance().doPost(mContext,url,
                params,this);

    }
    
    @Override
	public void onClick(View v) {
    	// Views without a tag keep -1 and fall to the default case.
    	int tag = -1;
    	if (v.getTag() != null) {
    		tag = (Integer) v.getTag();
    	}
    	switch (tag) {
		case OPER_SAVE://保存
			// Set before validation, so it changes even when the checks below fail and nothing is
			// sent.
			curRequest = MODIFY_PWD;
			String loginPwd = mLoginPwdEdit.getText().toString();
			String surePwd = mSurePwdEdit.getText().toString();
			String newPwd;
			mPwd = "";
			// State 0 example: both fields "abc123" pass the checks and the body is
			// {"act":11,"newPassword":"abc123"}.
			if (mAccountVo.accountState == 0) { //未设置密码的账户
				if (validatePwd(loginPwd, PwdType.LOGIN_PWD) && validatePwd(surePwd, PwdType.SURE_PWD) && comparePwd(loginPwd, PwdType.LOGIN_PWD, surePwd, PwdType.SURE_PWD)) {
            		try {
            			mPwd = surePwd;
						JSONObject obj = new JSONObject();
						obj.put("act", 11);
						obj.put("newPassword", surePwd);
						urlRequest(Constants.URL_USER_UPDATE_PWD, obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else { //已设置密码的账户
				// For an account that already has a password, the old one goes as "password"; only
				// the new and confirm fields are compared with each other.
				newPwd = mNewPwdEdit.getText().toString();
				// The && chain stops at the first failing check, so only one toast appears per
				// click.
				if (validatePwd(loginPwd, PwdType.LOGIN_PWD) && validatePwd(newPwd, PwdType.NEW_PWD) && validatePwd(surePwd, PwdType.SURE_PWD) && comparePwd(newPwd, PwdType.NEW_PWD, surePwd, PwdType.SURE_PWD)) {
            		try {
            			mPwd = surePwd;
						JSONObject obj = new JSONObject();
						obj.put("act", 11);
						obj.put("password", loginPwd);
						obj.put("newPassword", surePwd);
						urlRequest(Constants.URL_USER_UPDATE_PWD, obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case ERROR_REFRESH:
			requestUserInfo();
			break;
		case ERROR_SETTING:
			// Opens the system settings screen from the network error panel.
			mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
			break;
		case OPER_VALIDATION: //申请验证
			curRequest = VALIDATE_EMAIL;
			JSONObject v_json = new JSONObject();
			// With no email on file only the new address is required, and the body holds act 131
			// and the email.
			if (TextUtils.isEmpty(mEmail)) { //未设置邮箱
				if (validateEmail(mEmailEdit)) {
            		try {
    					v_json.put("act", 131);
    					v_json.put("email", mEmailEdit.getText().toString());
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
				} else {
					break;
				}
			} else { //已设置邮箱
				// With an email on file the login password and new address are required; when it
				// is verified the old address is also required and sent as oldEmail, and each
				// break leaves the switch without posting.
				if (validatePwd(mEmailLoginPwdEdit) && validateEmail(mEmailEdit)) {
					try {
    					v_json.put("act", 131);
    					v_json.put("password", mEmailLoginPwdEdit.getText().toString());
    					v_json.put("email", mEmailEdit.getText().toString());
						if (checkEmailStatus(mEmail, mAccountVo.type) == SETTED_VALIDATED) {
							if (validateEmail(mEmailEditOld)) {
								v_json.put("oldEmail", mEmailEditOld.getText().toString());
							} else {
								break;
							}
						}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
				} else {
					break;
				}
				
			}
			// Sent to the password URL, not the mail-validation URL; urlRequestEnd recognises the
			// reply through curRequest being VALIDATE_EMAIL.
			urlRequest(Constants.URL_USER_UPDATE_PWD, v_json.toString());
			break;
		case OPER_VALIDATION_AGAIN://再次申请重新验证
			// Re-verify sends the stored mEmail with act 131 to the mail-validation URL and leaves
			// curRequest unchanged.
			JSONObject json = new JSONObject();
			try {
				json.put("act", 131);
				json.put("email", mEmail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			urlRequest(Constants.URL_USER_VALIDATE_MAIL, json.toString());
			break;
		default:
			break;
		}
	}
    
    /**
     * Checks only that the text is non-empty and 6 to 12 characters long inclusive; for example 5
     * characters fails and 12 passes, with the toast naming the field from pwdType.
     */
    private boolean validatePwd(String pwd, int pwdType) {
		boolean valid = false;
		if (TextUtils.isEmpty(pwd)) {
			showMsg(PwdType.getPwdType(pwdType) + "不能为空");
		} else if (pwd.length() < 6 || pwd.length() > 12) {
			showMsg(PwdType.getPwdType(pwdType) + "格式不正确，请输入6-12个字母数字组合");
		} else {
			valid = true;
		}
		return valid;
	}
    
	/**
	 * Exact string comparison; on mismatch the toast names both fields through PwdType.
	 */
	private boolean comparePwd(String pwd, int pwdType, String pwd1, int pwdType1) {
		boolean compare = false;
		if (pwd.equals(pwd1)) {
			compare = true;
		} else {
			showMsg(PwdType.getPwdType(pwdType) + "与" + PwdType.getPwdType(pwdType1) + "不一致");
		} 
		return compare;
	}
    
	/**
	 * A short toast on mContext, used for every message on this screen.
	 */
	private void showMsg(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

    /**
     * Codes naming the password fields in validation messages; any other code gets an empty label.
     */
    static class PwdType {
		public static final int LOGIN_PWD = 1;
		public static final int SURE_PWD = 2;
		public static final int NEW_PWD = 3;
		
		public static String getPwdType(int pwdType) {
			return pwdType == LOGIN_PWD ? "登录密码" : pwdType == SURE_PWD ? "确认密码" : pwdType == NEW_PWD ? "新密码" : "";
		}
	}

	/**
	 * An empty email gives NO_SETTING_EMAIL; otherwise type 1 means verified and every other type
	 * means unverified.
	 */
	private int checkEmailStatus(String email, int type) {
		if (TextUtils.isEmpty(email)) { // 未设置邮箱
			return NO_SETTING_EMAIL;
		} else if (type != 1) {
			return SETTED_NO_VALIDATION;
		} else {
			return SETTED_VALIDATED;
		}
	}
	
	/**
	 * Same length rule as the string overload, reading the field itself and always naming the
	 * login password.
	 */
	private boolean validatePwd(EditText pwd) {
		boolean valid = false;
		String pwds = pwd.getText().toString();
		if (TextUtils.isEmpty(pwds)) {
			showMsg("登录密码不能为空");
		} else if (pwds.length() < 6 || pwds.length() > 12) {
			showMsg("登录密码格式不正确，请输入6-12个字母数字组合");
		} else {
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Checks only that the field is not empty; the address format is not examined.
	 */
	private boolean validateEmail(EditText email) {
		boolean valid = true;
		if (TextUtils.isEmpty(email.getText().toString())) {
			showMsg("邮箱地址不能为空");
			valid = false;
		}
		return valid;
	}

	protected String formatEmail(String email) {
		String[] strs = email.split("@");
		char[] leftStr = strs[0].toCharArray();
		String left = String.valueOf(leftStr[0]);
		for (int i = 0; i < leftStr.length - 2; i++) {
			left += "*";
		}
		if (leftStr.length > 1) {
			left += leftStr[leftStr.length - 1];
		}
		return left + "@" + strs[1];
	}

	/**
	 * Prefers the server's message and falls back to defaultTip when it is empty.
	 */
	protected void showToast(String showTip, String defaultTip) {
		if (TextUtils.isEmpty(showTip)) {
			showMsg(defaultTip);
		} else {
			showMsg(showTip);
		}
	}
	
	
}
