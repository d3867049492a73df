/*
 * Performs HTTP GET requests on one background thread and returns results through DeferredResult
 * objects, merging concurrent requests for the same URL. request builds the URL from the Request's
 * scheme, host, path and query map and files a callback under it in pendingCallbacks. Only the
 * first caller for a URL submits a fetch. When the fetch ends, the parsed value or the exception
 * goes to every callback listed for that URL.
 */
package net.brinenor.tracking.android;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HttpClient {
	
	/**
	 * Applied to both the connect and the read timeout, so a stalled server fails after 3000 ms in
	 * either phase.
	 */
	private final static int TIMEOUT_MILLIS = 3 * 1000;
	private final static int HTTP_OK_CODE = 200;
	
	private static HttpClient instance = null;
	private ExecutorService worker;

	// 処理待ちリクエスト（URL->コールバック）のペア
	private Map<String, List<DeferredResult>> pendingCallbacks;
	
	private HttpClient() {
		worker = Executors.newSingleThreadExecutor();
		pendingCallbacks = new HashMap<String, List<DeferredResult>>();
	}
	
	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls cannot build
	 * two.
	 */
	static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	};
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; closing the input stream is left to the
	 * caller.
	 */
	private static byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[1024];
			int readBytes;
			while (-1 != (readBytes = inputStream.read(buffer))) {
				bos.write(buffer, 0, readBytes);
			}
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}
	
	final synchronized <V> Future<V> request(final Request<V> req){
		// URI組み立て
		Uri.Builder builder = new Uri.Builder()
				.scheme(req.getScheme())
				.authority(req.getHost())
				.path(req.getPath());
		
		// クエリパラメータの追加
		Map<String, String> params = req.getQueryParameters();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		
		// リクエストの構築
		final String url = builder.toString();
		DeferredResult<V> callback = new DeferredResult<V>();
		
		synchronized(pendingCallbacks) {
			List<DeferredResult> listeners = pendingCallbacks.get(url);
			if (listeners != null) {
				// 同一リクエストに対するコールバックがある
				listeners.add(callback);
				return callback;
			}
			
			listeners = new ArrayList<DeferredResult>();
			listeners.add(callback);
			pendingCallbacks.put(url, listeners);
		}
		
		// Only the first caller for a URL gets here, so one fetch serves every callback that joins
		// before dispatchResult removes the entry.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.logDebug("Request: " + url);
					byte[] content = fetch(url);
					V parsed = req.parseResponse(content);
					complete(parsed, url);
				} catch (Exception ex) {
					// Network, status and parse exceptions all end here, so waiting callbacks are
					// failed instead of left pending.
					Logger.logError("Failed to request.", ex);
					fail(ex, url);
				}
			}
		});
		
		return callback;
	}
	
	private static String buildUrl(Request<?> req) {
		final Uri.Builder builder = new Uri.Builder()
				.scheme(req.getScheme()).authority(req.getHost()).path(req.getPath());
		
		final Map<String, String> params = req.getQueryParameters();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		
		return builder.toString();
	}
	
	// IOスレッドから呼び出される
	private static byte[] fetch(final String spec) throws IOException {
		// URL作成
		HttpURLConnection conn = null;
		byte[] result = null;
		InputStream in = null;
		try {
			URL url = new URL(spec);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			// タイムアウトの設定
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// キャッシュと入力の設定
			conn.setUseCaches(true);
			conn.setDoInput(true);
			conn.connect();

			int responseCode = conn.getResponseCode();
			// Any status other than 200, such as 204 or 404, becomes an IOException that request
			// reports through fail.
			if (HTTP_OK_CODE == responseCode) {
				in = conn.getInputStream();
				result = readAll(in);
			} else {
				throw new IOException("Invalid response code: " + responseCode);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}
	
	//　コールバックの実行
	private <V> void complete(V result, String url) {
		dispatchResult(result, null, url);
	}
	
	private void fail(Exception error, String url) {
		dispatchResult(null, error, url);
	}

	private <V> void dispatchResult(V result, Exception error, String url) {
		synchronized(pendingCallbacks) {
			// The entry is removed under the lock, so a request for this URL that arrives
			// afterwards starts a new fetch instead of joining a finished one.
			List<DeferredResult> listeners = pendingCallbacks.remove(url);
			if (listeners != null) {
				for (DeferredResult callback : listeners) {
					if (error == null) {
						@SuppressWarnings("unchecked")
						DeferredResult<V> typedCallback = (DeferredResult<V>) callback;
						typedCallback.complete(result);
					} else {
						callback.fail(error);
					}
				}
			}
		}
	}
}
