/*
 * Runs the account login screen. onCreateView inflates the layout, wires the buttons and builds
 * input validators. Each login path then sends a network request whose callbacks report to the
 * GalvolinController singleton and close the stage. Normal login checks the trimmed username and
 * password before sending LoginRequest, and guest login goes ahead only when the system info
 * reports a persistent device id. A popup list of past usernames shares the session's history list
 * with its adapter, and the historyPopup field decides whether a click on the history box opens or
 * closes it.
 */
package com.galvolin.ui.origin;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.form.FormFieldValidator;
import com.galvolin.engine.controller.GalvolinController;
import com.galvolin.network.GuestLoginRequest;
import com.galvolin.network.LoginRequest;
import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;
import com.galvolin.utils.TR;

import java.util.ArrayList;

/***
 * 主界面
 * 
 */
public class LoginStage extends BaseLoginStage{

	/**
	 * Set by onCreateView; showUsernameHistory reads the username field's width and anchor from
	 * it, so it must exist before the popup is shown.
	 */
	private View rootView; // stage外层的view

	private FormFieldValidator usernameInput; // 用户名及输入验证器
	private FormFieldValidator passwordInput; // 密码输入及验证器

	private EditText passwordEdit; // 密码输入框 可切换可见与不可见
	private ImageView eyeButton; // 显示密码闭眼按钮
	// 点击闭眼按钮切换输入框文字是否可见的标记
	private Boolean passwordVisible = false;

	/**
	 * Built lazily by showUsernameHistory and set back to null only by dismissHistory; the history
	 * box click treats null as closed and non-null as open.
	 */
	private PopupWindow historyPopup; // 用户名历史面板
	private FrameLayout historyBox; // 打开用户名历史的box
	private UsernameHistoryAdapter historyAdapter; // adapter
	/**
	 * The drawable switches to the close icon when the history box is clicked and back to the
	 * expand icon on dismiss.
	 */
	private ImageView historyArrow;

	// 显示用户名历史列表
	private void showUsernameHistory(ArrayList<String> history) {
		// A popup and adapter are built only when none exists; because dismissHistory nulls the
		// field, each open after that builds them again from the given list.
		if (historyPopup == null) {
			View v = getActivity().getLayoutInflater().inflate(
					TR.layout.gg_usernames_history_popwindow, null);

			historyAdapter = new UsernameHistoryAdapter(history);
			ListView listView = v
					.findViewById(TR.id.gg_lv_usernames);
			listView.setAdapter(historyAdapter);
			Debug.d("LoginStage", "size = " + historyAdapter.getCount());
			// The popup takes the username field's measured width so the list lines up under it;
			// getWidth returns 0 if the field has not been laid out yet.
			int width = rootView.findViewById(TR.id.gg_et_username).getWidth();
			Debug.d("LoginStage", "width = " + width);
			historyPopup = new PopupWindow(v, width,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			historyPopup.setOutsideTouchable(true);
			historyPopup.setBackgroundDrawable(null);
			// This listener only restores the expand arrow and leaves historyPopup set, so after
			// an outside-touch dismissal the field stays non-null.
			historyPopup
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							historyArrow
									.setBackgroundResource(TR.drawable.gg_ui_btn_username_history_expand);
						}
					});
		}

		// Anchored below the username field on every call, whether the popup is new or reused.
		historyPopup
				.showAsDropDown(rootView.findViewById(TR.id.gg_et_username));
	}

	/**
	 * Does nothing when no popup exists; otherwise it closes the popup and forgets it so the next
	 * open builds a new one.
	 */
	private void dismissHistory() {
		if (historyPopup != null) {
			historyPopup.dismiss();
			historyPopup = null;
		}
	}

	/**
	 * Sends a guest login request. On failure showErrorAndReturn shows the server message. On
	 * success it reports to the controller and closes the stage.
	 */
	private void doGuestLogin() {
		new GuestLoginRequest() {
			@Override
			protected void onFailure(int errorCode, String msg) {
				showErrorAndReturn(msg);
			}

			/**
			 * @param userId  游客账号的用户ID
			 * @param loginToken  游客账号的登录token
			 * @param displayName
			 * @param canRegister 是否是需要注册
			 * 		
			 */
			@Override
			protected void onSuccess(String userId, String loginToken,
					String displayName, boolean canRegister) {
				if (canRegister) {
					//如果需要注册,那么直接返回一个注册成功
					GalvolinController.getInstance().notifyRegisterSuccess(null, null, null);
				}

				// Sent after any register notification, so listeners see register success before
				// guest login success.
				GalvolinController.getInstance().notifyGuestLoginSuccess(userId, loginToken, displayName);
				// The success paths pass false, while the close icon and onBack pass true.
				closeLogin(false);
			}
		}.connect();
	}

	/**
	 * Trims both fields, then checks the username before the password and stops at the first
	 * invalid one. For example, a bad username together with a bad password marks only the
	 * username field, and no request is sent.
	 */
	private void doNormalLogin() {
		String username = usernameInput.getInputText().trim().toString();
		String password = passwordInput.getInputText().trim().toString();

		if (!validateAccount(username)) {
			usernameInput.showErrorState();
			return;
		} else if (!validatePassword(password)) {
			passwordInput.showErrorState();
			return;
		}

		// On failure the server message is shown; on success all six returned values go to the
		// controller before the stage closes.
		new LoginRequest(username, password) {
			@Override
			protected void onLoginFailed(int errorCode, String msg) {
				showErrorAndReturn(msg);
			}

			@Override
			protected void onLoginSuccess(String mobile, String username, String password, String userId, String displayName, String loginToken) {
				GalvolinController.getInstance().notifyNormalLoginSuccess(mobile, username, password, userId, displayName, loginToken);
				closeLogin(false);
			}
		}.connect();
	}

	// 清空输入
	@Override
	protected void clearInputs() {
		// Empties both validated fields; the history popup and the password visibility flag are
		// left as they are.
		usernameInput.setText("");
		passwordInput.setText("");
	}
	@Override
	protected void onBack() {
		// Back behaves like the close icon and passes true to closeLogin.
		closeLogin(true);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Debug.i("LoginStage", "onCreateView");

		// Inflated without a parent, so the layout's root layout parameters are not taken from
		// container.
		rootView = inflater.inflate(TR.layout.gg_login_stage, null);

		// The cast assumes the hosting activity is OriginalLoginActivity; the same holds for the
		// registration and forgot-password buttons.
		rootView.findViewById(TR.id.gg_iv_return).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((OriginalLoginActivity)getActivity()).returnFromLogin();
			}
		});

		// 关闭登录界面
		rootView.findViewById(TR.id.gg_iv_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeLogin(true);
			}
		});

		// 密码输入框
		passwordEdit = rootView.findViewById(TR.id.gg_et_password);

		// 登录按钮
		rootView.findViewById(TR.id.gg_btn_login).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doNormalLogin();
					}
				});
		// 游客登录
		rootView.findViewById(TR.id.gg_btn_guest_login).setOnClickListener(
				new View.OnClickListener() {

					// Guest login proceeds only when isUdidPersistence is true; otherwise a long
					// toast asks the user to check permissions, and no request is sent.
					@Override
					public void onClick(View v) {
						//判断当前是否可以走游客模式
						if(GalvolinController.getInstance().getSystemInfo().isUdidPersistence) {
							doGuestLogin();
						} else {
							Toast.makeText(getContext(), "无法获取安全的设备标识，若需要游客模式进入，请检查权限设置后重新进入游戏!", Toast.LENGTH_LONG).show();
							return;
						}
					}
				});
		// 快速注册
		rootView.findViewById(TR.id.gg_btn_fast_registration)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((OriginalLoginActivity)getActivity()).showFastRegistration();
					}
				});
		// 忘记密码
		rootView.findViewById(TR.id.gg_btn_forget_password)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((OriginalLoginActivity)getActivity()).showForgetPassword();
					}
				});
		//隐藏其它注册方式
		if (!DynamicConfig.getIsHiddenUserNameRegister()) {
			// When the dynamic config does not hide username registration, the button opens the
			// other register methods; otherwise it is removed from the layout with GONE.
			rootView.findViewById(TR.id.gg_btn_other_register_methods).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((OriginalLoginActivity) getActivity()).showOtherRegisterMethods();
				}
			});
		} else {
			//隐藏其它注册方式
			rootView.findViewById(TR.id.gg_btn_other_register_methods).setVisibility(View.GONE);
		}

		// Each validator wraps an edit text with its clear and alert icons; doNormalLogin and
		// clearInputs depend on both of them being built here.
		usernameInput = new FormFieldValidator(rootView.findViewById(TR.id.gg_et_username),
				rootView.findViewById(TR.id.gg_iv_username_clear),
				rootView.findViewById(TR.id.gg_iv_username_alert));

		passwordInput = new FormFieldValidator(rootView.findViewById(TR.id.gg_et_password),
				rootView.findViewById(TR.id.gg_iv_password_clear),
				rootView.findViewById(TR.id.gg_iv_password_alert));

		// 用户名历史
		historyArrow = rootView.findViewById(TR.id.gg_iv_username_history);
		// Read once when the view is created; the same list object goes to the adapter, so names
		// the adapter removes disappear from this list too.
		final ArrayList<String> history = GalvolinController.getInstance().getUserSession().getHistoryUserNames();
		historyBox = rootView.findViewById(TR.id.gg_box_username_history);

		// 只有当存在用户名历史时
		// 展示用户名历史标识
		if (history.size() > 0) {
			// With any history, the box is shown and the first name, if it is not null, is
			// prefilled into the username field; with none, the box is hidden.
			historyBox.setVisibility(View.VISIBLE);

			historyBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The arrow is set to close before the check, so when a popup already exists
					// the else branch resets it to expand after dismissing.
					historyArrow
							.setBackgroundResource(TR.drawable.gg_ui_btn_username_history_close);
					if (historyPopup == null)
						showUsernameHistory(history);
					else {
						dismissHistory();
						historyArrow
								.setBackgroundResource(TR.drawable.gg_ui_btn_username_history_expand);
					}
				}
			});

			// 预先填充一个历史用户名
			if (history.get(0) != null)
				usernameInput.setText(history.get(0));
		} else {// 不存在用户名历史 不展示
			historyBox.setVisibility(View.GONE);
		}
		eyeButton = rootView.findViewById(TR.id.gg_iv_eye);

		// 用户点击污眼切换密码可见与不可见
		eyeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// passwordVisible starts false, so the first click masks the password with
				// PasswordTransformationMethod; after the flag flips, the next click shows plain
				// text again. The icon change is posted through post2MainThread, while the
				// transformation is set directly.
				if (passwordVisible) {
					GalvolinController.getInstance().post2MainThread(new Runnable() {
						public void run() {
							eyeButton
									.setBackgroundResource(TR.drawable.gg_ui_eye);
						}
					});
					passwordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					GalvolinController.getInstance().post2MainThread(new Runnable() {
						public void run() {
							eyeButton
									.setBackgroundResource(TR.drawable.gg_ui_eye_not_click);
						}
					});
					passwordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
				// Flipped after the branch, so it records the choice to make on the next click.
				passwordVisible = !passwordVisible;
			}
		});

		return rootView;
	}

	@Override
	public void onDestroy() {
		Debug.i("LoginStage", "onDestroy");
		// Drops the adapter and closes the popup, dropping its reference, before the base destroy
		// runs.
		historyAdapter = null;
		dismissHistory();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Debug.i("LoginStage", "onDetach");
		super.onDetach();
	}

	/**
	 * Lists the history names. Tapping a row's label puts that name into the username field and
	 * closes the popup. Its clear icon removes the name from the session store and from the shared
	 * list.
	 */
	class UsernameHistoryAdapter extends BaseAdapter {
		ArrayList<String> items = new ArrayList<String>();

		public UsernameHistoryAdapter(ArrayList<String> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A row is inflated only when no recycled view is given; the holder stored in the tag
			// saves repeated lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						TR.layout.gg_username_history_listview_item,
						null);
				holder.label = convertView
						.findViewById(TR.id.gg_tv_username);
				holder.clearButton = convertView
						.findViewById(TR.id.gg_iv_name_clear);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.label.setText(items.get(position));
			// Listeners are set again on every call because a recycled row may now show another
			// position; each listener captures its own position.
			holder.label.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					usernameInput.setText(items.get(position));
					dismissHistory();
				}
			});

			holder.clearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 直接从sharedPreferences中删除完毕
					GalvolinController.getInstance().getUserSession()
							.removeHistoryUserName(items.get(position));
					// The name is read for the session removal before this index-based removal,
					// which also shrinks the history list captured in onCreateView.
					items.remove(position);
					// 通知界面刷新
					historyAdapter.notifyDataSetChanged();
					// 只剩一个的时候点击清除 消失界面
					if (items.size() == 0) {
						// Once the last name is removed, the popup is closed.
						dismissHistory();
					}
				}
			});

			return convertView;
		}
		/**
		 * Caches one row's label and clear icon.
		 */
		class ViewHolder {
			TextView label;
			ImageView clearButton;
		}

	}
}
