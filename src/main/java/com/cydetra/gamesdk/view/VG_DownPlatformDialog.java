/*
 * Shows a confirmation dialog offering the platform app. On confirm, it posts to
 * Constants.URL_DOWN_PLATFORM through HttpUtil with the dialog itself as the callback. While the
 * request runs, urlRequestStart disables both buttons and shows the progress view, and
 * urlRequestEnd or urlRequestException restore them. When the reply carries a PlatformVo, the
 * dialog either opens the package installer on a local file found by
 * VG_GameCenterImpl.checkPlatformApk or opens the returned URL with a VIEW intent, then dismisses.
 * A separate static helper copies an APK out of assets into internal storage and launches the
 * installer on it.
 */
package com.cydetra.gamesdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.cydetra.gamesdk.R;
import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.net.HttpUtil;
import com.cydetra.gamesdk.net.IUrlRequestCallBack;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.PlatformVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class VG_DownPlatformDialog extends Dialog implements OnClickListener,IUrlRequestCallBack {
	/**
	 * Button tags that onClick reads back with getTag to tell the buttons apart, so the two values
	 * must stay distinct.
	 */
	private final static int TAG_OK = 1000123;
	private final static int TAG_CANCEL = 1000124;
	/**
	 * Values for the type constructor argument that choose the content string in onCreate; any
	 * other value, including the default 0, selects the generic text.
	 */
	public final static int TYPE_INDEX = 100;
	public final static int TYPE_SERVICE = 101;
	private Button cancel, ok;
	private TextView title, vg_content;
	/**
	 * Kept for resource lookup, the HTTP call and starting activities once a response arrives.
	 */
	Context context;
	private View progress;
	private int type = 0;
	private static final int BUFFER_SIZE = 1024;

	public VG_DownPlatformDialog(Context context) {
		// The dialog theme id is resolved by name at runtime through findIdByResName.
		super(context,
				findIdByResName(context, "style", "vgSdkDialog"));
		this.context = context;
	}

	public VG_DownPlatformDialog(Context context, int type) {
		super(context,
				findIdByResName(context, "style", "vgSdkDialog"));
		this.context = context;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vg_dialog);
		// Initialises the CookieSyncManager singleton with this context when the dialog is built.
		CookieSyncManager.createInstance(context);

		title = (TextView) findViewById(R.id.title);
		vg_content = (TextView) findViewById(R.id.vg_content);
		// Unlike the other views, the progress view is found by name; setButtonEnable toggles its
		// visibility.
		progress = findViewById(findIdByResName(context, "id", "vg_progress"));
		title.setText(R.string.vg_sdk_dialog_down);
		if (type == TYPE_INDEX)
			vg_content.setText(R.string.vg_sdk_dialog_content_index);
		else if (type == TYPE_SERVICE)
			vg_content.setText(R.string.vg_sdk_dialog_content_service);
		else
			vg_content.setText(R.string.vg_sdk_dialog_content);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);

		ok.setOnClickListener(this);
		// onClick unboxes the tag as an Integer, so each view that uses this listener must carry
		// one of these tags.
		ok.setTag(TAG_OK);
		cancel.setOnClickListener(this);
		cancel.setTag(TAG_CANCEL);
		
	}

	/**
	 * false disables both buttons and shows the progress view for the length of a request; true
	 * reverses both.
	 */
	private void setButtonEnable(boolean flag) {
		ok.setEnabled(flag);
		cancel.setEnabled(flag);
		progress.setVisibility(flag ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reads the int constant named idName from the app's generated R inner class, e.g. packageName
	 * + ".R$style", by reflection; the argument to Field.get is ignored for a static field. If the
	 * class or field cannot be read, it falls back to Resources.getIdentifier, which yields 0 when
	 * no such resource exists.
	 */
	private static int findIdByResName(Context context, String uiType,
			String idName) {
		int i = 0;
		try {
			Class<?> localClass = Class.forName(context
					.getPackageName() + ".R$" + uiType);
			Field localField = localClass.getField(idName);
			i = Integer.parseInt(localField.get(localField.getName())
					.toString());
		} catch (Exception e) {
			i = context.getResources().getIdentifier(idName, uiType, context.getPackageName());
		}
		return i;
	}

	@Override
	public void onClick(View v) {
		int id = (Integer) v.getTag();
		switch (id) {
		case TAG_OK: // 确定
			String url = Constants.URL_DOWN_PLATFORM;
			// No params are sent; the reply comes back through this dialog's IUrlRequestCallBack
			// methods, which match it by URL.
			HttpUtil.getInstance().doPost(context, url, null,
					this);
			break;
		case TAG_CANCEL:
			dismiss();
			break;
		default:
			break;
		}
	}


	@Override
	public void urlRequestStart(Object result) {
		setButtonEnable(false);
	}

	
	@Override
	public void urlRequestEnd(CallBackResult result) {
		setButtonEnable(true);
		// The payload is cast before the URL check, so every reply delivered here must carry a
		// ResponseResultVO.
		ResponseResultVO rro=(ResponseResultVO)result.obj;
		// Only replies for the platform-download URL are acted on; any other reply just re-enables
		// the buttons.
		if(Constants.URL_DOWN_PLATFORM.equals(result.url)){
			if(rro.obj != null && rro.obj instanceof PlatformVo){
				PlatformVo pv=(PlatformVo)rro.obj;
				VG_GameCenterImpl instance=VG_GameCenterImpl.getInstance();
				// A non-null path is treated as a local APK and handed to the installer; null
				// falls through to opening pv.url with a generic VIEW intent.
				String filepath=instance.checkPlatformApk(context, pv.url);
				if(filepath!=null){
					Intent installIntent = new Intent();  
				    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
				    // activity.
				    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			        installIntent.setAction(Intent.ACTION_VIEW);  
			        installIntent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
			        context.startActivity(installIntent);  
				}else{
					Intent intent = new Intent();  
                    intent.setAction("android.intent.action.VIEW");  
                    Uri content_url = Uri.parse(pv.url);  
                    intent.setData(content_url);          
                    context.startActivity(intent);
				}
				// The dialog closes only when a PlatformVo came back; otherwise it stays open with
				// the buttons enabled again.
				dismiss();
			}
		}
	}

	@Override
	public void urlRequestException(Object result) {
		// A failure only restores the buttons, leaving the dialog open so the user can retry or
		// cancel.
		setButtonEnable(true);
	}
	
	
	/***
	 * 从assets复制一个apk并安装
	 * @param ctx
	 * @param apkName apk的文件名,例如a.apk
	 */
	public  static void Install(Context ctx, String apkName){
		
		Intent intentInstall = new Intent();  
		String apkPath = ctx.getFilesDir().getPath() + "/";
		File dir = new File(apkPath);  
		if (!dir.exists()) {  
			dir.mkdirs();  
		} 
		File file = new File(dir,"gamecenter.apk");  
		try {
			InputStream is = ctx.getAssets().open(apkName);
			// An earlier copy is deleted so the new file starts empty.
			if (file.exists()) {  
				file.delete();  
			}
			file.createNewFile(); 
			try {
				// Sets mode 644 on the file with a shell command; a failure here is printed and
				// the copy still goes ahead.
				String command = "chmod 644 " + file.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileOutputStream fos  = new FileOutputStream(file);  
			BufferedInputStream bis  = new BufferedInputStream(is);  
			// Copies in 1024-byte chunks until read returns -1; e.g. a 2500-byte asset takes reads
			// of 1024, 1024 and 452 bytes.
			byte buf[] = new byte[BUFFER_SIZE];  
			int len;
			while(true)  
			{  
				len = bis.read(buf,0,BUFFER_SIZE);  
				if(len==-1)break;  
				fos.write(buf,0,len);  
			}
			bis.close();  
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// Any failure while opening or copying returns without launching the installer.
			return;
		}
		
		intentInstall.setAction(Intent.ACTION_VIEW);   
		// Built from the same directory and fixed file name as the copied file.
		String uri ="file://"+ apkPath+"gamecenter.apk"; 
		intentInstall.setDataAndType(Uri.parse(uri),    
                "application/vnd.android.package-archive");
		intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intentInstall);  
	}

}
