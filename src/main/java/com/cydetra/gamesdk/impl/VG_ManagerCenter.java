package com.cydetra.gamesdk.impl;

import android.content.Context;

import com.cydetra.gamesdk.vo.GameVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VG_ManagerCenter {
	public static final int MAX_DOWN = 3;
	protected static final String TAG = "ManagerCenter";

	private static VG_ManagerCenter instance;
	private Context mContext;

	public String lkey = "";
	public Map<String, GameVo> appDictionary = new HashMap<String, GameVo>();
	public Map<String, String> appState = new HashMap<String, String>();
	private List<GameVo> manage_apkInstallList;
	private List<GameVo> manage_apkDownloadedList;
	private List<GameVo> manage_apkDowningList;

	private VG_ManagerCenter(){};
	public static VG_ManagerCenter getInstance(Context mContext){
		if(instance==null){
			instance = new VG_ManagerCenter();
		}
		instance.mContext = mContext;
		return instance;
	}
	public List<GameVo> getManage_apkDownloadedList() {
		if(manage_apkDownloadedList==null)
			manage_apkDownloadedList = new ArrayList<GameVo>();
		return manage_apkDownloadedList;
	}
	public void setManage_apkDownloadedList(
			List<GameVo> manage_apkDownloadedList) {
		this.manage_apkDownloadedList = manage_apkDownloadedList;
	}
	public List<GameVo> getManage_apkInstallList() {
		if(manage_apkInstallList==null)
			manage_apkInstallList = new ArrayList<GameVo>();
		return manage_apkInstallList;
	}
	public void setManage_apkInstallList(List<GameVo> manage_apkInstallList) {
		this.manage_apkInstallList = manage_apkInstallList;
	}
	public List<GameVo> getManage_apkDowningList() {
		if(manage_apkDowningList==null)
			manage_apkDowningList = new ArrayList<GameVo>();
		return manage_apkDowningList;
	}
	public void setManage_apkDowningList(List<GameVo> manage_apkDowningList) {
		this.manage_apkDowningList = manage_apkDowningList;
	}

}
