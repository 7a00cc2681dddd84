/*
 * Adapts the engine's platform layer to UCGameSdk: nothing is initialized in the constructor,
 * which only waits for the privacy-allowed event and then starts SDK setup on the main thread.
 * initUcSdk configures the SDK from the run config and registers one SDK event receiver that turns
 * SDK callbacks (init, login, logout, exit, payment, account switch) into engine callbacks and
 * events, then unregisters it when the platform is released. The user and payment proxies start
 * SDK actions whose results come back through that receiver, not through their own return values.
 * The accountId field links the two flows: login stores it and payment sends it.
 */
package com.galvolin.engine.sdkproxy;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.engine.manager.AbstractPaymentManager;
import com.galvolin.engine.manager.AbstractToolBarManager;
import com.galvolin.engine.manager.AbstractUserManager;
import com.galvolin.event.Handle;
import com.galvolin.event.PaymentEvent;
import com.galvolin.event.PlatformReleaseEvent;
import com.galvolin.event.PrivacyAllowedEvent;
import com.galvolin.event.UserLoginEvent;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.manager.PaymentManager;
import com.galvolin.manager.UserManager;
import com.galvolin.network.CreateOrderRequest;
import com.galvolin.network.TPLoginRequest;
import com.galvolin.utils.Debug;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UCPlatformProxy extends GalvolinPlatform {

	/**
	 * 构造方法
	 * @param runConfig
	 * @param callback
	 */
	public UCPlatformProxy(GalvolinRunConfig runConfig, PlatformInitCompleteCallback callback) {
		super(runConfig, callback);
		Debug.i(TAG, "UCPlatformProxy");
		
		//注册event监听器
		GalvolinController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
			// SDK initialization is deferred to this handler, so the SDK is not started until the
			// privacy policy has been accepted.
			@Handle(PrivacyAllowedEvent.class)
			private void onPrivacyAllowed(final PrivacyAllowedEvent event){
				
				// The work is posted to the main thread, like every other SDK call in this class.
				GalvolinController.getInstance().post2MainThread(new Runnable() {
					
					@Override
					public void run() {
						event.isFirstEnter = true;

						//只要允许过隐私政策就设置权限状态
						GalvolinController.getInstance().setPermissionRequireState();
						
						initUcSdk(runConfig);
					}
				});
			}
		});
	}

	/**
	 * The platform user id returned by the game server's login; it stays null until a server login
	 * succeeds and is read by doPay for both the order request and the SDK pay call.
	 */
	private String accountId;
	
	private final String TAG = "uc-proxy";
	
	///////////////////////////////////////////////////////////
	////////////////以下为SDK方法代理部分///////////////////////
	///////////////////////////////////////////////////////////
	
	@Override
	protected void createManager() {
		// The proxies are inner classes, so they share this object's accountId and the enclosing
		// platform's state.
		userManager = new UserManagerProxy();
		paymentManager = new PaymentManagerProxy();
		toolbarManager = new ToolBarManagerProxy();		
	}
	
	@Override
	protected void doExit(final Activity context) {
		// The listener is null, so the outcome arrives only through the receiver's exit handlers;
		// if exit throws, the exception is logged and neither notifyExitSuccess nor
		// notifyCancelExit is sent.
		try{
			Debug.i("uc", "uc doExit");
			UCGameSdk.defaultSdk().exit(context, null);
		}catch (Exception ex) {
			Debug.w(TAG, "uc exit Exception");
			Debug.w(ex);
		}
	}

	//初始化SDK
	private void initUcSdk(final GalvolinRunConfig runConfig){

		ParamInfo gpi = new ParamInfo();
		gpi.setEnablePayHistory(true);  //查询账户交易明细
		gpi.setEnableUserChange(true);  //变更账号
		// Integer.parseInt sits outside any try, so a missing or non-numeric game or server id
		// throws NumberFormatException out of initUcSdk before initSdk is reached.
		gpi.setGameId(Integer.parseInt(runConfig.getExtraAttribute("uc_game_id"))); //为您的游戏分配的GameID
		gpi.setServerId(Integer.parseInt(runConfig.getExtraAttribute("uc_server_id")));   //为您的游戏分配的ServerID

		//屏幕方向：0为横屏，其余为竖屏
		UCOrientation uco=null;
		// Only the landscape constant maps to LANDSCAPE; every other orientation value becomes
		// PORTRAIT.
		if(runConfig.getScreenOrientation()==GalvolinRunConfig.SCREEN_ORIENTATION_LANDSCAPE){
			uco = UCOrientation.LANDSCAPE;
		}else{
			uco = UCOrientation.PORTRAIT;
		}
		gpi.setOrientation(uco);

		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gpi);
		// Set to true because this method runs only after PrivacyAllowedEvent has been handled.
		sdkParams.put("game_had_request_permission",true);  //SDK 隐私许可协议


		// Only a thrown exception reports INIT_FAILED here; success is reported later by onInitSuc
		// when the SDK raises its init event.
		try {
			UCGameSdk.defaultSdk().initSdk((Activity)runConfig.getContext(), sdkParams);
			Debug.i("uc", "uc init");
		} catch (Exception e) {
			callback.onPlatformInitComplete(PlatformInitCompleteCallback.INIT_FAILED);
			Debug.w("uc", "uc init failed Exception:");
			Debug.w(e);
		}
		
		// Each private method is invoked by the SDK for the event number in its @Subscribe
		// annotation, with the argument types shown.
		SDKEventReceiver eventReceiver = new SDKEventReceiver() {
			//初始化SDK成功
			@Subscribe(event = 1)
			private void onInitSuc() {
				//初始化sdk成功
				callback.onPlatformInitComplete(PlatformInitCompleteCallback.SUCCESS);
				Debug.i(TAG, "uc init SUCCESS");

			}
			//初始化SDK失败
			@Subscribe(event = 2)
			private void onInitFailed(String msg) {
				callback.onPlatformInitComplete(PlatformInitCompleteCallback.INIT_FAILED);
				Debug.w(TAG, "uc init FAILED, MESSAGE: "+msg);
			}
			//退出游戏成功
			@Subscribe(event = 15)
			private void onExitSuc() {
				Debug.i(TAG, "uc exit SUCCESS");
				// The exit is reported before killProcess because that call ends the process at
				// once and nothing after it runs.
				notifyExitSuccess();
			
				//退出游戏
				android.os.Process.killProcess(android.os.Process.myPid());	
				
			}
			
			//取消退出游戏
			@Subscribe(event = 16)
			private void onExitCanceled() {
				notifyCancelExit();
				Debug.i(TAG, "uc exit Cancel");
			}

			//登出账户成功
			@Subscribe(event = 13)
			private void onLogoutSuc() {
				//登出游戏，走通用登录流程
				GalvolinController.getInstance().getUserSession().requestLogout();
				Debug.i(TAG, "uc logout SUCCESS");
				
			}

			//登出账户失败
			@Subscribe(event = 14)
			private void onLogoutFailed() {
				Debug.i(TAG, "uc logout FAILED");
			}

			//登录成功
			@Subscribe(event = 4)
			private void onLoginSuc(String sid) {
				// The sid from the SDK is only a session token; a TPLoginRequest exchanges it with
				// the game server, and only that server's reply completes the engine login.
				Debug.i(TAG, "uc login SUCCESS");

				//向自己的服请求登录
				Map<String,String> extraParams = new HashMap<String,String>();	
				new TPLoginRequest("uc_v2", sid,extraParams){
					@Override
					protected void onLoginSuccess(String userId,
							String displayName, String token, String tpName,
							String tpUserId) {
						// Saved for later payments, which need the platform user id in both the
						// server order and the SDK pay parameters.
						accountId = tpUserId;
						
						GalvolinController.getInstance().notifyTokenLoginSuccess(userId, displayName, token,  tpName, tpUserId);
						Debug.i(TAG, "milevio login SUCCESS, UserID: "+userId+" , tpUserId: "+tpUserId);
					}
					@Override
					protected void onLoginFailed(String errorMessage) {
						Debug.i(TAG, "milevio login FAILED, Message: "+errorMessage);
						
						// Server-side login failure dispatches UserLoginEvent code 2, while
						// SDK-side failures in onLoginFailed and doLogin use code 3.
						GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(2, null));
					}
				}.connect();
			}

			//登录失败
			@Subscribe(event = 5)
			private void onLoginFailed(String msg) {
				GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(3, null, msg));
				Debug.i(TAG, "uc login FAILED, MESSAGE: "+msg);
			}

			//支付成功通知
			@Subscribe(event = 7)
			private void onCreateOrderSuc(final OrderInfo order) {
				// The OrderInfo passed in is ignored; listeners get a PaymentEvent with null
				// details, code 0 here and code 1 for cancel.
				GalvolinController.getInstance().getEventManager().dispatchEvent(new PaymentEvent(0, null, null));
				Debug.i(TAG, "uc payment SUCCESS");
			}

			//支付取消
			@Subscribe(event = 8)
			private void onPayUserExit(OrderInfo order){
				GalvolinController.getInstance().getEventManager().dispatchEvent(new PaymentEvent(1, null, null));
				Debug.i(TAG, "uc payment CANCEL");
			}

			//切换账号
			@Subscribe(event = 23)
			private void onAccountSwitchRequest(String param){
				((ToolBarManagerProxy)toolbarManager).notifyAccountChange();
			}

		};//SDK 事件 Receiver 以匿名内部类方式定义
		UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);	
		
		//平台释放时取消事件监听
		GalvolinController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
			// Unregisters the same receiver instance that was registered above, so the SDK stops
			// calling into this platform after release.
			@Handle(PlatformReleaseEvent.class)
			private void onPlatformRelease(PlatformReleaseEvent event){
				UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
				Debug.i(TAG, "uc unregisterSDKEventReceiver");
			}
		});
	}	
	
	/** User 代理部分*/
	private class UserManagerProxy extends AbstractUserManager {

		@Override
		protected void doLogin() {
			Debug.i(TAG, "doLogin");
			
			// The result of login is delivered later through onLoginSuc or onLoginFailed; only a
			// thrown exception is turned into a login failure event here.
			GalvolinController.getInstance().post2MainThread(new Runnable() {
				
				@Override
				public void run() {
					try{

						UCGameSdk.defaultSdk().login(getActivityContext(), null);

					}catch (Exception ex) {
						GalvolinController.getInstance().getEventManager().dispatchEvent(new UserLoginEvent(3, null, ex.toString()));

						Debug.e(TAG, "uc login Exception");
						Debug.e(TAG, ex);
					}	
				}
			});
		}

		@Override
		protected void doLogout() { 
			Debug.i(TAG, "doLogout");
			
			GalvolinController.getInstance().post2MainThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The outcome arrives through the receiver's logout handlers; a thrown
						// exception is only logged and no event is dispatched.
						UCGameSdk.defaultSdk().logout(getActivityContext(),null);
					}catch (Exception ex) {
						Debug.w("uc", "uc logout failed Exception:");
						Debug.w(ex);
					}
				}
			});

		}

		@Override
		protected void doSwitchUser() {
			Debug.i("uc", "doSwitchUser");
			// Both calls only post runnables, so the logout work is queued ahead of the login work
			// rather than finished before it.
			doLogout();
			doLogin();
		}
		
		@Override
		public void updateGameUserInfo(UserManager.GameUserInfo gameUserInfo) {
			Debug.i(TAG, "updateGameUserInfo");
			// Role data goes to the SDK only for these three types, and getType() must not be
			// null; every type still reaches the superclass.
			if (gameUserInfo.getType().equals("CreateRole")
					|| gameUserInfo.getType().equals("EnterServer")
					|| gameUserInfo.getType().equals("LevelUp")) {

				submitRoleData(gameUserInfo);	
			}
			super.updateGameUserInfo(gameUserInfo);
		}
		
		private void submitRoleData(final UserManager.GameUserInfo gameUserInfo) {
			
			GalvolinController.getInstance().post2MainThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						SDKParams sdkParams = new SDKParams();
						sdkParams.put("roleId", gameUserInfo.getGameUserId());
						sdkParams.put("roleName", gameUserInfo.getGameUserName());
						sdkParams.put("roleLevel", Long.valueOf(gameUserInfo.getGameUserLevel()));
						//13位为毫秒时间戳，转换为秒
						if (gameUserInfo.getGameRoleCreateAt().length() == 13) {
							Long createAt = Long.parseLong(gameUserInfo.getGameRoleCreateAt()) / 1000;
							sdkParams.put("roleCTime", createAt);
						}else{
							sdkParams.put("roleCTime", Long.valueOf(gameUserInfo.getGameRoleCreateAt()));
						}
						sdkParams.put("zoneId", gameUserInfo.getGameServerId());
						sdkParams.put("zoneName", gameUserInfo.getGameServerName());

						UCGameSdk.defaultSdk().submitRoleData(getActivityContext(),sdkParams);

					} catch (Exception e) {
						Debug.w(TAG, "uc uploadGameUserInfo exception");
						Debug.w(e);
					}
				}
			});
		}
	} //UserManagerProxy
	
	/** PaymentManager 代理部分*/
	private class PaymentManagerProxy extends AbstractPaymentManager {

		@Override
		public void notifyActivityPayResult(int responseCode, String cpOrderId,
				String consumedPayload) {
			
		}

		@Override
		protected void doPay(final PaymentManager.PaymentRequest request) {
			Debug.i(TAG, "doPay");
			
			// These extras go to the game server with the order request; accountId is null if no
			// server login has succeeded.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("roleId", request.getGameUserId());
			map.put("roleName", request.getGameUsername());
			map.put("grade", request.getGameUserLevel());
			map.put("amount", request.getAmount() + "");
			map.put("serverId", request.getServerId());
			map.put("accountId", accountId);
			request.setExtraMap(map);
			
			// Payment takes two steps: the game server creates and signs the order, then
			// onCreateOrderSuccess opens the SDK payment with the server's data.
			new CreateOrderRequest("uc_v2", request){
				
				@Override
				protected void onCreateOrderFailed(int httpCode, String message) {
					Debug.i(TAG, "onCreateOrderFailed, Message: "+message);
					notifyPayFailed();
				}
				
				@Override
				protected void onCreateOrderSuccess(final String orderId, final String url, final JSONObject extraData) {
					GalvolinController.getInstance().post2MainThread(new Runnable() {
						
						@Override
						public void run() {
							try {

								// getString throws JSONException if notify_uri, cpOrderId or
								// md5sign is missing from extraData; the catch then reports the
								// payment as failed, and the SDK is never called.
								SDKParams sdkParams = new SDKParams();
								sdkParams.put("serverId", request.getServerId() );
								sdkParams.put("roleId", request.getGameUserId());
								sdkParams.put("roleName", request.getGameUsername());
								sdkParams.put("grade", request.getGameUserLevel());
								// callbackInfo carries the server's orderId, while cpOrderId is
								// read separately from extraData.
								sdkParams.put("callbackInfo", orderId);
								sdkParams.put("amount", request.getAmount() + "");
								sdkParams.put("notifyUrl", extraData.getString("notify_uri"));

								/**cp的订单信息*/
								sdkParams.put("cpOrderId", extraData.getString("cpOrderId"));
								sdkParams.put("accountId", accountId);
								sdkParams.put("signType", "MD5");
								/**cp的签名信息*/
								sdkParams.put("sign", extraData.getString("md5sign"));

								// The payment outcome does not come back here; it is dispatched as
								// a PaymentEvent by the receiver's payment handlers.
								UCGameSdk.defaultSdk().pay(getActivityContext(), sdkParams);
							} catch (Exception e) {
								notifyPayFailed();
								Debug.w("uc", "uc pay failed Exception:");
								Debug.w(e);
							}
						}
					});
				}
			}.connect();	
		}	
	} //PaymentManagerProxy
	
	/** ToolBarManager 代理部分*/
	private class ToolBarManagerProxy extends AbstractToolBarManager{

		@Override
		public void hide() {
			
		}

		@Override
		public void release() {
		
		}

		@Override
		public void show() {
			
		}
	}
}
