/*
 * Fetches push messages for the app from a server while running inside a host Service, posts a
 * notification for each one, and remembers which ones were seen. onStart stores the Service and
 * schedules message 0 on mhandler. handleMessage builds a JSON request with the app ID, device
 * IMEI and the stored "id" list, and posts it with this object as callback. urlRequestEnd merges
 * the returned IDs into the "id" preference through getPushIds so the next request reports them.
 * mService must be set by onStart before the handler or callbacks run, since they all use it.
 */
package com.cydetra.gamesdk.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.Mlog;
import com.cydetra.gamesdk.utils.SharedPreferencesUtils;
import com.cydetra.gamesdk.utils.SimResolve;
import com.cydetra.gamesdk.vinterface.IService;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.PushInfoVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;

import org.json.JSONObject;

public class PushInfoServiceImpl implements IService, IUrlRequestCallBack {
    private static final String TAG = "PushInfoService";
    /**
     * Host Service handed to onStart, used for system services, preferences and stopSelf; it is
     * null until the first onStart.
     */
    private Service mService;

    public void onCreate(Service service) {
    }

    @Override
    public void onStart(Service service, Intent intent, int startId) {
        Mlog.e(TAG, "onStart....1111111...");
        mService = service;

        boolean flag = intent != null && intent.getBooleanExtra("flag", false);
        // Clearing any pending message 0 first means repeated starts reschedule a single fetch
        // instead of queuing one per start.
        mhandler.removeMessages(0);
        if (!flag) {
            // 延迟1到2分钟后拉取推送。
            Random r = new Random();
            // nextInt(2) returns only 0 or 1, so the delay is exactly 60000 or 120000 ms, never a
            // value in between.
            int ran = r.nextInt(2);
            mhandler.sendEmptyMessageDelayed(0, (ran + 1) * 60 * 1000);
        } else {
            // 手动触发，立即拉取推送。
            mhandler.sendEmptyMessage(0);
        }
    }

    @Override
    public IBinder onBind(Service service, Intent intent) {
        return null;
    }

    /**
     * Built in a field initializer with the no-argument Handler constructor, so it runs on the
     * looper of the thread that constructs this object; message 0 is the only message sent to it.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            ConnectivityManager connMgr = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            try {
                // Without an active connection nothing is fetched and the Service stops at once.
                if (networkInfo != null && networkInfo.isConnected()) {
                    String url = Constants.URL_GAME_PUSH;
                    JSONObject json = new JSONObject();
                    // A negative appID is read from the manifest meta-data key APP_ID and kept on
                    // the shared instance; if the package lookup fails, the negative value is sent
                    // as it is.
                    if (VG_GameCenterImpl.getInstance().appID < 0) {
                        ApplicationInfo info;
                        try {
                            info = mService.getPackageManager().getApplicationInfo(
                                    mService.getPackageName(), PackageManager.GET_META_DATA);
                            VG_GameCenterImpl.getInstance().appID = info.metaData.getInt("APP_ID");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    json.put("appId", VG_GameCenterImpl.getInstance().appID);
                    json.put("ps", "1");// 每次一条。
                    // getDeviceInfo fills the static SimResolve.imei that the next line reads, so
                    // this call must come first.
                    SimResolve.getDeviceInfo(mService);
                    json.put("imei", SimResolve.imei);
                    String id = SharedPreferencesUtils.getValueByKey(mService, "id");
                    if (!TextUtils.isEmpty(id)) {
                        // 注意，这里是要判断的，这个用于查询指定的记录。
                        json.put("ids", id);
                    } else {
                        // 这个不能为空，为空时传-1。
                        json.put("ids", "-1");
                    }
                    String params = json.toString();
                    // The response arrives in urlRequestEnd or urlRequestException, and both stop
                    // the Service, so it is not stopped here on success.
                    HttpUtil.getInstance().doPost(mService, url, params, PushInfoServiceImpl.this);
                } else {
                    mService.stopSelf();
                }
            } catch (Exception e) {
                // Any failure while building or posting the request, such as a JSON error or
                // absent meta-data, also stops the Service.
                e.printStackTrace();
                mService.stopSelf();
            }
        }
    };

    @Override
    public void urlRequestStart(Object result) {
    }

    @Override
    public void urlRequestEnd(CallBackResult result) {
        Mlog.e(TAG, "urlRequestEnd.......");
        // A result with no data or no list leaves the stored IDs unchanged; the Service is still
        // stopped below.
        if (result.obj != null) {
            ResponseResultVO rr = (ResponseResultVO) result.obj;
            if (rr.obj != null) {
                if (rr.obj instanceof ArrayList) {
                    @SuppressWarnings("unchecked")
                    ArrayList<PushInfoVo> arr = (ArrayList<PushInfoVo>) rr.obj;
                    // 下面生成一个新的id字符串，只要认为有数据返回，则有新的push读取了。
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < arr.size(); i++) {
                        PushInfoVo pushinfo = arr.get(i);
                        if (!TextUtils.isEmpty(pushinfo.id)) {
                            // Each entry with a non-empty id gets its own notification id, 11000
                            // plus its list index, e.g. 11000, 11001, 11002 for three entries;
                            // entries without an id are neither shown nor recorded.
                            VG_GameCenterImpl.getInstance().doNotice(mService, pushinfo, 11000 + i);
                            sb.append(pushinfo.id);
                            sb.append(",");
                        }
                    }
                    String id = SharedPreferencesUtils.getValueByKey(mService, "id");
                    id = getPushIds(id, sb.toString());
                    SharedPreferencesUtils.setValueByKey(mService, "id", id);
                }
            }
        }
        mService.stopSelf();
    }

    /**
     * Merges comma-separated new IDs into the stored list in insertion order without duplicates.
     * At most ten old entries are kept before the new ones are added. Example: local "5,6" and
     * target "6,7," give "5,6,7". An empty local returns target unchanged, trailing comma
     * included, and an empty target returns local.
     */
    public static String getPushIds(String local, String target) {
        if (target != null && !target.equals("")) {
            String[] temp;
            if (local != null && !local.equals("")) {
                temp = local.split(",");
                LinkedHashSet<String> set = new LinkedHashSet<String>();
                for (int i = 0; i < temp.length; i++) {
                    if (temp[i] != null || temp[i].equals("")) {
                        set.add(temp[i]);
                    }
                }

                // Drops the oldest entries until ten remain, e.g. twelve stored IDs give
                // removeCount 2. A fresh iterator is taken after each removal because advancing
                // the old one would throw ConcurrentModificationException. The result can still
                // exceed ten once the new IDs are added.
                if (set.size() > 10) {
                    int removeCount = set.size() - 10;
                    Iterator<String> it = set.iterator();
                    int index = 0;
                    while (index < removeCount) {
                        set.remove(it.next());
                        it = set.iterator();
                        index++;
                    }
                }

                // String.split drops trailing empty strings, so the final comma of target adds no
                // empty ID.
                temp = target.split(",");
                for (int i = 0; i < temp.length; i++) {
                    if (temp[i] != null || temp[i].equals("")) {
                        set.add(temp[i]);
                    }
                }
                Iterator<String> iterator = set.iterator();
                StringBuffer sb = new StringBuffer();
                while (iterator.hasNext()) {
                    sb.append(iterator.next());
                    sb.append(",");
                }
                // Guarded because both splits can yield nothing, e.g. for inputs of just ",",
                // leaving sb empty.
                if (sb.length() > 0) {
                    sb = sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            } else {
                return target;
            }
        } else {
            return local;
        }
    }

    @Override
    public void urlRequestException(Object result) {
        // A failed request also ends the Service, and no IDs are stored.
        mService.stopSelf();
    }
}
