/*
 * Checked login exception; the second constructor appends a common error message looked up from
 * the type and code.
 */
package errors;

import com.galvolin.network.NetworkUtil;

public class LoginException extends Exception {

	public LoginException(String message) {
		super(message);
	}

	public LoginException(String prefix, String extType, int extCode) {
		super(prefix + " : " + NetworkUtil.getCommonErrorMessage(extType, extCode));
	}
}
