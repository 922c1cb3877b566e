/*
 * Holds the endpoint URLs, preference keys, feature switches and storage paths shared by the SDK.
 * Each endpoint is HOST plus a path. JsonParse.toObject compares a request URL with these
 * constants by string equality to pick a parser, so two constants with the same value are parsed
 * alike.
 */
package com.cydetra.gamesdk.utils;

import android.os.Environment;

import java.io.File;

public class Constants {
	/**
	 * 数据更新线上域名
	 */
	public static final String HOST = "http://m.sdkservice.example/service";

	/** 登录key */
	public static final String L_KEY = "LKEY";

	/**
	 * Same value as URL_USER_LOGIN_CODE, so the two requests cannot be told apart by URL.
	 */
	public static final String URL_USER_REGISTER_CODE = HOST + "/auth/validate";

	/**
	 * 登录获取验证码
	 */
	public static final String URL_USER_LOGIN_CODE = HOST + "/auth/validate";

	/**
	 * JsonParse.toObject maps no parser to this URL, so its ResponseResultVO carries only the
	 * top-level fields, and obj stays null.
	 */
	public static final String URL_USER_CHECK = HOST + "/auth/checkCode";

	/**
	 * 一键注册
	 */
	public static final String URL_USER_REGISTER = HOST + "/auth/oneKeyReg";

	/**
	 * 登录
	 */
	public static final String URL_USER_LOGIN = HOST + "/auth/login";

	/**
	 * 更新密码
	 */
	public static final String URL_USER_UPDATE_PWD = HOST + "/account/resetPassword";

	/**
	 * 账号管理信息
	 */
	public static final String URL_USER_MANAGER = HOST + "/account/info";

	/**
	 * Also unmatched in JsonParse.toObject, so no typed payload is built for this reply.
	 */
	public static final String URL_USER_EXCHANGE_CENTER = HOST + "/lottery/wares_list";
	/**
	 * 账号验证邮箱链接
	 */
	public static final String URL_USER_VALIDATE_MAIL = HOST + "/account/validateMail";
	/**
	 * 支付中心，验证交易密码
	 */
	public static final String URL_PAY_CENTER_VALIDATE_DEAL_PWD = HOST + "/account/validateDealPassword";

	/** 平台下载地址 */
	public static final String URL_DOWN_PLATFORM = HOST + "/platform/down";
	/** 游戏信息 */
	public static final String URL_GAMEINFO = HOST + "/game/show";

	/** 更新dex */
	public static final String URL_UPDATE_DEX = HOST + "/sdk/upgrade";
	/**
	 * 获取消息中心未读消息数量
	 */
	public static final String URL_GET_OFFLINE_MSG = HOST + "/ofOffline/offlineNum";

	/** 轮询消息推送 */
	public static final String URL_GAME_PUSH = HOST + "/push/sdklist";
	/** 轮询消息推送 */
	public static final String URL_GAME_PUSH_SDKACTIVE = HOST + "/push/sdkActive";
	/** 推送消息获取游戏详情 */
	public static final String URL_GAME_DETAIL = HOST + "/push/sdkgame";

	/** 保存用户信息的key */
	public static final String SHARE_USER_KEY = "userinfo";

	/** 状态保存文件名 */
	public static final String SYS_FILE_NAME = "sysfile";

	/**
	 * Intent action for the login broadcast; senders and receivers must use exactly this string.
	 */
	public static final String BROADCAST_USER_LOGIN = "com.cydetra.v5game.user_login_broadcast";

	/** DEX对应版本 */
	public static final String SDK_DEX_VERSION = "12";
	/** 是否开启极光推送 */
	public static final boolean isJPush = false;

	public static final boolean isTGPush = false;
	/** 定时任务轮询时间间隔 */
	public static final int TIMER_TASK_INTERVAL = 2 * 60 * 1000;

	/**
	 * Mutable and empty at start; it is a separate variable from VG_ManagerCenter.lkey, so setting
	 * one leaves the other unchanged.
	 */
	public static String lkey = "";

	/**
	 * Computed once when the class initializes, so the path stays fixed for the process. The
	 * trailing separator lets callers append file names directly.
	 */
	public static final String CONFIG_USER_TEMP_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "V5game" + File.separator;
	// 下载APK的保存路径
	public static final String CONFIG_DOWNLOADPATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "v5gamesdk" + File.separator + "apk" + File.separator;
	// 保存icon的保存路径
	public static final String CONFIG_ICONPATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "v5gamesdk" + File.separator + "icon" + File.separator;

}
