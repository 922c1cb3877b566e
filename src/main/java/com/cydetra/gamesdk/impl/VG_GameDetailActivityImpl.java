/*
 * Shows one game from the PushInfoVo extra "pushdata": name, category, size and version,
 * description, logo, banner and badge images, and a sliding drawer of ranked related games. The
 * two buttons either install an already downloaded package or open the download URL. Tapping a
 * ranked game takes its details from VG_GameCenterImpl's cache or from the server, then relaunches
 * this activity as single-top so onNewIntent swaps in the new data. The back key reads the shared
 * VG_GameCenterImpl.currentPushType and stored push info to choose the screen to return to.
 * initView must run before initData, which writes into the views it finds.
 */
package com.cydetra.gamesdk.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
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

public class VG_GameDetailActivityImpl implements IActivity, View.OnClickListener, IUrlRequestCallBack {
    private static final String TAG = "VG_GameDetailActivity";

    private Activity mActivity;

    private TextView title;
    private TextView content;
    private TextView categoryName;
    private TextView size;
    private ImageView icon;
    private Button gamedown;
    private ImageView identifyIcon;
    private ImageView bannericon;
    private Button platform;
    private SlidingDrawer vg_handler;
    private LinearLayout ll;
    private PushInfoVo push;
    private AsyncBitmapLoader imgLoader;
    private ProgressBar progress;

    private LayoutInflater inflater;

    /**
     * Rank badge drawables for the first four positions; layoutRanking indexes it only when num is
     * below 4.
     */
    private static final int[] numbers = {
            R.drawable.vg_ranking_1, R.drawable.vg_ranking_2, R.drawable.vg_ranking_3,
            R.drawable.vg_ranking_4,
    };

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.mActivity = activity;
        activity.setContentView(R.layout.vg_gamedetail);
        imgLoader = new AsyncBitmapLoader(mActivity);
        // With an intent but no "pushdata", the screen closes at once, since every later step
        // reads push.
        if (mActivity.getIntent() != null) {
            push = (PushInfoVo) mActivity.getIntent().getSerializableExtra("pushdata");
            if (push == null) {
                mActivity.finish();
                return;
            }
        }
        // 这里清除掉notification对应的消息。客户端要是绑定push的话，pushdata要传过来，不然会为空。
        int notifyid = mActivity.getIntent().getIntExtra("notifyid", -1);
        // Only a positive notifyid cancels that notification and records the push and its type as
        // the starting point for back navigation; the default -1 skips this.
        if (notifyid > 0) {
            NotificationManager nm = (NotificationManager) mActivity
                    .getSystemService(Activity.NOTIFICATION_SERVICE);
            nm.cancel(notifyid);
            // 如果notifyid大于0，说明是绑定push的。这里就要把类型和push信息赋值到VG_GameCenterImpl中，准备返回用。
            VG_GameCenterImpl.currentPushType = push.type;
            VG_GameCenterImpl.getInstance().setPushInfo(push);
        }
        inflater = LayoutInflater.from(mActivity);
        initView();
        initData();
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // Reached when a single-top launch targets this instance, e.g. after a ranking tap. The
        // views found in onCreate are reused, only the data is refreshed, and currentPushType
        // keeps its value.
        push = (PushInfoVo) intent.getSerializableExtra("pushdata");
        if (push == null) {
            mActivity.finish();
            return;
        }
        initData();
    }

    private void initView() {
        title = (TextView) mActivity.findViewById(R.id.title);
        content = (TextView) mActivity.findViewById(R.id.detail);
        categoryName = (TextView) mActivity.findViewById(R.id.categoryName);
        size = (TextView) mActivity.findViewById(R.id.size);
        icon = (ImageView) mActivity.findViewById(R.id.icon);
        gamedown = (Button) mActivity.findViewById(R.id.gamedown);
        platform = (Button) mActivity.findViewById(R.id.platform);
        identifyIcon = (ImageView) mActivity.findViewById(R.id.identifyIcon);
        bannericon = (ImageView) mActivity.findViewById(R.id.bannericon);
        vg_handler = (SlidingDrawer) mActivity.findViewById(R.id.vg_handler);
        ll = (LinearLayout) vg_handler.findViewById(R.id.content);
        // The ranking drawer starts opened.
        vg_handler.animateOpen();

        progress = (ProgressBar) mActivity.findViewById(R.id.progress);

        platform.setOnClickListener(this);
        gamedown.setOnClickListener(this);
    }

    private void initData() {
        // With no game object, every field keeps the layout's default and the ranking list is not
        // built.
        if (push.game != null) {
            title.setText(push.game.name != null ? push.game.name : "");
            categoryName
                    .setText(push.game.categoryName != null ? push.game.categoryName : "");
            // E.g. size 5242880 bytes and version "1.2" give "大小:5.00M | 版本:1.2".
            String sizeText = "大小:"
                    + formatAppSize(push.game.size)
                    + "M | 版本:"
                    + (push.game.versionName == null ? "" : push.game.versionName);
            size.setText(sizeText);
            content.setText(push.game.introduce == null ? "" : push.game.introduce);

            // Each image loads only when its URL is non-empty; the logo falls back to a
            // placeholder, while banner and badge pass -1 and are hidden when no bitmap is ready.
            if (!TextUtils.isEmpty(push.game.logo)) {
                setImageByUrl(icon, icon, push.game.logo, R.drawable.vg_icon_no);
            }
            if (!TextUtils.isEmpty(push.gameBannerIcon)) {
                setImageByUrl(bannericon, bannericon, push.gameBannerIcon, -1);
            }
            if (!TextUtils.isEmpty(push.identifyIcon)) {
                setImageByUrl(identifyIcon, identifyIcon, push.identifyIcon, -1);
            }

            initRanking();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Ranking items carry tag 10000 plus their index; the buttons have no tag and keep pos at
        // -1, which keeps the two branches apart.
        int pos = -1;
        if (view.getTag() != null) {
            pos = (Integer) view.getTag();
        }
        if (R.id.platform == viewId) {
            // 点击平台下载
            if (!TextUtils.isEmpty(push.platformUrl)) {
                postDownPlatform(push.platformUrl);
            }
        } else if (R.id.gamedown == viewId) {
            // 点击游戏下载
            if (push.game != null && !TextUtils.isEmpty(push.game.url)) {
                postDownPlatform(push.game.url);
            }
        }
        // Example: a tap on the third ranking item gives tag 10002 and list index 2; the size
        // check keeps the index inside the current list.
        if (pos >= 10000 && push.gameList.size() > pos - 10000) {
            // 点击列表
            try {
                GameVo game = push.gameList.get(pos - 10000);
                // A cache hit relaunches at once; otherwise the detail is requested with the game
                // id as refId, and urlRequestEnd caches and shows it.
                PushInfoVo infoVo = VG_GameCenterImpl.getInstance().loadCache(game.id);
                if (infoVo != null) {
                    Intent mIntent = new Intent();
                    mIntent.setComponent(new ComponentName(mActivity,
                            "com.cydetra.gamesdk.VG_GameDetailActivity"));
                    // SINGLE_TOP delivers the intent to this instance through onNewIntent instead
                    // of stacking a new detail screen.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mIntent.putExtra("pushdata", infoVo);
                    mActivity.startActivity(mIntent);
                } else {
                    Mlog.i(TAG, "执行请求");
                    JSONObject params = new JSONObject();
                    params.put("refId", game.id);
                    params.put("appId", VG_GameCenterImpl.getInstance().appID);
                    HttpUtil.getInstance().doPost(mActivity,
                            Constants.URL_GAME_DETAIL, params.toString(), this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Type "1" returns to the news screen and type "3" to the update screen, each with
                // the stored push and each finishing this one.
                if ("1".equals(VG_GameCenterImpl.currentPushType)) {
                    Intent mIntent = new Intent();
                    mIntent.setComponent(new ComponentName(mActivity,
                            "com.cydetra.gamesdk.VG_GameNewsActivity"));
                    mIntent.putExtra("pushdata", VG_GameCenterImpl.getInstance().getPushInfo());
                    mActivity.startActivity(mIntent);
                    mActivity.finish();
                    return true;
                }
                // For type "2", if the shown game is still the one from the original push, the
                // type becomes "4", the cache is cleared and the screen closes. Otherwise the
                // cache is cleared and the original push is shown again in this instance via
                // single-top, without finishing.
                if ("2".equals(VG_GameCenterImpl.currentPushType)) {
                    // 代表新消息界面过来的
                    if (push.game != null
                            && push.game.id.equals(VG_GameCenterImpl.getInstance().getPushInfo().game.id)) {
                        // 现在还是显示的是传过来的那个，所以直接关闭返回上一级页面
                        VG_GameCenterImpl.currentPushType = "4";
                        VG_GameCenterImpl.getInstance().gamesDetailCache.clear();
                        mActivity.finish();
                        return true;
                    } else {
                        // 现在跳转到了列表的新界面，返回的话，从新跳转到新消息界面
                        VG_GameCenterImpl.getInstance().gamesDetailCache.clear();
                        Mlog.i(TAG, "清除缓存！！！");
                        Intent mIntent = new Intent();
                        mIntent.setComponent(new ComponentName(mActivity,
                                "com.cydetra.gamesdk.VG_GameDetailActivity"));
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mIntent.putExtra("pushdata",
                                VG_GameCenterImpl.getInstance().getPushInfo());
                        mActivity.startActivity(mIntent);
                        return true;
                    }

                }
                if ("3".equals(VG_GameCenterImpl.currentPushType)) {
                    // 代表更新界面过来的
                    Intent mIntent = new Intent();
                    mIntent.setComponent(new ComponentName(mActivity,
                            "com.cydetra.gamesdk.VG_GameUpdateActivity"));
                    mIntent.putExtra("pushdata", VG_GameCenterImpl.getInstance().getPushInfo());
                    mActivity.startActivity(mIntent);
                    mActivity.finish();
                    return true;
                }
                // Any other type, including "4", returns false so the host handles the key
                // normally.
                break;
        }
        return false;
    }

    private void initRanking() {
        ArrayList<GameVo> gameList = push.gameList;
        // A push without a ranking list hides the whole drawer.
        if (gameList == null) {
            vg_handler.setVisibility(View.GONE);
        } else {
            // Cleared first so a refresh from onNewIntent replaces the previous list instead of
            // appending to it.
            ll.removeAllViews();
            for (int i = 0; i < gameList.size(); i++) {
                GameVo game = gameList.get(i);
                View item = inflater.inflate(R.layout.vg_ranking_item, null);
                layoutRanking(item, game, i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 on every item makes them share the spare space of ll equally.
                params.weight = 1.0f;
                ll.addView(item, params);
                item.setOnClickListener(this);
                item.setTag(i + 10000);
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // Releases the loader's images; imgLoader is null afterwards, so no image load may start
        // after this.
        imgLoader.cleanAll();
        imgLoader = null;
    }

    /**
     * 布局排行顺序
     */
    private void layoutRanking(View item, GameVo game, int num) {
        // Only positions 0 to 3 get a rank badge, matching the four entries of numbers; later
        // items keep the layout default.
        if (num < 4) {
            ImageView number = (ImageView) item.findViewById(R.id.number);
            number.setBackgroundResource(numbers[num]);
        }
        if (!TextUtils.isEmpty(game.logo)) {
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            // The icon is tagged with its URL so the async callback can find it inside ll with
            // findViewWithTag; if no view has that tag any more, the late bitmap is dropped.
            icon.setTag(game.logo);
            Bitmap bitmap = imgLoader.loadBitmap(game.logo, new AsyncBitmapLoader.ImageCallback() {
                public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                    ImageView img = (ImageView) ll.findViewWithTag(imageUrl);
                    if (img != null) {
                        BitmapDrawable bd = new BitmapDrawable(imageBitmap);
                        img.setBackgroundDrawable(bd);
                    }
                }
            });
            // A bitmap returned at once is shown directly; otherwise the placeholder stays until
            // the callback replaces it.
            if (bitmap != null) {
                BitmapDrawable bd = new BitmapDrawable(bitmap);
                icon.setBackgroundDrawable(bd);
            } else {
                icon.setBackgroundResource(R.drawable.vg_icon_no);
            }
        }
        if (!TextUtils.isEmpty(game.name)) {
            TextView name = (TextView) item.findViewById(R.id.name);
            name.setText(game.name);
        }
    }

    /**
     * Converts bytes to megabytes with two decimals, e.g. 1572864 gives "1.50"; String.format uses
     * the default locale, so the decimal separator may be a comma.
     */
    public static String formatAppSize(long size) { // 以B为单位
        float len = ((float) size / (1024f * 1024f));
        return String.format("%1$.2f", len);
    }

    private void postDownPlatform(String url) {
        // A non-null path from checkPlatformApk is opened with the package-archive MIME type so
        // the system installer handles it; otherwise the URL itself is opened with ACTION_VIEW.
        String filepath = VG_GameCenterImpl.getInstance().checkPlatformApk(mActivity, url);
        if (filepath != null) {
            Intent installIntent = new Intent();
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setAction(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
            mActivity.startActivity(installIntent);
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            mActivity.startActivity(intent);
        }
    }

    public void setImageByUrl(final View parent, final ImageView icon, final String url,
            int defaultRid) {
        // Made visible first because an earlier call may have hidden this view with GONE.
        icon.setVisibility(View.VISIBLE);
        // Callers pass the image itself as parent, and View.findViewWithTag also matches the view
        // itself, so a callback for a URL the view no longer carries finds nothing and is ignored.
        icon.setTag(url);
        Bitmap bitmap = imgLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                ImageView img = (ImageView) parent.findViewWithTag(imageUrl);
                if (img != null) {
                    img.setVisibility(View.VISIBLE);
                    // 在这里可用获取icon的宽高，建一张你需要的的新图(与网络图片大小一样)
                    Matrix matrix = new Matrix();
                    // 设置缩放系数
                    matrix.postScale(1f, 1f);
                    img.setImageMatrix(matrix);
                    // The scale of 1 on both axes makes createBitmap copy the bitmap at its
                    // original size.
                    Bitmap resizedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0,
                            imageBitmap.getWidth(),
                            imageBitmap.getHeight(), matrix, true);
                    img.setImageBitmap(resizedBitmap);
                }
            }
        });
        if (bitmap != null) {
            // 在这里可用获取icon的宽高，建一张你需要的的新图(与网络图片大小一样)
            Matrix matrix = new Matrix();
            // 设置缩放系数
            matrix.postScale(1f, 1f);
            icon.setImageMatrix(matrix);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            icon.setImageBitmap(resizedBitmap);
        } else {
            // Any defaultRid other than -1 shows the vg_icon_no placeholder; -1 hides the view
            // until the callback shows it again once loaded.
            if (defaultRid != -1) {
                icon.setBackgroundResource(R.drawable.vg_icon_no);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void urlRequestStart(Object result) {
        // The spinner covers the ranking detail request, the only request this screen makes.
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void urlRequestEnd(CallBackResult result) {
        progress.setVisibility(View.GONE);
        if (result.obj != null) {
            ResponseResultVO rr = (ResponseResultVO) result.obj;
            if (rr.obj != null && (rr.obj instanceof PushInfoVo)) {
                PushInfoVo infoVo = (PushInfoVo) rr.obj;
                // Caching by game id first lets a later tap on the same ranking item skip the
                // request.
                if (infoVo.game != null) {
                    // 先保存数据
                    VG_GameCenterImpl.getInstance().saveCache(infoVo.game.id, infoVo);
                }
                Intent mIntent = new Intent();
                mIntent.setComponent(new ComponentName(mActivity,
                        "com.cydetra.gamesdk.VG_GameDetailActivity"));
                mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mIntent.putExtra("pushdata", infoVo);
                mActivity.startActivity(mIntent);
            }
        }
    }

    @Override
    public void urlRequestException(Object result) {
        // On failure only the spinner is hidden and the current detail stays on screen.
        progress.setVisibility(View.GONE);
    }

}
