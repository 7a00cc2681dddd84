/*
 * Defines the integer result codes that the request classes compare against. Code 0 is the success
 * value every request here checks. GetBadgeRequest also checks PARSE_JSON_ERROR, which is 6. The
 * small non-negative values and -1 form one block. The remaining negative values sit in separate
 * ranges for account, binding, information, anti-addiction and payment cases.
 */
package com.galvolin.network;

import com.galvolin.utils.NotProguard;

public class NetworkCode implements NotProguard {

	/**
	 * Matches the literal 0 each request's response handler tests for success.
	 */
	public static final int NO_ERROR = 0;
	/**
	 * 1 is not defined among these constants, and CheckUpdateRequest treats a reply code of 1 as
	 * an available update.
	 */
	public static final int NETWORK_NOT_AVAILABLE = -1;
	public static final int NETWORK_TIMED_OUT = 2;
	public static final int NETWORK_INTERRUPTED = 3;
	public static final int UNKNOWN_SERVER_ERROR = 4;
	public static final int UNKNOWN_HOST_ERROR = 5;
	public static final int PARSE_JSON_ERROR = 6;
	public static final int SERVER_INTERNAL_ERROR = 7;
	public static final int CLIENT_ERROR = 8;


	/**
	 * From here on every value is negative, so none of them collides with the block above except
	 * by sign.
	 */
	public static final int SERVER_ERROR = -10;
	public static final int PARAMS_ERROR = -5;

	public static final int INVALID_APP = -6;



	public static final int TOKEN_INVALID = -16;
	public static final int CHANNEL_OFFLINE = -22;
	public static final int USERNAME_ERROR = -100;
	public static final int PASSWORD_ERROR = -101;
	public static final int ERROR_ACCOUNT_NOT_EXIST = -103;
	public static final int USERNAME_PASSWORD_ERROR = -104;

	public static final int USERNAME_EXISTS = -107;

	public static final int USERNAME_INVALID = -113;


	public static final int USER_HAS_BIND_MOBILE = -163;
	public static final int BIND_ACCOUNT = -251;
	public static final int TOAST_ANTI_ADDICTION = -252;
	public static final int FORBID_LOGIN = -254;
	public static final int ONLINE_TIMEOUT = -253;
	public static final int INFORMATION_ALREADY_EXISTS = -210;
	public static final int INVALID_INFORMATION_SUBMITTED = -211;
	public static final int INFORMATION_NOT_STORED = -212;
	public static final int CODE_ERROR = -122;
	public static final int EMAIL_HAS_BEEN_BOUND = -117;
	public static final int EMAIL_NOT_REGISTERED = -118;
	public static final int EMAIL_FORMAT_INCORRECT = -116;
	public static final int MOBILE_HAS_BIND = -120;
	public static final int MOBILE_INVALID = -121;
	public static final int ANTI_ADDICTION_ERROR = -213;
	public static final int CLOSE_CHECK_USER_STATUS = -214;
	public static final int OPEN_FUNCTION = -214;
	public static final int ERROR_GUEST_PAY_REFUSED = -226;
	public static final int PAY_ANSWER_ERROR = -404;
	public static final int PAY_ASK_INVALID = -403;
	public static final int PAY_PASSWORD_ERROR = -405;
	public static final int PAY_PASSWORD_INVALID = -401;
	/**
	 * The order lookup and verification codes use five-digit values, outside the three-digit range
	 * of the other payment codes such as -404.
	 */
	public static final int PAY_ORDERID_NOT_EXISTS = -19032;
	public static final int PAY_VERIFY_ORDER_FAILED = -19033;
	public static final int PAY_VERIFY_ORDER_TIMED_OUT = -19034;



}
