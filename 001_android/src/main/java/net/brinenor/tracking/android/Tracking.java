/*
 * Supplies endpoint hosts, paths and signed URLs for install and opt-out calls. The hosts and the
 * stream name come from one of two fixed sets chosen by devMode, which initialize reads from
 * manifest metadata. Both URL builders join app and device fields into a query string,
 * Base64-encode it without padding and URL-encode the result. They send that as _track alongside
 * _cx, an unpadded Base64 SHA-256 of the encoded text with a fixed salt appended.
 */
package net.brinenor.tracking.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Tracking {
	enum Endpoint {
	    Install,
	    Optout,
	    Configuration
	}
	
	/**
	 * Seconds between scheduled sends when the manifest sets no DISPATCH_INTERVAL value.
	 */
	private final static int DEFAULT_DISPATCH_INTERVAL = 60;
	
	// Metadata key names.
	private final static String DEV_KEY = "net.brinenor.tracking.android.DEV";
	private final static String DISPATCH_INTERVAL_KEY = "net.brinenor.tracking.android.DISPATCH_INTERVAL";
	
	// Hash key for signedHash method.
	private final static String SALT = "SALT_PLACEHOLDER";
	
	// Endpoint hosts.
	private static final Map<Endpoint, String> hosts;
	private static final Map<Endpoint, String> devHosts;
	
	// Endpoint Paths.
	private static final Map<Endpoint, String> paths;
	
	private final static String CHARSET = "UTF-8";
	private static boolean devMode = false;
	
	static {
		hosts = new HashMap<Endpoint, String>();
		hosts.put(Endpoint.Install, "in.tracking.example");
		hosts.put(Endpoint.Optout, "tracking.example");
		hosts.put(Endpoint.Configuration, "tm.tracking.example");
		
		devHosts = new HashMap<Endpoint, String>();
		devHosts.put(Endpoint.Install, "dev-in.tracking.example");
		devHosts.put(Endpoint.Optout, "dev.tracking.example");
		devHosts.put(Endpoint.Configuration, "dev-tm.tracking.example");
		
		paths = new HashMap<Endpoint, String>();
		paths.put(Endpoint.Install, "install");
		paths.put(Endpoint.Optout, "optout");
		paths.put(Endpoint.Configuration, "gc");
	}
	
	static void initialize(Context context) {
		Bundle metadata = getMetaData(context);
		// Missing metadata or a missing key leaves dev mode off; until this runs, the production
		// hosts and stream name are used.
		devMode = (metadata != null) && metadata.getBoolean(DEV_KEY, false);
	}
	
	static String scheme() {
		return "https";
	}
	
	static String host(Endpoint endpoint) {
		// Dev hosts apply only after initialize has found the DEV flag set.
		return !devMode ? hosts.get(endpoint) : devHosts.get(endpoint);
	}
	
	static String path(Endpoint endpoint) {
		return paths.get(endpoint);
	}

	static String buildInstallUrl(String appKey, String adId, String appVersion) {
		String query = "";
		try {
			// URLEncoder escapes the Base64 '+' and '/' as %2B and %2F. signedHash hashes this
			// escaped text, and Uri.Builder escapes it again, so each '%' reaches the final URL as
			// %25.
			query = URLEncoder.encode(buildQuery(appKey, adId, appVersion), CHARSET);
		} catch (UnsupportedEncodingException ex) {
			// If encoding fails, query stays empty and the URL is still built and returned.
			Logger.logWarning("Failed to encode.", ex);
		}
		
		return new Uri.Builder()
			.scheme(scheme())
			.authority(host(Endpoint.Install))
			.path(path(Endpoint.Install))
			.appendQueryParameter("_track", query)
			.appendQueryParameter("_cx", signedHash(query)).toString();
	}

	/**
	 * Same shape as the install URL, but the payload also carries _a, an absolute expiry time.
	 */
	static String buildOptoutUrl(String appKey, String adId, String appVersion, long expires) {
		String query = "";
		try {
			query = URLEncoder.encode(
					buildTimedQuery(appKey, adId, appVersion, expires), CHARSET);
		} catch (UnsupportedEncodingException ex) {
			Logger.logWarning("Failed to encode.", ex);
		}

		return new Uri.Builder()
			.scheme(scheme())
			.authority(host(Endpoint.Optout))
			.path(path(Endpoint.Optout))
			.appendQueryParameter("_track", query)
			.appendQueryParameter("_cx", signedHash(query)).toString();
	}
	
	// Sender間隔(秒単位)を取得します。
	static int dispatchInterval(Context context) {
		Bundle metadata = getMetaData(context);
		// Returns the manifest integer, or 60 when the metadata or the key is absent.
		return (metadata != null)
			? metadata.getInt(DISPATCH_INTERVAL_KEY,
					DEFAULT_DISPATCH_INTERVAL) : DEFAULT_DISPATCH_INTERVAL;
	}
	
	// ストリームの名前を返します。
	static String streamName() {
		return !devMode ? "nextrackstream" : "nextrackstream-dev";
	}

	private static boolean isDevMode(Context context) {
		Bundle metadata = getMetaData(context);
		return (metadata != null) && metadata.getBoolean(DEV_KEY, false);
	}
	
	/**
	 * Reads the app's own manifest meta-data bundle, which is null when no meta-data is declared;
	 * an unknown package name also yields null.
	 */
	private static Bundle getMetaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.logWarning("Failed to get MetaData.", ex);
			return null;
		}
	}
	
	private static String buildTimedQuery(String appKey, String adId,
			String appVersion, long expires) {
		// Epoch seconds plus expires, so expires is a duration in seconds: now 1,000,000 with
		// expires 3600 gives _a 1,003,600.
		long now = System.currentTimeMillis() / 1000;
		long _a = now + expires;
		String query = new QueryBuilder()
			.addIfNotEmpty("_y", appKey)
			.addIfNotEmpty("_t", adId)
			.addIfNotEmpty("_l", Locale.getDefault().toString())
			.addIfNotEmpty("_s", "1.1.0")
			.addIfNotEmpty("_b", appVersion)
			.addIfNotEmpty("_o", Build.VERSION.RELEASE)
			.addInt("_p", 2)
			.addIfNotEmpty("_d", Build.DEVICE)
			.addIfNotEmpty("_m", Build.MODEL)
			.addLong("_a", _a)
			.toQueryString();
		return encodeBase64(query);
	}
	
	private static String buildQuery(String appKey, String adId, String appVersion) {
		String query = new QueryBuilder()
			.addIfNotEmpty("_y", appKey)
			.addIfNotEmpty("_t", adId)
			.addIfNotEmpty("_l", Locale.getDefault().toString())
			.addIfNotEmpty("_s", "1.1.0")
			.addIfNotEmpty("_b", appVersion)
			.addIfNotEmpty("_o", Build.VERSION.RELEASE)
			.addInt("_p", 2)
			.addIfNotEmpty("_d", Build.DEVICE)
			.addIfNotEmpty("_m", Build.MODEL)
			.toQueryString();
		return encodeBase64(query);
	}

	private static String signedHash(String query) {
		// The salt is appended after the query. The 32-byte digest encodes to 44 Base64 characters
		// ending in one '=', which stripping cuts to 43.
		String hash = Hashing.sha256Base64(query + SALT);
		return stripPadding(hash);
	}
	
	private static String encodeBase64(String value) {
		// NO_WRAP keeps the output on one line; getBytes uses the platform default charset.
		String encoded = Base64.encodeToString(value.getBytes(),
				Base64.NO_WRAP);
		return stripPadding(encoded);
	}

	private static String stripPadding(String value) {
		String result = value;
		// Drops trailing '=' characters one at a time, e.g. "abcd==" becomes "abcd".
		while (result.substring(result.length() - 1).equals("=")) {
            result = result.substring(0, result.length() - 1);
        }
		return result;
	}
}
