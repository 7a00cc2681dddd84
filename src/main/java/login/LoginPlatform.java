/*
 * Login platforms, each with a short code string used in log messages.
 */
package login;

public enum LoginPlatform {
    DOUYIN("douyin"),
    WECHAT("weixin");

    private final String code;

    LoginPlatform(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
