package com.valdatro.platform;

/**
 * 构建配置常量。
 */
public final class BuildConfig {
    /** 调试构建时为 true，发布构建时为 false。 */
    public static final boolean DEBUG = false;
    /** 应用包名。 */
    public static final String APPLICATION_ID = "com.valdatro.platform";
    /** 构建类型名称。 */
    public static final String BUILD_TYPE = "release";
    /** 服务端 API 的基础地址。 */
    public static final String API_BASE_URL = "https://miniapp-api.example";
    /** 应用版本代码。 */
    public static final int VERSION_CODE = 24;
    /** 应用版本名称。 */
    public static final String VERSION_NAME = "0.1.23";
}
