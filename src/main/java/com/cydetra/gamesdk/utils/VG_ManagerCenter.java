/*
 * Holds process-wide game management state: a map of all games, a map of per-game state strings,
 * and three lists for downloaded, installed and downloading games. getInstance creates one shared
 * instance on first use. It replaces the stored Context on every call, so the context is whichever
 * caller came last. Getters never return null, because a list that is null is replaced by a new
 * empty list on the next read. Setters store the caller's list itself, so later changes made
 * through either reference are shared.
 */
package com.cydetra.gamesdk.utils;

import android.content.Context;

import com.cydetra.gamesdk.vo.GameVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏管理中心
 */
public class VG_ManagerCenter {

	/**
	 * 类名
	 */
	protected static final String TAG = "ManagerCenter";
	/** 最大下载 */
	public static final int MAX_DOWN = 3;
	/**
	 * 单例对象
	 */
	private static VG_ManagerCenter instance;
	private Context mContext;
	/**
	 * 登录key
	 */
	public String lkey = "";
	/**
	 * appDictionary 全部应用字典，appState 应用的状态
	 */
	public Map<String, GameVo> appDictionary = new HashMap<String, GameVo>();
	public Map<String, String> appState = new HashMap<String, String>();
	/**
	 * 已下载游戏列表
	 */
	private List<GameVo> manage_apkDownloadedList;

	/**
	 * 已安装游戏列表
	 */
	private List<GameVo> manage_apkInstallList;

	/**
	 * 正在下载游戏列表
	 */
	private List<GameVo> manage_apkDowningList;

	/**
	 * Private so that getInstance is the only way to obtain the shared object.
	 */
	private VG_ManagerCenter() {

	}

	/**
	 * VG_ManagerCenter单例初始化
	 * 
	 * @return
	 */
	public static VG_ManagerCenter getInstance(Context context) {
		if (instance == null) {
			instance = new VG_ManagerCenter();
		}
		instance.mContext = context;
		return instance;
	}

	/**
	 * 获取已下载列表
	 * 
	 * @return
	 */
	public List<GameVo> getManage_apkDownloadedList() {
		if (manage_apkDownloadedList == null) {
			manage_apkDownloadedList = new ArrayList<GameVo>();
		}
		return manage_apkDownloadedList;
	}

	/**
	 * 设置已下载信息
	 * 
	 * @param manage_apkDownloadedList
	 */
	public void setManage_apkDownloadedList(List<GameVo> manage_apkDownloadedList) {
		this.manage_apkDownloadedList = manage_apkDownloadedList;
	}

	/**
	 * 获取已安装列表
	 * 
	 * @return
	 */
	public List<GameVo> getManage_apkInstallList() {
		if (manage_apkInstallList == null) {
			manage_apkInstallList = new ArrayList<GameVo>();
		}
		return manage_apkInstallList;
	}

	/**
	 * 设置已安装信息
	 * 
	 * @param manage_apkInstallList
	 */
	public void setManage_apkInstallList(List<GameVo> manage_apkInstallList) {
		this.manage_apkInstallList = manage_apkInstallList;
	}

	/**
	 * 获取正在下载列表
	 * 
	 * @return
	 */
	public List<GameVo> getManage_apkDowningList() {
		if (manage_apkDowningList == null) {
			manage_apkDowningList = new ArrayList<GameVo>();
		}
		return manage_apkDowningList;
	}

	/**
	 * 设置正在下载信息
	 * 
	 * @param manage_apkDowningList
	 */
	public void setManage_apkDowningList(List<GameVo> manage_apkDowningList) {
		this.manage_apkDowningList = manage_apkDowningList;
	}

}
