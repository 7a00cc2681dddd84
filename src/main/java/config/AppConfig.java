package config;

import android.Manifest;

/**
 * 应用全局配置类
 *
 * 用于存储SDK的全局配置信息
 */
public class AppConfig {

    /**
     * 应用ID
     */
    public static String appId;

    /**
     * 频道ID
     */
    public static String channelId;

    /**
     * SDK版本号
     */
    public static String sdkVersion;

    /**
     * 用户ID
     */
    public static String userId;

    /**
     * 功能开关
     */
    public static boolean enabled = true;

    /**
     * 初始化状态
     */
    public static boolean initialized = false;

    /**
     * 必要权限要求
     */
    public static String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,      // 读取设备标识权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // 写入存储权限
            Manifest.permission.READ_EXTERNAL_STORAGE  // 读取存储权限
    };
    
    /**
     * 调试开关
     */
    public static boolean debugFlag;

    /**
     * 设备标识符
     */
    public static String deviceToken;
}
