/*
 * Runs one in-app billing operation per launch, chosen by the intent's mode extra. onCreate builds
 * an IabHelper from the license key and starts its setup. The setup callback then branches on
 * mode_: it queries inventory, launches a purchase flow, or consumes a SKU. Every outcome goes
 * back to ActionScript as status events on NativeExtension.context_, and most paths then end the
 * activity through finishWithResult. currentSkuId_ is shared between the setup callback and the
 * purchase callback. Launchers must call readyToCreate before starting the activity, and onDestroy
 * disposes the helper and clears the waiting-dialog flag.
 */
package vj.ane.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ane.nativeextension.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vj.ane.Logger;
import vj.ane.NativeExtension;
import vj.ane.billing.util.Base64;
import vj.ane.billing.util.IabException;
import vj.ane.billing.util.IabHelper;
import vj.ane.billing.util.IabResult;
import vj.ane.billing.util.Inventory;
import vj.ane.billing.util.Purchase;

public class InAppBillingActivity extends Activity {
	private static final String TAG = "InAppBillingActivity";

	/**
	 * It is static so a launcher can call it before the activity exists. It passes true to
	 * NativeExtension.setWaitingDialogDisabled, and onDestroy passes false.
	 */
	public static void readyToCreate() {
		Logger.d(TAG, "InAppBillingActivity::readyToCreate");
		NativeExtension.setWaitingDialogDisabled(true);
	}

	/**
	 * Launchers must use these exact keys. A missing mode falls back to MODE_NONE, and a missing
	 * string extra arrives as null.
	 */
	public static final String DATA_LICENSE_KEY = "licenseKey";
	public static final String DATA_MODE = "mode";
	public static final String DATA_SKU_ID = "skuid";

	/**
	 * Only QUERY_INVENTORY_REMAIN, RESUME_TO_PURCHASE, LAUNCH_PURCHASE_FLOW and CONSUME have a
	 * branch in the setup callback.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_CAN_MAKE_PURCHASE = 1;
	public static final int MODE_QUERY_INVENTORY_REMAIN = 2;
	public static final int MODE_GET_INVENTORY_REMAIN = 3;
	public static final int MODE_LAUNCH_PURCHASE_FLOW = 4;
	public static final int MODE_CONSUME = 5;
	public static final int MODE_RESUME_TO_PURCHASE = 6;

	/**
	 * Of these codes, only REQUEST_LAUNCH_PURCHASE_FLOW is passed to the helper and checked in
	 * onActivityResult.
	 */
	public static final int REQUEST_QUERY_INVENTORY_REMAIN = 10001;
	public static final int REQUEST_GET_INVENTORY_REMAIN = 10002;
	public static final int REQUEST_LAUNCH_PURCHASE_FLOW = 10003;
	public static final int REQUEST_RESUME_TO_PURCHASE = 10004;

	/**
	 * This is set to this in onCreate so the nested setup listener can hand the activity to
	 * launchPurchaseFlow.
	 */
	private Activity thisActivity_;
	/**
	 * This is null before onCreate and after disposeIabHelper. Every callback checks it, so a
	 * callback that arrives after onDestroy takes its failure branch.
	 */
	private IabHelper helper_ = null;
	private String licenseKey_ = "";
	private int mode_ = MODE_NONE;
	/**
	 * This is filled from the intent in the purchase and consume branches. The purchase callback
	 * compares the returned SKU against it.
	 */
	private String currentSkuId_ = "";
	/**
	 * This holds the timestamp string from makeUniqueString and is passed as the last argument to
	 * launchPurchaseFlow.
	 */
	private String currentToken_ = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "InAppBillingActivity::onCreate");
		super.onCreate(savedInstanceState);

		thisActivity_ = this;

		Intent intent = getIntent();
		licenseKey_ = intent.getStringExtra(DATA_LICENSE_KEY);
		mode_ = intent.getIntExtra(DATA_MODE, MODE_NONE);

		setContentView(R.layout.billing_activity);

		// The helper must exist before setup. startupIabHelper finishes with RESULT_CANCELED when
		// helper_ is null.
		makeIabHelpder();
		startupIabHelper();
	}

	@Override
	protected void onStart() {
		Logger.d(TAG, "InAppBillingActivity::onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Logger.d(TAG, "InAppBillingActivity::onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.d(TAG, "InAppBillingActivity::onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Logger.d(TAG, "InAppBillingActivity::onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.d(TAG, "InAppBillingActivity::onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG, "InAppBillingActivity::onDestroy");
		super.onDestroy();

		// Setting helper_ to null here makes any pending billing callback see a null helper.
		disposeIabHelper();
		NativeExtension.setWaitingDialogDisabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "InAppBillingActivity::onActivityResult: requestCode=" + requestCode + ",resultCode="
				+ resultCode);

		// Only the purchase-flow request is forwarded. If handleActivityResult returns true, the
		// helper handled the result and super is skipped. Otherwise the result falls through to
		// super.
		if (helper_ != null) {
			if (requestCode == REQUEST_LAUNCH_PURCHASE_FLOW) {
				// Pass on the activity result to the helper for handling
				Logger.d(TAG, "handleActivityResult: start");
				if (helper_.handleActivityResult(requestCode, resultCode, data)) {
					Logger.d(TAG, "handleActivityResult: end");
					return;
				}
				Logger.d(TAG, "handleActivityResult: end(error)");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void makeIabHelpder() {
		// The license key is the intent extra read in onCreate. Debug logging follows
		// NativeExtension.DEBUG.
		helper_ = new IabHelper(this, licenseKey_);
		helper_.enableDebugLogging(NativeExtension.DEBUG);
	}

	private void disposeIabHelper() {
		Logger.d(TAG, "disposeIabHelper");
		// The null check lets repeated calls do nothing after the first one.
		if (helper_ != null) {
			helper_.dispose();
			helper_ = null;
		}
	}

	private void startupIabHelper() {
		Logger.d(TAG, "IabHelper.startSetup");
		if (helper_ == null) {
			Logger.d(TAG, "IabHelper.startSetup: helper_ is null");
			finishWithResult(RESULT_CANCELED);
			return;
		}

		// The setup callback does all of the activity's work. Nothing else runs until setup
		// reports a result.
		helper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Logger.d(TAG, "IabHelper.startSetup: onIabSetupFinished");
				// Setup failures still call completeResumeToPurchase, so in resume mode
				// ActionScript sees the resume sequence end before the activity is cancelled.
				if (!result.isSuccess()) {
					Logger.d(TAG, "onIabSetupFinished: isFailure");
					completeResumeToPurchase();
					finishWithResult(RESULT_CANCELED);
					return;
				}

				if (helper_ == null) {
					Logger.d(TAG, "onIabSetupFinished: helper_ is null");
					completeResumeToPurchase();
					finishWithResult(RESULT_CANCELED);
					return;
				}
				Logger.d(TAG, "onIabSetupFinished: isSuccess");
				// Both modes share one asynchronous inventory query. Its listener decides from
				// mode_ what to dispatch.
				if (mode_ == MODE_QUERY_INVENTORY_REMAIN || mode_ == MODE_RESUME_TO_PURCHASE) {
					// 所持アイテム残数取得 or 購入再開・アイテム取得
					// (ここでは処理を実行せず、「OnQueryInventoryFinishedListener」で処理を実行)
					Logger.d(TAG, "onIabSetupFinished: queryInventoryAsync");
					helper_.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							Logger.d(TAG, "IabHelper.queryInventoryAsync: onQueryInventoryFinished");
							if (helper_ == null) {
								Logger.d(TAG, "queryInventoryAsync: helper_ is null");
								completeResumeToPurchase();
								finishWithResult(RESULT_CANCELED);
								return;
							}

							if (result.isFailure()) {
								Logger.d(TAG, "queryInventoryAsync: isFailure");
								completeResumeToPurchase();
								finishWithResult(RESULT_CANCELED);
								return;
							}
							Logger.d(TAG, "queryInventoryAsync: isSuccess");

							List<Purchase> purchases = inventory.getAllPurchases();
							// The count is every purchase in the inventory, whatever its SKU. For
							// example, three owned purchases give inventoryRemain 3.
							int inventoryRemain = 0;
							for (int i = 0; i < purchases.size(); ++i) {
								Purchase purchase = purchases.get(i);
								++inventoryRemain;

								Logger.d(TAG, "queryInventoryAsync: fetch: orderId=" + purchase.getOrderId() + ", sku="
										+ purchase.getSku());
								// In resume mode each purchase is dispatched as its own
								// "resumeToPurchase" event. Two purchases give two events, then
								// one completion event.
								if (mode_ == MODE_RESUME_TO_PURCHASE) {
									/** 件数カウントと関係なく、未消化のものを復帰させる */
									Logger.d(TAG, "    purchase");
									Logger.d(TAG, "    - OrderId=" + purchase.getOrderId());
									Logger.d(TAG, "    - PurchaseTime=" + purchase.getPurchaseTime());
									Logger.d(TAG, "    - PurchaseState=" + purchase.getPurchaseState());
									Logger.d(TAG, "    - Sku=" + purchase.getSku());
									Logger.d(TAG, "    - ItemType=" + purchase.getItemType());
									Logger.d(TAG, "    - PackageName=" + purchase.getPackageName());
									Logger.d(TAG, "    - Signature=" + purchase.getSignature());
									Logger.d(TAG, "    - Token=" + purchase.getToken());
									Logger.d(TAG, "    - DeveloperPayload=" + purchase.getDeveloperPayload());
									Logger.d(TAG, "    - OriginalJson=" + purchase.getOriginalJson());

									String transactionIdentifier = makeTransactionIdentifier(purchase);
									String receiptBase64 = makeReceiptBase64(purchase);
									Base64.encode(purchase.getOriginalJson().getBytes());
									Logger.d(TAG, "    - transactionIdentifier=" + transactionIdentifier);
									Logger.d(TAG, "    - receiptBase64=" + receiptBase64);

									// There are eight comma-separated fields: the transaction
									// identifier, order ID, purchase time, purchase state, SKU,
									// developer payload, signature, and Base64 of the original
									// JSON. The first two are the same value, because
									// makeTransactionIdentifier returns the order ID.
									String purchaseResult = transactionIdentifier + "," + purchase.getOrderId() + ","
											+ purchase.getPurchaseTime() + "," + purchase.getPurchaseState()
											+ "," + purchase.getSku() + "," + purchase.getDeveloperPayload()
											+ "," + purchase.getSignature() + "," + receiptBase64;
									NativeExtension.context_.dispatchStatusEventAsync(purchaseResult,
											"resumeToPurchase");
								}
							}

							// This is placed after the loop so "completeResumeToPurchase" follows
							// every "resumeToPurchase" event. Outside resume mode it sends
							// nothing.
							completeResumeToPurchase();

							// For example, with two purchases the event has code "2" and level
							// "getTransactionRemain".
							if (mode_ == MODE_QUERY_INVENTORY_REMAIN) {
								// 所持アイテム残数取得時
								Logger.d("inventoryRemain=" + inventoryRemain);
								String inventoryRemainString = String.valueOf(inventoryRemain);
								NativeExtension.context_.dispatchStatusEventAsync(inventoryRemainString,
										"getTransactionRemain");
							}

							finishWithResult(RESULT_OK);
						}
					});
				} else if (mode_ == MODE_LAUNCH_PURCHASE_FLOW) {
					// 購入処理
					Intent intent = getIntent();
					// The SKU to buy comes from the intent here rather than in onCreate, and is
					// kept so the callback can verify it.
					currentSkuId_ = intent.getStringExtra(DATA_SKU_ID);
					currentToken_ = makeUniqueString();
					Logger.d(TAG, "onIabSetupFinished: launchPurchaseFlow: currentSkuId=" + currentSkuId_
							+ ", currentToken=" + currentToken_);
					helper_.launchPurchaseFlow(thisActivity_, currentSkuId_, REQUEST_LAUNCH_PURCHASE_FLOW,
							new IabHelper.OnIabPurchaseFinishedListener() {
								@Override
								public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
									Logger.d(TAG, "OnIabPurchaseFinishedListener: result=" + result + ", purchase="
											+ purchase);
									// Each failure here sends "failedToPurchase" as both the code
									// and the level, then cancels.
									if (helper_ == null) {
										Logger.d(TAG, "onIabPurchaseFinished: helper_ is null");
										NativeExtension.context_.dispatchStatusEventAsync("failedToPurchase",
												"failedToPurchase");
										finishWithResult(RESULT_CANCELED);
										return;
									}

									if (result.isFailure()) {
										Logger.d(TAG, "onIabPurchaseFinished: isFailure");
										NativeExtension.context_.dispatchStatusEventAsync("failedToPurchase",
												"failedToPurchase");
										finishWithResult(RESULT_CANCELED);
										return;
									}
									Logger.d(TAG, "onIabPurchaseFinished: isSuccess");

									// 購入したSKUと電子レシートに含まれるSKUの一致をチェック
									if (purchase.getSku().equals(currentSkuId_)) {
										Logger.d(TAG, "    purchase");
										Logger.d(TAG, "    - OrderId=" + purchase.getOrderId());
										Logger.d(TAG, "    - PurchaseTime=" + purchase.getPurchaseTime());
										Logger.d(TAG, "    - PurchaseState=" + purchase.getPurchaseState());
										Logger.d(TAG, "    - Sku=" + purchase.getSku());
										Logger.d(TAG, "    - ItemType=" + purchase.getItemType());
										Logger.d(TAG, "    - PackageName=" + purchase.getPackageName());
										Logger.d(TAG, "    - Signature=" + purchase.getSignature());
										Logger.d(TAG, "    - Token=" + purchase.getToken());
										Logger.d(TAG, "    - DeveloperPayload=" + purchase.getDeveloperPayload());
										Logger.d(TAG, "    - OriginalJson=" + purchase.getOriginalJson());

										String transactionIdentifier = makeTransactionIdentifier(purchase);
										String receiptBase64 = makeReceiptBase64(purchase);
										Base64.encode(purchase.getOriginalJson().getBytes());
										Logger.d(TAG, "    - transactionIdentifier=" + transactionIdentifier);
										Logger.d(TAG, "    - receiptBase64=" + receiptBase64);

										String purchaseResult = transactionIdentifier + "," + purchase.getOrderId() + ","
												+ purchase.getPurchaseTime() + "," + purchase.getPurchaseState()
												+ "," + purchase.getSku() + "," + purchase.getDeveloperPayload()
												+ "," + purchase.getSignature() + "," + receiptBase64;
										// "preFinishToPurchase" reports a purchase before it is
										// consumed. The consume mode later reports
										// "postFinishToPurchase" for the same SKU.
										NativeExtension.context_.dispatchStatusEventAsync(purchaseResult,
												"preFinishToPurchase");
										finishWithResult(RESULT_OK);
									} else {
										NativeExtension.context_.dispatchStatusEventAsync("failedToPurchase",
												"failedToPurchase");
										finishWithResult(RESULT_CANCELED);
									}
								}
							}, currentToken_);
				} else if (mode_ == MODE_CONSUME) {
					// Consume
					Intent intent = getIntent();
					// Consume mode takes its SKU from the intent, which ConsumeFREFunction fills.
					currentSkuId_ = intent.getStringExtra(DATA_SKU_ID);
					Logger.d(TAG, "onIabSetupFinished: consume: currentSkuId=" + currentSkuId_);

					List<String> skuList = new ArrayList<String>();
					skuList.add(currentSkuId_);
					// Unlike the other branches, this one calls queryInventory directly and uses
					// its return value, limited to the one SKU. An IabException leaves inventory
					// null, which leads to "failedToPostFinish".
					Inventory inventory = null;
					try {
						inventory = helper_.queryInventory(true, skuList);
					} catch (IabException e) {
					}
					if (inventory == null) {
						NativeExtension.context_.dispatchStatusEventAsync("failedToPostFinish", "failedToPostFinish");
						finishWithResult(RESULT_CANCELED);
						return;
					}

					// The purchase owned for this SKU, taken from the inventory just queried, is
					// what consumeAsync consumes.
					Purchase purchase = inventory.getPurchase(currentSkuId_);
					helper_.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							// Success dispatches "postFinishToPurchase" and returns. A failure
							// falls through to the shared "failedToPostFinish" dispatch below.
							if (result.isSuccess()) {
								Logger.d(TAG, "consumeAsync: isSuccess");

								Logger.d(TAG, "    purchase");
								Logger.d(TAG, "    - OrderId=" + purchase.getOrderId());
								Logger.d(TAG, "    - PurchaseTime=" + purchase.getPurchaseTime());
								Logger.d(TAG, "    - PurchaseState=" + purchase.getPurchaseState());
								Logger.d(TAG, "    - Sku=" + purchase.getSku());
								Logger.d(TAG, "    - ItemType=" + purchase.getItemType());
								Logger.d(TAG, "    - PackageName=" + purchase.getPackageName());
								Logger.d(TAG, "    - Signature=" + purchase.getSignature());
								Logger.d(TAG, "    - Token=" + purchase.getToken());
								Logger.d(TAG, "    - DeveloperPayload=" + purchase.getDeveloperPayload());
								Logger.d(TAG, "    - OriginalJson=" + purchase.getOriginalJson());

								String transactionIdentifier = makeTransactionIdentifier(purchase);
								String receiptBase64 = makeReceiptBase64(purchase);
								Base64.encode(purchase.getOriginalJson().getBytes());
								Logger.d(TAG, "    - transactionIdentifier=" + transactionIdentifier);
								Logger.d(TAG, "    - receiptBase64=" + receiptBase64);

								String purchaseResult = transactionIdentifier + "," + purchase.getOrderId() + ","
										+ purchase.getPurchaseTime() + "," + purchase.getPurchaseState() + ","
										+ purchase.getSku() + "," + purchase.getDeveloperPayload() + ","
										+ purchase.getSignature() + "," + receiptBase64;
								NativeExtension.context_.dispatchStatusEventAsync(purchaseResult,
										"postFinishToPurchase");
								finishWithResult(RESULT_OK);
								return;
							} else {
								Logger.d(TAG, "consumeAsync: isFailure");
							}
							NativeExtension.context_.dispatchStatusEventAsync("failedToPostFinish",
									"failedToPostFinish");
							finishWithResult(RESULT_CANCELED);
						}
					});
				}
			}
		});
	}

	/** ユニークな文字列生成 */
	private String makeUniqueString() {
		// The value is the current time in milliseconds as decimal text. For example,
		// 1234567890123 ms gives "1234567890123", and two calls in the same millisecond give the
		// same string.
		Date now = new Date();
		long timestamp = now.getTime();
		String temp = String.valueOf(timestamp);

		return temp;
	}

	/** 取引ID生成 */
	private String makeTransactionIdentifier(Purchase purchase) {
		// The order ID is returned unchanged.
		String transactionIdentifier = purchase.getOrderId();
		return transactionIdentifier;
	}

	/** 領収書生成 */
	String makeReceiptBase64(Purchase purchase) {
		// The whole original JSON is encoded, converted to bytes with the platform default
		// charset.
		String receiptStr = purchase.getOriginalJson();
		byte[] receipt = receiptStr.getBytes();
		String receiptBase64 = Base64.encode(receipt);
		return receiptBase64;
	}

	private void finishWithResult(int resultCoce) {
		Logger.d(TAG, "finishWithResult: resultCoce=" + resultCoce);
		// The result carries an empty Intent, so callers learn only RESULT_OK or RESULT_CANCELED
		// from it. The data travels through the status events.
		Intent intent = new Intent();
		setResult(resultCoce, intent);
		finish();
	}

	private void completeResumeToPurchase() {
		// The mode check lets every exit path of the inventory query call this unconditionally.
		if (mode_ == MODE_RESUME_TO_PURCHASE) {
			NativeExtension.context_.dispatchStatusEventAsync("completeResumeToPurchase",
					"completeResumeToPurchase");
		}
	}
}
