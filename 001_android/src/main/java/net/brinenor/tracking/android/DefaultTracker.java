/*
 * Implements the public tracking calls by checking the arguments and then sending each event down
 * one shared path. withInstallInfo asks AdIdFetcher for the advertising id, TrackingResultCallback
 * loads config with that id through configLoader, and an InstallInfoAction given the resulting
 * AppConfig enqueues an event on requestQueue. configLoader and requestQueue are built once in the
 * constructor and are read directly by the callback and handler classes. A referrer reaches the
 * install event in one of two ways: openedApp finds one already stored, or referrerListener sees
 * one written to shared preferences. Every event except app open, session end and install is
 * skipped with a warning when config.isPolicyEnabled() is true.
 */
package net.brinenor.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

final class DefaultTracker implements Nex8Tracker {
	final Context context;
	final String appKey;
	/**
	 * Used by the opt-out and tracking callbacks, which call loadConfigAsync on it.
	 */
	ConfigLoader configLoader;
	/**
	 * Started in the constructor; the actions, trackInstall and InstallInfoHandler all enqueue on
	 * it.
	 */
	Tracker requestQueue;
	/**
	 * An empty string means the version has not been resolved yet; getAppVersion fills it on first
	 * use.
	 */
	private String cachedVersion = "";
	/**
	 * Pairs startSession and endSession calls; endSession treats a result of -1 as nothing to
	 * report.
	 */
	private SessionTracker sessionTimer;
	/**
	 * Registered in the constructor; on the first change to a referrer key it removes itself
	 * before processing, so later writes to that key send no further install event by this route.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener referrerListener
			= new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (ConfigRequest.isReferrerKey(key)) {
				Logger.logDebug("onSharedPreferenceChanged: " + key);
				ConfigRequest.removePrefsListener(context, referrerListener);
				processReferrer(sharedPreferences.getString(key, ""));
			}
		}
	};

	/**
	 * The order matters: configLoader needs the app version, requestQueue is built with
	 * configLoader and started, and the listener is added last so a referrer it sees can be
	 * enqueued at once.
	 */
	DefaultTracker(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;

		sessionTimer = new SessionTracker();

		configLoader = new ConfigLoader(appKey, getAppVersion());
		requestQueue = new Tracker(context, configLoader);
		requestQueue.start();

		ConfigRequest.addPrefsListener(context, referrerListener);
	}

	/**
	 * A null or empty array fails. Otherwise every item must pass isValidFor(kind), so one bad
	 * item rejects the whole call.
	 */
	private static boolean validateItems(int kind, Item... items) {
		if (items == null || 0 >= items.length) {
			Logger.logError("No items.");
			return false;
		}
		for (Item item : items) {
			if (!item.isValidFor(kind)) {
				Logger.logError("There are invalid item parameters.");
				return false;
			}
		}
		return true;
	}

	/**
	 * A null or empty array counts as valid, meaning no parameters. Any parameter whose key is
	 * null or empty rejects the whole call.
	 */
	private static boolean validateCustomParameters(CustomParameter... params) {
		if (params == null) {
			return true;
		}

		for (CustomParameter p : params) {
			if (TextUtils.isEmpty(p.getKey())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only Debug turns debug logging on; any other mode, including null, turns it off.
	 */
	@Override public final void setTrackingMode(TrackingMode mode) {
		Logger.setDebug(TrackingMode.Debug == mode);
	}

	/**
	 * アプリオープンをトラッキングします。
	 */
	@Override public final void openedApp() {
		// The open event is enqueued before any install handling, and it is the one event sent
		// even when the policy flag is on.
		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				requestQueue.enqueue(
						new OpenedApplicationEvent(context, config.configId, getAppVersion(), getReferrer()));
				if (ConfigRequest.isFirstOpen(context)) {
					// The flag is cleared before bootOptedOut is checked, so later opens never
					// reach this block again, even when bootOptedOut is true.
					ConfigRequest.clearFirstOpen(context);
					if (config.bootOptedOut) {
						openTrackingUrl();
					}
				}

				// This handles a referrer that was stored before this call. The listener is
				// removed first so the same referrer does not also go through processReferrer, and
				// trackInstall marks it sent so later opens skip this block.
				if (ConfigRequest.hasReferrer(context) && !ConfigRequest.isReferrerSent(context)) {
					ConfigRequest.removePrefsListener(context, referrerListener);
					trackInstall(config, ConfigRequest.getReferrer(context));
				}
			}
		});
	}

	/**
	 * オプトアウトします。
	 */
	@Override public final void optOutTracking() {
		// The id is handed to OptOutResultCallback, which loads config with it; the caller gets no
		// result.
		AdIdFetcher.getInstance().fetchAdvertisingId(context)
				.setCallback(new OptOutResultCallback(this));
	}

	@Override public final void getOptOutURL(Callback callback) {
		// With a null callback no id is fetched and nothing happens.
		if (callback != null) {
			AdIdFetcher.getInstance().fetchAdvertisingId(context)
					.setCallback(new OptOutUrlCallback(this, callback));
		}
	}

	/**
	 * アイテムリストのビューイングをトラッキングします。
	 *
	 * @param items アイテムの配列
	 */
	@Override public final void displayedItems(final Item... items) {
		// Displayed items are checked as STOCK items; cart and purchase items are checked as PRICE
		// items.
		if (!validateItems(Item.ItemKind.STOCK, items)) {
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new DisplayedItemsEvent(config.configId, getAppVersion(), getReferrer(), items));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * アイテムをカートに追加をトラッキングします。
	 *
	 * @param items アイテムの配列
	 */
	@Override public final void addedToShippingCart(final Item... items) {
		if (!validateItems(Item.ItemKind.PRICE, items)) {
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new AddToCartEvent(config.configId, getAppVersion(), getReferrer(), items));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * 商品の購入をトラッキングします。
	 *
	 * @param orderId        情報を関連付けるための任意の文字列
	 * @param amountPrice    トータル金額
	 * @param discountPrice  トータル割引額
	 * @param shippingPrice  トータル送料
	 * @param taxPrice       トータル税額
	 * @param items          アイテムの配列
	 */
	@Override public final void boughtItems(final String orderId,
	                                        final double amountPrice,
	                                        final double discountPrice,
	                                        final double shippingPrice,
	                                        final double taxPrice,
	                                        final Item... items) {

		// An empty orderId or a bad item list also logs this prices message, and no event is sent.
		if (TextUtils.isEmpty(orderId)
				|| !ConfigLoader.isValidValue(amountPrice)
				|| !ConfigLoader.isValidValue(discountPrice)
				|| !ConfigLoader.isValidValue(shippingPrice)
				|| !ConfigLoader.isValidValue(taxPrice)
				|| !validateItems(Item.ItemKind.PRICE, items)) {
			Logger.logError("There are invalid prices.");
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(new BoughtItemsEvent(config.configId,
							getAppVersion(),
							getReferrer(),
							orderId,
							amountPrice,
							discountPrice,
							shippingPrice,
							taxPrice,
							items));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});

	}

	/**
	 * セッションの開始をトラッキングします。
	 */
	@Override public final void startSession(Activity activity) {
		sessionTimer.activityStarted(activity);
	}

	/**
	 * セッションの終了をトラッキングします。
	 */
	@Override public final void endSession(Activity activity) {
		final long duration = sessionTimer.activityStopped(activity);
		// A result of -1 means there is no duration to report, so no closed event is built.
		if (-1L != duration) {
			withInstallInfo(new InstallInfoAction() {
				@Override public final void run(AppConfig config) {
					requestQueue.enqueue(
							new ClosedApplicationEvent(config.configId, getAppVersion(), getReferrer(), duration),
							true);
				}
			});
		}
	}

	/**
	 * メンバー登録をトラッキングします。
	 *
	 * @param member メンバー
	 */
	@Override public final void registeredMember(final Member member) {
		// A null member is dropped silently, unlike loggedIn, which logs an error.
		if (member == null) {
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new RegisteredMemberEvent(config.configId, getAppVersion(), getReferrer(), member));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * メンバーログインをトラッキングします。
	 *
	 * @param member メンバー
	 */
	@Override public final void loggedIn(final Member member) {
		// A member with no account id cannot log in, so the call is rejected before any id is
		// fetched.
		if (member == null || !member.hasAccountId()) {
			Logger.logError("The loginAccountId must not be empty.");
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new LoggedInEvent(config.configId, getAppVersion(), getReferrer(), member));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * ページ閲覧をトラッキングします。
	 *
	 * @param urlScheme url
	 */
	@Override public final void pageView(final String urlScheme) {
		if (TextUtils.isEmpty(urlScheme)) {
			Logger.logError("There are invalid url scheme.");
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new PageViewEvent(config.configId, getAppVersion(), getReferrer(), urlScheme));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * キーワード検索をトラッキングします。
	 *
	 * @param keyword 検索キーワード
	 */
	@Override public final void searchedItems(final String keyword) {

		// The keyword is not checked, so a null or empty keyword is passed to SearchItemEvent as
		// it is.
		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new SearchItemEvent(config.configId, getAppVersion(), getReferrer(), keyword));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * カスタムイベントをトラッキングします。
	 *
	 * @param eventName カスタムイベント名
	 * @param parameters カスタムパラメータ
	 */
	@Override public final void customEvent(final String eventName, final CustomParameter... parameters) {
		// An empty event name, or any parameter with an empty key, rejects the call; a null
		// parameter array is allowed.
		if (TextUtils.isEmpty(eventName) || !validateCustomParameters(parameters)) {
			Logger.logError("There are invalid custom parameters.");
			return;
		}

		withInstallInfo(new InstallInfoAction() {
			@Override public final void run(AppConfig config) {
				if (!config.isPolicyEnabled()) {
					requestQueue.enqueue(
							new CustomEvent(config.configId, getAppVersion(), getReferrer(), eventName, parameters));
				} else {
					Logger.logWarning("This feature is not available in the open-plan.");
				}
			}
		});
	}

	/**
	 * Reached only from referrerListener; InstallInfoHandler marks the referrer sent and enqueues
	 * the install event once a config is available.
	 */
	private void processReferrer(final String referrer) {
		withInstallInfo(new InstallInfoHandler(this, referrer));
	}

	/**
	 * Does the same work as InstallInfoHandler.run, but with a config already in hand from
	 * openedApp's action.
	 */
	private void trackInstall(AppConfig config, String referrer) {
		ConfigRequest.markReferrerSent(context);
		requestQueue.enqueue(new InstalledApplicationEvent(config.configId, getAppVersion(), referrer));
	}

	/**
	 * Every event goes through here, so the advertising id is fetched again on each call; if the
	 * fetch fails, TrackingResultCallback logs a warning and the action never runs.
	 */
	private void withInstallInfo(InstallInfoAction action) {
		AdIdFetcher.getInstance().fetchAdvertisingId(context)
				.setCallback(new TrackingResultCallback(this, action));
	}

	/**
	 * OpenUrlCallback builds the install URL from appKey, the fetched id and the app version.
	 */
	private void openTrackingUrl() {
		AdIdFetcher.getInstance().fetchAdvertisingId(context)
				.setCallback(new OpenUrlCallback(this));
	}

	/**
	 * Receives the loaded AppConfig; each tracking call supplies one that enqueues its event.
	 */
	interface InstallInfoAction {
		void run(AppConfig appConfig);
	}

	void openUrl(String urlStr) {
		Uri uri = Uri.parse(urlStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required to start an activity from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Read from storage on every call rather than cached, so a referrer saved later is picked up.
	 */
	private String getReferrer() {
		return ConfigRequest.getReferrer(context);
	}

	/**
	 * A lookup that fails or returns a null versionName leaves the cache empty, so the next call
	 * tries again; a non-empty result is kept for good.
	 */
	final String getAppVersion() {
		if (TextUtils.isEmpty(cachedVersion)) {
			try {
				cachedVersion = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			} catch (Exception e) {
				cachedVersion = "";
			}
		}
		return cachedVersion;
	}
}
