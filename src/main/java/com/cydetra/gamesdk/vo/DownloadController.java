/*
 * Base class for downloadable items that moves each item through the STATE_ values held in
 * downSwitch. All items share one queue, the downing list held by VG_ManagerCenter. startDownload
 * adds the item to that list and either runs a DownloadTask on the thread-pool executor or, when
 * MAX_DOWN items are already downing, sets it to wait. Pausing, finishing or removing an item
 * starts the first waiting item in the list, so each call refills at most one slot. Every state
 * change is pushed to registered listeners, and finishing also moves the item to the downloaded
 * list and launches the installer.
 */
package com.cydetra.gamesdk.vo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.cydetra.gamesdk.net.CustomerHttpClient;
import com.cydetra.gamesdk.utils.VG_ManagerCenter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class DownloadController extends ParseBaseVo implements Serializable {
	public static final String STATE_DOWNING = "downing";
	public static final String STATE_UPDATE = "update";
	public static final String STATE_INSTALL = "install";
	public static final String STATE_REMOVE = "remove";
	public static final String STATE_FINISH = "finish";
	public static final String STATE_WAIT = "wait";
	public static final String STATE_PAUSE = "pause";

	public String _id;
	public DownloadVo downloadVo;
	public boolean isMemory;
	/**
	 * Current state, one of the STATE_ constants; countDownThread counts the items whose value is
	 * STATE_DOWNING.
	 */
	public String downSwitch;
	public boolean isCheckLimit = false;
	/**
	 * The running task, kept so pause and remove can cancel it.
	 */
	DownloadTask asyTask = null;
	public ArrayList<OnChangeListenner> changeListenners;

	public interface OnChangeListenner {
		public void onChange(DownloadController app, String type);
	}

	public synchronized void startDownload(Context context) {
		// A GameVo with an empty url shows a toast and never enters the queue.
		if (this instanceof GameVo && TextUtils.isEmpty(((GameVo) this).url)) {
			Toast.makeText(context, "精彩游戏 即将面世！", Toast.LENGTH_SHORT).show();
			return;
		}

		// 初始化downloadVo
		if (downloadVo == null)
			downloadVo = new DownloadVo();
		// A second call while running is ignored, so repeated taps don't start a second task.
		if (downloadVo.isRunning)
			return;

		// Requires this to be a GameVo, since it is cast when added to the shared list.
		List<GameVo> downlist = VG_ManagerCenter.getInstance(context).getManage_apkDowningList();
		// 初始化downloadList
		if (!downlist.contains(this)) {
			downlist.add((GameVo) this);
		}
		// This item is not yet counted because its state has not been set to downing; e.g. with
		// two items downing and MAX_DOWN equal to 2, 2 >= 2 sends it to wait.
		if (countDownThread() >= VG_ManagerCenter.MAX_DOWN) {
			waitDownload(context);
		} else {
			downSwitch = STATE_DOWNING;

			asyTask = new DownloadTask(context);
			// The thread-pool executor lets several downloads run in parallel, and the task
			// reports progress back on the main thread.
			asyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			downloadVo.isRunning = true;
			notifyChange(STATE_DOWNING);
		}
	}

	/**
	 * 暂停下载
	 * 
	 * @param context
	 */
	public synchronized void pauseDownload(Context context) {
		// Setting pause before scanning means this item no longer counts in countDownThread, so
		// the waiting item started below finds a free slot.
		downSwitch = STATE_PAUSE;
		if (downloadVo != null) {
			downloadVo.isRunning = false;
		}
		if (asyTask != null) {
			asyTask.cancel(true);
		}

		List<GameVo> list = VG_ManagerCenter.getInstance(context).getManage_apkDowningList();
		for (DownloadController app : list) {
			if (STATE_WAIT.equals(app.downSwitch)) {
				app.startDownload(context);
				break;
			}
		}
		notifyChange(STATE_PAUSE);
	}

	/**
	 * 等待下载
	 * 
	 * @param context
	 */
	public synchronized void waitDownload(Context context) {
		downSwitch = STATE_WAIT;
		// Relies on downloadVo already existing, which startDownload ensures before it calls this.
		downloadVo.isRunning = false;
		notifyChange(STATE_WAIT);
	}

	/**
	 * 下载结束
	 * 
	 * @param context
	 */
	public synchronized void finishDownload(Context context) {
		// Setting finish before the scan below frees this item's slot for the next waiting item.
		downSwitch = STATE_FINISH;
		downloadVo.isRunning = false;
		// 从downlist中删除
		List<GameVo> list = VG_ManagerCenter.getInstance(context).getManage_apkDowningList();
		if (list.contains(this)) {
			list.remove(this);
			// Only an item found in the downing list moves, and it goes to the front of the
			// downloaded list.
			VG_ManagerCenter.getInstance(context).getManage_apkDownloadedList().add(0, (GameVo) this);
		}
		// 把状态改为finish
		notifyChange(STATE_FINISH);
		for (DownloadController app : list) {
			if (STATE_WAIT.equals(app.downSwitch)) {
				app.startDownload(context);
				break;
			}
		}
		// The installer is launched last, after the listeners and the next waiting item have been
		// handled.
		install(context);
	}

	/**
	 * 安装
	 * 
	 * @param context
	 */
	public void install(Context context) {
		// Opens the package installer on downloadVo.fileDirectory, treated as the APK file path;
		// any exception is printed and ignored.
		try {
			Intent installIntent = new Intent();
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installIntent.setAction(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(new File(downloadVo.fileDirectory)), "application/vnd.android.package-archive");
			context.startActivity(installIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除下载
	 * 
	 * @param context
	 */
	public synchronized void removeDownload(Context context) {
		// Resets the progress counters, cancels the task, deletes the file, clears this item's
		// state entry, marks a finished dictionary record as removed, and then lets one waiting
		// item start.
		downSwitch = STATE_REMOVE;
		if (downloadVo != null) {
			downloadVo.isRunning = false;
			downloadVo.percent = 0;
			downloadVo.downloadSize = 0;
			downloadVo.fileSize = 0;
		}
		if (asyTask != null) {
			asyTask.cancel(true);
		}
		try {
			if (downloadVo != null && downloadVo.fileDirectory != null) {
				File file = new File(downloadVo.fileDirectory);
				if (file.exists()) {
					file.delete();
				}
			}
			// The key has the form packageName,versionCode, e.g. "com.example.game,12".
			// appDictionary may map it to a different object from this one.
			String key = ((GameVo) this).packageName + "," + ((GameVo) this).versionCode;
			GameVo temp = VG_ManagerCenter.getInstance(context).appDictionary.get(key);
			VG_ManagerCenter.getInstance(context).appState.remove(key);
			if (temp != null && STATE_FINISH.equals(temp.downSwitch)) {
				temp.downSwitch = STATE_REMOVE;
				// The other record is notified here, while this one is notified once at the end.
				if (temp != this) {
					temp.notifyChange(STATE_REMOVE);
				}
			}
			// 把等待中的一个变成下载中
			VG_ManagerCenter managerCenter = VG_ManagerCenter.getInstance(context);
			List<GameVo> list = managerCenter.getManage_apkDowningList();
			list.remove(this);
			for (DownloadController app : list) {
				if (STATE_WAIT.equals(app.downSwitch)) {
					app.startDownload(context);
					break;
				}
			}
			notifyChange(STATE_REMOVE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取正在运行下载的个数
	 * 
	 * @return 正在下载的个数
	 */
	public int countDownThread() {
		// Counts the entries in the shared downing list whose state is STATE_DOWNING; e.g. states
		// downing, wait, downing give 2.
		List<GameVo> list =VG_ManagerCenter.getInstance(null).getManage_apkDowningList();
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			if (DownloadController.STATE_DOWNING.equals(list.get(i).downSwitch)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 添加监听
	 * 
	 * @param changeListenner
	 */
	public synchronized void addChangeListenner(OnChangeListenner changeListenner) {
		// A listener is added only once, so registering it twice still gives one call per change.
		if (changeListenners == null || !changeListenners.contains(changeListenner)) {
			if (changeListenners == null) {
				changeListenners = new ArrayList<DownloadController.OnChangeListenner>();
			}
			changeListenners.add(changeListenner);
		}
	}

	/**
	 * 删除监听
	 * 
	 * @param changeListenner
	 */
	public synchronized void removeChangeListenner(OnChangeListenner changeListenner) {
		if (changeListenners != null && changeListenners.contains(changeListenner))
			changeListenners.remove(changeListenner);
	}

	/**
	 * 通知状态改变
	 * 
	 * @param state
	 */
	public void notifyChange(final String state) {
		// Listeners run on the caller's thread in registration order; calls from DownloadTask
		// arrive on the main thread through onProgressUpdate.
		if (changeListenners != null) {
			for (OnChangeListenner change : changeListenners) {
				change.onChange(this, state);
			}
		}
	}

	/**
	 * Runs CustomerHttpClient.download in the background and relays each progress value to the
	 * main thread through publishProgress.
	 */
	public class DownloadTask extends AsyncTask<DownloadController, Integer, Object> {

		private DownloadController app;
		private Context context;

		public DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(DownloadController... params) {
			// Only the first parameter is used; startDownload passes the controller itself.
			if (params != null) {
				app = params[0];
			}
			CustomerHttpClient.download(context, app, new DownLoadTaskCallBack() {
				@Override
				public void onProgressUpdate(Integer values) {
					publishProgress(values);
				}
			});
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Exactly 100 is taken as completion and triggers finishDownload; any other value,
			// e.g. 40, only re-notifies listeners with STATE_DOWNING.
			if (values[0] == 100) {
				finishDownload(context);
			} else
				notifyChange(STATE_DOWNING);
		}

	}

	/**
	 * Lets the download code report progress into the task's publishProgress.
	 */
	public interface DownLoadTaskCallBack {
		void onProgressUpdate(Integer values);
	}
}
