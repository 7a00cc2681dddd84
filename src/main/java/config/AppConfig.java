package config;

import android.Manifest;

/**
 * 应用全局配置类
 *
 * 用于存储SDK的全局配置信息
 */
public class AppConfig {

    /**
     * 服务地址前缀（RunConfig 的 hostPrefix）
     */
    public static String hostPrefix;

    /**
     * 事件上报地址（RunConfig 的 eventAddress）
     */
    public static String eventAddress;

    /**
     * SDK版本号
     */
    public static String sdkVersion;

    /**
     * 权限提示文字（RunConfig 的 permissionTips）
     */
    public static String permissionTips;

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
     * 主机地址（RunConfig 的 hostAddress）
     */
    public static String hostAddress;
}
