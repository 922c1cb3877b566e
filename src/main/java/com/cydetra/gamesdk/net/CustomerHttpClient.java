/*
 * Wraps one shared Apache HttpClient that every request method obtains through getHttpClient,
 * which builds it lazily with an HTTP-only scheme, a mobile proxy, timeouts, pool limits and a
 * retry handler. postByString adds app and session query parameters, posts a JSON body, and on a
 * 200 reply stores the SID cookie and Set-Cookie values in static fields that later posts send
 * back. downDex calls postByString to learn a jar url from the JSON reply, then fetches the jar
 * into a temporary file and renames it into place. download streams a game file to disk with Range
 * resume and progress callbacks, and getBitmapFromUrl decodes an image. postByString,
 * getBitmapFromUrl and download all detect gzip bodies with the same two-byte check through
 * getShort.
 */
package com.cydetra.gamesdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Environment;
import android.text.TextUtils;

import com.cydetra.gamesdk.impl.VG_GameCenterImpl;
import com.cydetra.gamesdk.utils.Constants;
import com.cydetra.gamesdk.utils.JsonParse;
import com.cydetra.gamesdk.utils.Mlog;
import com.cydetra.gamesdk.vinterface.IHttpClient;
import com.cydetra.gamesdk.vo.DexUpdateVo;
import com.cydetra.gamesdk.vo.DownloadController;
import com.cydetra.gamesdk.vo.GameVo;
import com.cydetra.gamesdk.vo.ResponseResultVO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class CustomerHttpClient implements IHttpClient {

	private static final String TAG = "CustomerHttpClient";
	/**
	 * Shared client built by getHttpClient; it stays null until a call happens while a network is
	 * connected.
	 */
	public static DefaultHttpClient customerHttpClient;
	public static int iscmwap = -1;
	/**
	 * Header value rebuilt from the Set-Cookie headers of the latest 200 reply in postByString and
	 * sent as a "cookie" header on every later post.
	 */
	public static String cookie = null;
	/**
	 * Value of the cookie named SID, matched case-insensitively, taken from the client's cookie
	 * store after a 200 reply and appended as &SID= to later post URLs.
	 */
	public static String sessionId = null;

	/** The buffer size used to stream the data. */
	private static final int BUFFER_SIZE = 1024;

	private static final String CHARSET = "UTF-8";

	/** The parameter name and value separator. */
	private static final String NAME_VALUE_SEPARATOR = "=";

	/** The parameter separator. */
	private static final String PARAMETER_SEPARATOR = "&";

	/***
	 * get客户端
	 * 
	 * @param context
	 * @return 无可用网络时返回null
	 */
	public synchronized static DefaultHttpClient getHttpClient(Context context) {
		// The class-level lock means concurrent first callers build only one client. With no
		// connected network, null is returned without being cached, so a later call tries the
		// build again.
		if (customerHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connMgr.getActiveNetworkInfo();
			if (mobNetInfo == null || !mobNetInfo.isConnected()) {
				return null;
			} else {
				// 如果用户用WAP接入方式进行网络数据通信的时候,把网络的通信代理改为目前的手机所用代理
				// 判断是否为移动网络接入方式
				int netType = mobNetInfo.getType();
				// On mobile connections the system default proxy host and port become the route's
				// default proxy. Wi-Fi and other network types connect directly, as does mobile
				// when no default proxy host is set.
				if (netType == ConnectivityManager.TYPE_MOBILE) {
					String proxyHost = Proxy.getDefaultHost();
					if (proxyHost != null) {
						HttpHost proxy = new HttpHost(proxyHost, Proxy
								.getDefaultPort());
						// 设置默认代理
						params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
			}
			// 设置request的参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams
					.setUserAgent(
							params,
							"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
			// 设置链接及等待时间
			ConnManagerParams.setTimeout(params, 50 * 1000);
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000 * 10);

			// 连接管理
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
			// 每个路由的最大连接数
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			// 设置最大连接数
			ConnManagerParams.setMaxTotalConnections(params, 200);
			HttpProtocolParams.setUseExpectContinue(params, true);
			// 只注册HTTP模式
			SchemeRegistry sSchemeRegistry = new SchemeRegistry();
			// Only the http scheme on port 80 is registered, so the connection manager rejects
			// https URLs.
			sSchemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// 使用线程安全的连接管理来创建HttpClient
			ClientConnectionManager sConnectionManager = new ThreadSafeClientConnManager(
					params, sSchemeRegistry);
			customerHttpClient = new DefaultHttpClient(sConnectionManager,
					params);
			// 重试机制
			customerHttpClient
					.setHttpRequestRetryHandler(requestRetryHandler);
		}
		return customerHttpClient;
	}

	/**
	 * executionCount counts attempts so far. Failures at counts 1 and 2 are retried and the check
	 * at 3 stops, so one execute makes at most three attempts. The SSLHandshakeException check
	 * must come before the catch-all Exception test, which is true for every other IOException.
	 */
	private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
		// 自定义的恢复策略
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			// 设置恢复策略，执行次数少于3次时在发生异常时候自动重试
			Mlog.d(TAG, "--->" + "网络重试   " + executionCount);
			if (executionCount >= 3) {
				// Do not retry if over max retry count
				return false;
			}
			if (exception instanceof NoHttpResponseException) {
				// Retry if the server dropped connection on us
				return true;
			}
			if (exception instanceof SocketException) {
				return true;
			}
			if (exception instanceof SSLHandshakeException) {
				// Do not retry on SSL handshake exception
				return false;
			}
			if (exception instanceof Exception) {
				return true;
			}
			return false;
		}
	};

	/**
	 * 下载dex的网络访问
	 * 
	 * @param context
	 * @param apiurl
	 * @param jsonStr:json请求
	 * @param jardir
	 * @param jarname
	 */
	public void downDex(Context context, String apiurl,String jsonStr, String jardir,String jarname) {
		Mlog.e(TAG,"downDex----->"+apiurl);
		try {
			//先获取到更新的url
			String json = postByString(context, apiurl, jsonStr);
			Mlog.e(TAG, "json----->"+json);
			if(!TextUtils.isEmpty(json)){
				ResponseResultVO responseVo = JsonParse.parseJsonByUrl(json, apiurl);
				if(responseVo.obj!=null&&responseVo.obj instanceof DexUpdateVo){
					DexUpdateVo dexvo=(DexUpdateVo)responseVo.obj;
					if(!TextUtils.isEmpty(dexvo.url)){
						// 得到客户端
						HttpClient client = getHttpClient(context);
						// 得到请求实例 HttpPost or HttpGet all can
						HttpGet hGet = new HttpGet(dexvo.url);
						// 用多线程客户端去执行这个请求
						HttpResponse response = client.execute(hGet);
						// 如果访问成功
						int code = response.getStatusLine().getStatusCode();
						// No Range header is sent, so a 206 reply is written from the start
						// exactly like a 200.
						if (code == 200||code == 206) {
							InputStream is = response.getEntity().getContent();
							int c;
							byte[] bytes = new byte[BUFFER_SIZE];
							// 保存到文件中
							File filetemp = new File(jardir, "temp.jar");
							FileOutputStream fos = new FileOutputStream(filetemp);
							while ((c = is.read(bytes, 0, BUFFER_SIZE)) != -1) {
								fos.write(bytes, 0, c);
							}
							fos.flush();
							fos.close();
							is.close();
							File file = new File(jardir, jarname);
							// The old jar is deleted before the temporary file is renamed to
							// jarname.
							file.delete();
							file = new File(jardir, jarname);
							filetemp.renameTo(file);
						} else {
							Mlog.e(TAG, "code--->" + response.getStatusLine().getStatusCode());
							// Aborting on a non-success code releases the pooled connection.
							hGet.abort();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetWorkEnable(Context context) {
		// This check uses isAvailable, while getHttpClient requires isConnected, so it can return
		// true while getHttpClient returns null.
		boolean connected = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		if (connManager != null) {
			NetworkInfo mngInfo = connManager.getActiveNetworkInfo();
			if (mngInfo != null && mngInfo.isAvailable()) {
				connected = true;
			}
		}
		return connected;
	}

	/**
	 * 提交jason请求
	 * 
	 * @param c
	 * @param url
	 * @param jsonStr
	 * @return
	 */
	public static String postByString(Context c, String url, String jsonStr) {
		try {
			if (url.indexOf("?") > -1) {
				url = url + "&appid="+ VG_GameCenterImpl.getInstance().appID + (TextUtils.isEmpty(Constants.lkey) ? "" : "&LKEY=" + Constants.lkey)+ "&ver=2"+(TextUtils.isEmpty(sessionId) ? "" : "&SID=" + sessionId);
			} else {
				url = url + "?appid="+ VG_GameCenterImpl.getInstance().appID + (TextUtils.isEmpty(Constants.lkey) ? "" : "&LKEY=" + Constants.lkey)+ "&ver=2"+(TextUtils.isEmpty(sessionId) ? "" : "&SID=" + sessionId);
			}
			// 日志中隐藏LKEY和SID
			Mlog.d(TAG, "url---->" + url.replaceAll("(LKEY|SID)=[^&]*", "$1=***"));
			// 得到请求实例 HttpPost or HttpGet all can
			HttpPost hPost = new HttpPost(url);
			// 设置request的参数
			hPost.setHeader("accept", "application/json");
			// 头指明服务器可以接收gzip编码
			hPost.setHeader("Accept-Encoding", "gzip");
			hPost.setHeader("Content-Type", "application/json");
			// Connection: close stops the connection from being kept alive for reuse after the
			// reply.
			hPost.setHeader("Connection", "close");
			if (!TextUtils.isEmpty(cookie)) {
				hPost.setHeader("cookie", cookie);
			}
			if (jsonStr != null) {
				// 传递参数
				HttpEntity entity = new ByteArrayEntity(jsonStr.getBytes());
				hPost.setEntity(entity);
			}

			DefaultHttpClient httpClient = getHttpClient(c);
			HttpResponse response;
			
			// Up to three explicit execute calls, and the retry handler also applies inside each
			// one. If the third call throws, control reaches the outer catch blocks and the method
			// returns null.
			try {
				response = httpClient.execute(hPost);
			} catch (Exception e) {
				e.printStackTrace();
				//重试机制
				try {//重试第一次
					Mlog.e(TAG, "-------->重试第一次");
					response = httpClient.execute(hPost);
				} catch (Exception e1) {//重试第二次
					Mlog.e(TAG, "-------->重试第二次");
					response = httpClient.execute(hPost);
				}
			}

			// 如果访问成功
			if (response.getStatusLine().getStatusCode() == 200) {
				Mlog.e(TAG, "response---->Ok");

				//获取cookie中的sessionId
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				if (!cookies.isEmpty()) {
					for (int i = 0; i < cookies.size(); i++) {
						if("SID".equalsIgnoreCase(cookies.get(i).getName())){
							sessionId = cookies.get(i).getValue();
							break;
						}
					}
				}
				// Only the name=value part of each Set-Cookie header is kept, joined with "; ".
				// For example, "a=1; Path=/" and "b=2; HttpOnly" give "a=1; b=2". The cookie field
				// is replaced only when at least one such header exists.
				Header[] heads = response.getHeaders("Set-Cookie");
				if(heads!=null&& heads.length>0){
					StringBuffer buffer = new StringBuffer();
					for (Header head : heads) {
						if (buffer.length() > 0) {
							buffer.append("; ");
						}
						buffer.append(head.getValue().split(";")[0]);
					}
					if(!TextUtils.isEmpty(buffer)){
						cookie = buffer.toString();
					}
				}
				
				// 得到应答的字符串，这也是一个 JSON 格式保存的数据
				InputStream instream = response.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(instream);
				// mark(2) lets reset rewind after peeking two bytes. Gzip is detected from the
				// body's magic bytes 0x1f 0x8b rather than from a Content-Encoding header. An
				// empty body gives result -1 and is read as plain.
				bis.mark(2);
				// 取前两个字节
				byte[] header = new byte[2];
				int result = bis.read(header);
				// reset输入流到开始位置
				bis.reset();
				// 判断是否是GZIP格式
				int headerData = getShort(header);
				if (result != -1 && headerData == 0x1f8b) {
					Mlog.e(TAG, " use GZIPInputStream  ");
					instream = new GZIPInputStream(bis);
				} else {
					instream = bis;
				}

				// The reader uses the default charset. Each line is re-joined with CRLF, so the
				// returned string always ends in \r\n when non-empty.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						instream));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = "\r\n";
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				// Aborting after the full read releases the connection back to the manager.
				hPost.abort();
				hPost = null;
				Mlog.d(TAG, "sb: " + sb);
				return sb.toString();
			} else {
				Mlog.e(TAG, "code---->" + response.getStatusLine().getStatusCode());
				hPost.abort();
			}
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * 将字符串转URLEncode
	 * 
	 * @param url
	 * @return
	 */
	public static String convertUrlEncode(String url) {
		if (url != null) {
			String prefix = null;
			String suffix = null;
			int index = url.lastIndexOf("/"); // url最后一个路径开始到字符串结束为要转码部分
			suffix = url.substring(index + 1);
			if (suffix != null) {
				suffix = URLEncoder.encode(suffix);
				prefix = url.substring(0, index + 1);
				url = prefix + suffix;
				try {
					// URLEncoder encodes ':' and turns spaces into '+'. These replacements restore
					// ':' and turn '+' into the %20 form used in paths.
					url = url.replace("%2F", "/");
					url = url.replace("%3A", ":"); // ：
					url = url.replace("+", "%20"); // 空格

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return url;
	}

	private static int getShort(byte[] data) {
		// Combines two bytes big-endian. For example, {0x1f, (byte) 0x8b} gives 0x1f00 | 0x8b =
		// 0x1f8b. A first byte of 0x80 or more sign-extends to a negative value that never
		// matches.
		return (data[0] << 8) | (data[1] & 0xff);
	}

	/**
	 * Joins the parameters as name=value pairs separated by &amp;. Names and
	 * values are not encoded.
	 * 
	 * @param parameters
	 *            The parameters to include.
	 * @return The joined String.
	 */
	public static String format(final List<? extends NameValuePair> parameters) {
		// Neither names nor values are encoded. For example, a=1 and b=2 give "a=1&b=2", and an
		// empty list gives "".
		final StringBuilder result = new StringBuilder();
		for (final NameValuePair parameter : parameters) {
			final String encodedName = parameter.getName();
			final String encodedValue = parameter.getValue();
			if (result.length() > 0) {
				result.append(PARAMETER_SEPARATOR);
			}
			result.append(encodedName);
			result.append(NAME_VALUE_SEPARATOR);
			result.append(encodedValue);
		}
		return result.toString();
	}

	/**
	 * get方式获取url对应的图片获取
	 * 
	 * @param c
	 * @param url
	 * @return 请求失败或无法解码时返回null
	 */
	public static Bitmap getBitmapFromUrl(Context c, String url) {
		Mlog.e(TAG, "getBitmapFromUrl---->" + url);
		Bitmap bm = null;
		// 得到请求实例 HttpPost or HttpGet all can
		HttpGet hGet = new HttpGet(url);
		// 设置request的参数
		// 头指明服务器可以接收gzip编码
		hGet.setHeader("Accept-Encoding", "gzip");
		try {
			// A non-200 status leaves bm null, and decodeStream also returns null for data it
			// cannot decode. The finally block aborts the request in every case, which frees the
			// connection.
			HttpClient client = getHttpClient(c);

			// 用多线程客户端去执行这个请求
			HttpResponse response = client.execute(hGet);
			// 如果访问成功
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream instream = response.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(instream);
				bis.mark(2);
				// 取前两个字节
				byte[] header = new byte[2];
				int result = bis.read(header);
				// reset输入流到开始位置
				bis.reset();
				// 判断是否是GZIP格式
				int headerData = getShort(header);
				if (result != -1 && headerData == 0x1f8b) {
					Mlog.e(TAG, " use GZIPInputStream  ");
					instream = new GZIPInputStream(bis);
				} else {
					instream = bis;
				}

				bm = BitmapFactory.decodeStream(instream);
				instream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(hGet!=null){
				hGet.abort();
				hGet=null;
			}
		}
		return bm;
	}

	/**
	 * 文件下载接口
	 * 
	 * @param c
	 * @param gameData
	 *            包括下载的地址和文件地址
	 * @param downLoadTaskCallBack
	 *            下载进度回调
	 */
	public static void download(Context c, DownloadController gameData,
			DownloadController.DownLoadTaskCallBack downLoadTaskCallBack) {
		try {
			DefaultHttpClient httpClient = null;
			// gameData must be a GameVo; otherwise the cast throws and the outer catch absorbs it.
			// initFile sets fileName and fileDirectory before they are read below.
			GameVo gameVo = (GameVo) gameData;
			initFile(c, gameVo);

			File file = new File(gameVo.downloadVo.fileDirectory);

			long startPosition = 0;
			long endPosition = 0;
			int percent = 0;
			long currentLocalSize = 0;
			long totalSize = 0;
			BufferedInputStream bis = null;
			RandomAccessFile dfile = null;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = 0;
			int old_percent = 0;
			HttpGet httpGet = null;
			boolean isStopped = false;

			try {
				httpClient = getHttpClient(c);
				String u = gameVo.url;
				u = convertUrlEncode(u);
				Mlog.e(TAG, "down  url---->" + u);
				httpGet = new HttpGet(u);
				// 设置request的参数
				// 头指明服务器可以接收gzip编码
				httpGet.setHeader("Accept-Encoding", "gzip");

				Mlog.e(TAG, "fileSize--->" + gameVo.downloadVo.fileSize);

				// 继续
				if (gameVo.downloadVo.downloadSize > 0) {
					startPosition = gameVo.downloadVo.downloadSize;
					totalSize = startPosition;
					endPosition = gameVo.downloadVo.fileSize;
					httpGet
							.setHeader("Range", "bytes=" + startPosition
									+ "-" + endPosition);
				}

				HttpResponse response = httpClient.execute(httpGet);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200 || code == 206) {
					// A 200 reply means the server sent the whole file despite any Range header,
					// so writing restarts at offset 0 and the running total resets.
					if (code == 200) {
						startPosition = 0;
						totalSize = 0;
					}
					if (endPosition == 0) {
						// On a fresh download fileSize becomes the content length minus one, the
						// index of the last byte. For example, a 2000-byte body gives 1999.
						endPosition = response.getEntity().getContentLength() - 1;
						gameVo.downloadVo.fileSize = endPosition;
					}

					InputStream is = response.getEntity().getContent();
					bis = new BufferedInputStream(is);
					bis.mark(2);
					// 取前两个字节
					byte[] header = new byte[2];
					int result = bis.read(header);
					// reset输入流到开始位置
					bis.reset();
					// 判断是否是GZIP格式
					int headerData = getShort(header);
					if (result != -1 && headerData == 0x1f8b) {
						Mlog.e(TAG, " use GZIPInputStream  ");
						is = new GZIPInputStream(bis);
					} else {
						is = bis;
					}
					if (!file.exists()) {
						/**
						 * 剔出文件名,创建目录、文件
						 */
						String mFileName = file.getPath();
						// The parent directory is the path up to and including the last '/'. It is
						// created together with the app's files directory before the empty file is
						// created.
						mFileName = mFileName.substring(0, mFileName
								.lastIndexOf("/") + 1);
						File mDirectory = new File(mFileName);
						File filesDir = new File(c.getApplicationContext()
								.getFilesDir().getAbsolutePath()
								+ File.separator);
						if (!filesDir.exists())
							filesDir.mkdir();
						if (!mDirectory.exists()) {
							mDirectory.mkdirs();
						}
						file.createNewFile();
					}

					dfile = new RandomAccessFile(file, "rw");
					// Seeking to startPosition appends resumed bytes after those already on disk.
					// For a 200 reply, startPosition is 0, so the file is overwritten from the
					// start.
					dfile.seek(startPosition);
					bis = new BufferedInputStream(is);

					try {
						// 修改文件读写权限
						String str = "chmod 644 " + file.getAbsolutePath();
						Runtime runtime = Runtime.getRuntime();
						// Runs a shell chmod so the file is readable by other users. A failure is
						// only logged.
						runtime.exec(str);
					} catch (IOException e) {
						e.printStackTrace();
					}

					while ((bytesRead = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
						// Clearing isRunning from elsewhere stops the loop before the next chunk
						// is written. downSwitch is not set to finished, and downloadSize keeps
						// the resume point.
						if (!gameVo.downloadVo.isRunning) {
							isStopped = true;
							break;
						}
						dfile.write(buffer, 0, bytesRead);
						currentLocalSize += bytesRead;
						// Worked example for a fresh 2000-byte file (endPosition 1999) read in
						// chunks of 1024 and 976. After the first chunk, the total is 1024 and
						// percent is 51. After the second, currentLocalSize 2000 exceeds 1999, so
						// the total adds 976 - 1 + 1 and reaches 2000, giving percent 100.
						if (currentLocalSize > endPosition) {
							totalSize += bytesRead - (currentLocalSize - endPosition) + 1;
						} else {
							totalSize += bytesRead;
						}

						// 百分比增长时更新进度
						percent = (int) (100 * totalSize / endPosition);
						// The callback fires only when the integer percent rises, not for every
						// chunk.
						if (percent > old_percent) {
							gameVo.downloadVo.percent = percent;
							downLoadTaskCallBack.onProgressUpdate(percent);
						}
						old_percent = percent;

						// Updated after every chunk so that a stop or a failure leaves an exact
						// resume offset.
						gameVo.downloadVo.downloadSize = totalSize;
	
					}

					// Only reaching the end of the stream marks the download finished.
					if (!isStopped) {
						is.close();
						gameVo.downSwitch = DownloadController.STATE_FINISH;
						gameVo.downloadVo.isRunning = false;
					}

				} else {
					Mlog.e(TAG, "code--->"
							+ response.getStatusLine().getStatusCode());
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success, stop and failure alike. It aborts the request to free the
				// connection and closes both the network stream and the file.
				try {
					if (httpGet != null) {
						httpGet.abort();
						httpGet = null;
					}
					if (bis != null) {
						bis.close();
					}
					if (dfile != null) {
						dfile.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * initFile
	 * 
	 * @param c
	 * @param game
	 */
	private static void initFile(Context c, GameVo game) {
		String url = game.url;
		// The file name is everything after the last '/' of the raw url, taken before
		// convertUrlEncode runs.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		game.downloadVo.fileName = fileName;
		String mDownLoadDirectory = Constants.CONFIG_DOWNLOADPATH;
		String state = Environment.getExternalStorageState();
		// SD卡未挂载时改用内部存储
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			// 应用内部的files目录
			mDownLoadDirectory = File.separator
					+ "data"
					+ File.separator
					+ "data"
					+ File.separator
					+ c.getPackageName()
					+ File.separator
					+ "files" + File.separator;
			game.downloadVo.isMemory = true;
		}
		String fileDirectory = mDownLoadDirectory + game.downloadVo.fileName;
		game.downloadVo.fileDirectory = fileDirectory;
	}
}
