package com.galvolin.utils;

import java.util.regex.Pattern;

/**
 * Input checks. Each String method returns null when the input is valid, otherwise the message to
 * show. A null input counts as empty.
 */
public class VerifyUtil {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern CODE = Pattern.compile("^\\d{4,6}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	private static final Pattern REGISTER_NAME = Pattern
			.compile("^[A-Za-z][A-Za-z0-9]{5,19}$");
	private static final Pattern ID_CARD_15 = Pattern.compile("^\\d{15}$");
	private static final Pattern ID_CARD_18 = Pattern.compile("^\\d{17}[\\dXx]$");

	private static final int[] ID_CARD_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6,
			3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CARD_CHECK_CHARS = "10X98765432";

	public static boolean notEmpty(String str) {
		return str != null && !str.isEmpty();
	}

	/**
	 * Mobile number: 11 digits starting with 1.
	 */
	public static String verifyMobile(String mobile) {
		if (!notEmpty(mobile)) {
			return "手机号不能为空";
		}
		if (!MOBILE.matcher(mobile).matches()) {
			return "手机号格式不正确";
		}
		return null;
	}

	/**
	 * The mobile test: tells a phone number from an account name.
	 */
	public static String verifyField(String str) {
		return verifyMobile(str);
	}

	/**
	 * Account name format, as for registration.
	 */
	public static String verifyFormat(String str) {
		return verifyRegisterName(str);
	}

	/**
	 * Verification code: 4 to 6 digits.
	 */
	public static String verifyCode(String code) {
		if (!notEmpty(code)) {
			return "验证码不能为空";
		}
		if (!CODE.matcher(code).matches()) {
			return "验证码格式不正确";
		}
		return null;
	}

	public static String verifyEmail(String email) {
		if (!notEmpty(email)) {
			return "邮箱不能为空";
		}
		if (!EMAIL.matcher(email).matches()) {
			return "邮箱格式不正确";
		}
		return null;
	}

	/**
	 * Password: 6 to 20 characters.
	 */
	public static String verifyPassword(String password) {
		if (!notEmpty(password)) {
			return "密码不能为空";
		}
		if (password.length() < 6 || password.length() > 20) {
			return "密码长度须为6-20位";
		}
		return null;
	}

	/**
	 * Account name: 6 to 20 letters or digits, starting with a letter.
	 */
	public static String verifyRegisterName(String name) {
		if (!notEmpty(name)) {
			return "用户名不能为空";
		}
		if (!REGISTER_NAME.matcher(name).matches()) {
			return "用户名须为6-20位字母或数字，且以字母开头";
		}
		return null;
	}

	public static String checkMobile(String mobile) {
		return verifyMobile(mobile);
	}

	public static String checkPhoneNumber(String phoneNumber) {
		return verifyMobile(phoneNumber);
	}

	public static String checkCode(String code) {
		return verifyCode(code);
	}

	public static String checkVerifyCode(String code) {
		return verifyCode(code);
	}

	public static String checkPassword(String password) {
		return verifyPassword(password);
	}

	/**
	 * Login account (name or mobile): only required to be non-empty.
	 */
	public static String checkAccount(String account) {
		if (!notEmpty(account)) {
			return "账号不能为空";
		}
		return null;
	}

	/**
	 * ID card number: 15 digits, or 18 characters whose last one is the ISO 7064 check character.
	 */
	public static String checkIdCard(String idCard) {
		if (!notEmpty(idCard)) {
			return "身份证号不能为空";
		}
		if (ID_CARD_15.matcher(idCard).matches()) {
			return null;
		}
		if (!ID_CARD_18.matcher(idCard).matches()) {
			return "身份证号格式不正确";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
		}
		if (Character.toUpperCase(idCard.charAt(17)) != ID_CARD_CHECK_CHARS
				.charAt(sum % 11)) {
			return "身份证号校验错误";
		}
		return null;
	}
}
