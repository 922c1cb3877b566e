/*
 * Runs POST requests in the background with Android AsyncTask and reports each one to an
 * IUrlRequestCallBack. Each doPost overload ignores an empty URL, builds a new
 * HttpRequestAsyncTask and executes it with the URL as its only parameter. The task sends the body
 * through CustomerHttpClient.postByString and parses the reply with JsonParse.parseJsonByUrl,
 * keyed on the same URL. On the main thread it then calls urlRequestStart, followed by
 * urlRequestEnd when a parsed object exists or urlRequestException otherwise.
 */
package com.cydetra.gamesdk.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydetra.gamesdk.utils.JsonParse;
import com.cydetra.gamesdk.utils.Mlog;
import com.cydetra.gamesdk.vo.CallBackResult;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.util.Map;

public class HttpUtil {
	private static HttpUtil instance;

	private HttpUtil() {
	}

	public static HttpUtil getInstance() {
		if (instance == null) {
			instance = new HttpUtil();
		}
		return instance;
	}

	/**
	 * A map body sets the task's post field, so nothing is sent; the callback still gets
	 * urlRequestStart and then urlRequestException.
	 */
	public void doPost(Context context, String url, IUrlRequestCallBack callback, Map<String, String> map) {
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpAsyncRequest = new HttpRequestAsyncTask(context, callback, map);
			httpAsyncRequest.execute(url);
		}
	}

	public void doPost(Context context, String url, String postString, IUrlRequestCallBack notify) {
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpAsyncRequest = new HttpRequestAsyncTask(context, notify, postString);
			httpAsyncRequest.execute(url);
		}
	}

	/**
	 * The token becomes result.tag; a token of -1 makes urlRequestStart receive the URL string
	 * instead of the CallBackResult.
	 */
	public void doPost(Context context, int token, String url, String postString, IUrlRequestCallBack notify) {
		if (!TextUtils.isEmpty(url)) {
			HttpRequestAsyncTask httpAsyncRequest = new HttpRequestAsyncTask(context, token, notify, postString);
			httpAsyncRequest.execute(url);
		}
	}

	class HttpRequestAsyncTask extends AsyncTask<String, Integer, CallBackResult> {
		private static final String TAG = "HttpRequestAsyncTask";
		private String url = null;
		private CallBackResult result;
		private IUrlRequestCallBack callback;
		private String postString;
		private Context context;
		/**
		 * The default is -2. onProgressUpdate tests this field, not result.tag, so rewriting
		 * result.tag to -1 on failure does not change the urlRequestStart argument.
		 */
		private int token = -2;
		private Map<String, String> post;

		public HttpRequestAsyncTask(Context context, int token, IUrlRequestCallBack callback, String postString) {
			super();
			this.context = context;
			this.token = token;
			this.callback = callback;
			this.postString = postString;
		}

		public HttpRequestAsyncTask(Context context, IUrlRequestCallBack callback, String postString) {
			super();
			this.context = context;
			this.callback = callback;
			this.postString = postString;
		}

		public HttpRequestAsyncTask(Context context, IUrlRequestCallBack callback, Map<String, String> post) {
			super();
			this.context = context;
			this.callback = callback;
			this.post = post;
		}

		@Override
		protected CallBackResult doInBackground(String... params) {
			if (params != null && params.length > 0) {
				this.url = params[0];
			}
			result = new CallBackResult();
			result.url = url;
			result.tag = token;
			result.param = postString;
			this.publishProgress(-1);// 请求前回调到主线程
			String json = null;
			// 只有字符串参数的请求会被发送，Map 参数的请求直接按失败处理
			if (this.post == null) {
				json = CustomerHttpClient.postByString(context, url, postString);
			}
			// An empty or unsent reply leaves obj null and sets tag to -1, and onPostExecute
			// reports that as an exception.
			if (TextUtils.isEmpty(json)) {
				result.tag = -1;
				return result;
			}
			long stime = System.currentTimeMillis();
			Mlog.e(TAG, "------>" + stime);
			ResponseResultVO rrv = JsonParse.parseJsonByUrl(json, url);
			Mlog.e(TAG, "------>" + (System.currentTimeMillis() - stime));
			result.obj = rrv;
			return result;
		}

		@Override
		protected void onPostExecute(CallBackResult result) {
			if (callback != null) {
				// obj is null only for an empty, unsent or malformed reply; valid JSON reaches
				// urlRequestEnd even when its success flag is false.
				if (result.obj == null)
					callback.urlRequestException(result);
				else
					callback.urlRequestEnd(result);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (callback != null && values != null && values.length > 0 && values[0] == -1) {
				if (token != -1) {
					callback.urlRequestStart(result);
				} else {
					callback.urlRequestStart(url);
				}
			}
		}
	}
}
