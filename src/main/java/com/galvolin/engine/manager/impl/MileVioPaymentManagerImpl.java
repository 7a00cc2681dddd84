/*
 * Creates an order on the server for the milevio platform, opens the pay page on success, and maps
 * later result events to the parent's notify callbacks. doPay sends a CreateOrderRequest. Its
 * success callback stores guestBindMobile, posts the pay-page launch to the main thread, caches an
 * Order under the returned id and tracks CREATE_ORDER. Server failure codes choose between an
 * identity dialog, a mobile-binding dialog, a token-unavailable notice or a toast. The
 * constructor's event handler later reads that cache to recover the product id of a paid order.
 */
package com.galvolin.engine.manager.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.manager.AbstractPaymentManager;
import com.galvolin.entity.Order;
import com.galvolin.event.Handle;
import com.galvolin.event.exevent.ActivityPayResultEvent;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.manager.PaymentManager;
import com.galvolin.manager.TrackManager;
import com.galvolin.network.CreateOrderRequest;
import com.galvolin.ui.IdentityAuthenticationActivity;
import com.galvolin.ui.TouristsBindActivity;
import com.galvolin.ui.pay.PayActivity;
import com.galvolin.utils.Debug;
import com.galvolin.utils.GalvolinString;

import org.json.JSONObject;

/**
 * Handles order creation and payment results for the "milevio" platform. Results arrive as an
 * ActivityPayResultEvent rather than through notifyActivityPayResult.
 */
public class MileVioPaymentManagerImpl extends AbstractPaymentManager{
	/**
	 * Platform name sent with each CreateOrderRequest.
	 */
	protected static final String MILEVIO_PLATFORM_NAME = "milevio";
	/**
	 * Result codes matched by the constructor's handler; any other code matches no case and
	 * triggers no notification.
	 */
	public static final int GALVOLIN_RESPONSE_RESULT_OK = 0;
	public static final int GALVOLIN_RESPONSE_RESULT_FAILED = 1;
	public static final int GALVOLIN_RESPONSE_RESULT_PROCESSING = 4;
	public static final int GALVOLIN_RESPONSE_RESULT_CANCEL = 5;
	/**
	 * Taken from the create-order response's guest_bind_mobile field, or an empty string when that
	 * field cannot be read; overwritten on each successful order.
	 */
	protected String guestBindMobile;
	
	/**
	 * 处理支付完成回调
	 */
	public MileVioPaymentManagerImpl(){
		// The handler is registered once, when the manager is constructed; its private method is
		// tied to ActivityPayResultEvent by the @Handle annotation.
		GalvolinController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
			
			@Handle(ActivityPayResultEvent.class)
			private void onActivityPayResult( ActivityPayResultEvent event ){
				int result = event.getResultCode();
				switch(result)
				{
				case GALVOLIN_RESPONSE_RESULT_OK:
					Debug.i("GalvolinPayManager", "onActivityResult returns result ok.");
					// The page reports only the order id; the product comes from the order cached
					// when it was created.
					Order order = GalvolinController.getInstance().getOrderFromCache(event.getOrderId());
					// If the cache holds no order for that id, the event's own product id is used
					// instead.
					notifyPaySuccess( event.getOrderId(), order != null ? order.getProductId() : event.getProductId() );
					break;
					
				case GALVOLIN_RESPONSE_RESULT_CANCEL:
					Debug.i("GalvolinPayManager", "onActivityResult returns result cancel."); 
					notifyCancelPay( event.getOrderId() );
					break;
					
				case GALVOLIN_RESPONSE_RESULT_PROCESSING:
					Debug.i("GalvolinPayManager", "onActivityResult returns result processing.");
					notifyPayProcessing();
					break;
					
				case GALVOLIN_RESPONSE_RESULT_FAILED:
					Debug.i("GalvolinPayManager", "onActivityResult returns result failed.");
					notifyPayFailed();
					break;
				}
			}
			
		});
	}
	
	/**
	 * 显示信息提示框 <br>
	 */
	public void checkAdultRequestAlertDialog( String message ){
		// Dialogs are built and shown on the main thread; getActivityContext() is read when the
		// task runs, not when it is posted.
		GalvolinController.getInstance().post2MainThread(new Runnable() {

			@Override
			public void run() {
				Dialog dialog;
				AlertDialog.Builder builder  = new AlertDialog.Builder(getActivityContext(),
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				
				builder.setMessage(message)
						.setPositiveButton(GalvolinString.guest_bind_mobile_confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick( DialogInterface dialog, int which) {
										// Opens identity authentication with a return button; this
										// dialog is shown for create-order failure code -212.
										Intent intent = new Intent(getActivityContext(),
												IdentityAuthenticationActivity.class);
										intent.putExtra("openReturnButton",
												true);
										getActivityContext()
												.startActivity(
														intent);
										
									}
								});
				dialog = builder.create();
				dialog.show();
			}
			
		});
	}

	@Override
	protected void doPay( final PaymentManager.PaymentRequest request ) {
		// The anonymous subclass supplies both result callbacks; connect() sends the request.
		new CreateOrderRequest( MILEVIO_PLATFORM_NAME, request ){
			
			protected void onCreateOrderSuccess( String galvolinOrderId, String milevioTradeId, JSONObject responseData ) {
				try{
					// JSONObject.getString throws when the key is absent, so the catch stores an
					// empty string in that case.
					guestBindMobile = responseData.getString("guest_bind_mobile");
				}catch( Exception e ){
					guestBindMobile = "";
				}
				toMileVioPaymentActivity(request, galvolinOrderId, milevioTradeId);
				// This cached Order is what the result handler later looks up by id to find the
				// product.
				Order order = new Order( request );
				order.setOrderId(galvolinOrderId);
				GalvolinController.getInstance().putOrderToCache(order);
				GalvolinController.getInstance().getTrackManager().trackEvent( new TrackManager.TrackEvent("CREATE_ORDER"));
			}
			
			protected void onCreateOrderFailed( int code, String message ) {
				// -212 shows the identity dialog and -226 the mobile-binding dialog, each also
				// reporting failure; -16 reports only an unusable user token, with no pay-failed
				// notice; any other code reports failure and toasts the server message.
				switch( code ){
					case -212:
						checkAdultRequestAlertDialog(message);
						notifyPayFailed();
						break;
						
					case -226:
						guestBindMobileAlertDialog(message);
						notifyPayFailed();
						break;
						
					case -16:
						notifyUserTokenUnavailable();
						break;
						
					default:
						notifyPayFailed();
						GalvolinController.getInstance().showToast(message);
						break;
				}
			}
			
		}.connect();
	}

	
	/**
	 * 显示信息提示框<br>
	 * @param message<br>
	 */
	public void guestBindMobileAlertDialog( final String message ){
		GalvolinController.getInstance().post2MainThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog;
				AlertDialog.Builder builder  = new AlertDialog.Builder( getActivityContext(),
		                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT );
				builder.setMessage(message)
				.setPositiveButton(
						GalvolinString.guest_bind_mobile_confirm,
						new DialogInterface.OnClickListener() {
		
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// Opens the guest mobile-binding screen; this dialog is shown for
								// create-order failure code -226.
								Intent intent = new Intent(getActivityContext(), TouristsBindActivity.class);
								intent.putExtra("openReturnButton", true);
								getActivityContext().startActivity(intent);
							}
						});
				dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * notifyActivityPayResult<br>
	 * 支付结果通知receiver<br>
	 * @param responseCode<br>
	 * @param orderId<br>
	 * @param productId<br>
	 */
	@Override
	public void notifyActivityPayResult( int responseCode, String orderId, String productId ){
		// Only logs the values; calling it changes no payment state.
		Debug.d("GalvolinPayManager", "notifyActivityPayResult. responseCode = " + responseCode + " , orderId = " + orderId + ", productId = " +productId);
	}
	
	/**
	 * 打开支付activity 
	 * @param paymentRequest
	 * @param galvolinOrderId
	 * @param milevioTradeId
	 */
	public void toMileVioPaymentActivity( final PaymentManager.PaymentRequest paymentRequest, final String galvolinOrderId,
			final String milevioTradeId ){

		GalvolinController.getInstance().post2MainThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(getActivityContext(), PayActivity.class);
				// Expects an active user in the session, since the user is read without a null
				// check.
				intent.putExtra("userId", GalvolinController.getInstance().getUserSession().getActiveUser().getUserId());
				intent.putExtra("orderId", galvolinOrderId);
				intent.putExtra("screen_orientation",
						GalvolinController.getInstance().getScreenOrientation());
				intent.putExtra("merchantUrl", milevioTradeId);
				// A failed launch is reported as a pay failure instead of escaping the main-thread
				// task.
				try{
					getActivityContext().startActivity(intent);
				}catch(Exception e){
					Debug.w("GalvolinPayManager", "toMileVioPaymentActivity failed.");
					Debug.w(e);
					notifyPayFailed();
				}
			}
			
		});
	}
}
