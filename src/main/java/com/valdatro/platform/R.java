package com.valdatro.platform;

/**
 * 应用的 Android 资源 ID。
 */
public final class R {
    private R() {
    }

    /**
     * 颜色资源引用。
     */
    public static final class color {
        /** 背景色。 */
        public static int background = 2131034141;
        /** 焦点描边颜色。 */
        public static int focus_stroke = 2131034162;
        /** 主色。 */
        public static int primary = 2131034181;
        /** 次要色。 */
        public static int secondary = 2131034192;
        /** 表面填充色。 */
        public static int surface = 2131034197;
        /** 获得焦点时的表面填充色。 */
        public static int surface_focused = 2131034198;
        /** 主要文本颜色。 */
        public static int text_primary = 2131034205;
        /** 次要文本颜色。 */
        public static int text_secondary = 2131034206;

        private color() {
        }
    }

    /**
     * 可绘制资源引用。
     */
    public static final class drawable {
        /** 账号状态胶囊背景。 */
        public static int account_chip_background = 2131165263;
        /** 认证卡片背景。 */
        public static int auth_card_background = 2131165264;
        /** 认证输入框背景。 */
        public static int auth_input = 2131165265;
        /** 认证主要按钮背景。 */
        public static int auth_primary_button = 2131165266;
        /** 认证次要按钮背景。 */
        public static int auth_secondary_button = 2131165267;
        /** 认证选项卡的普通状态背景。 */
        public static int auth_tab_normal = 2131165268;
        /** 认证选项卡的选中状态背景。 */
        public static int auth_tab_selected = 2131165269;
        /** 返回提示背景。 */
        public static int back_hint_background = 2131165270;
        /** 徽章背景。 */
        public static int badge_background = 2131165271;
        /** 品牌标记背景。 */
        public static int brand_mark_background = 2131165272;
        /** 卡片背景。 */
        public static int card_background = 2131165281;
        /** 分类数量标记背景。 */
        public static int category_count_background = 2131165282;
        /** 主页背景。 */
        public static int home_background = 2131165283;
        /** 启动器图标。 */
        public static int ic_launcher = 2131165290;
        /** Hello 应用图标背景。 */
        public static int icon_hello_background = 2131165291;
        /** 天气应用图标背景。 */
        public static int icon_weather_background = 2131165292;
        /** 状态胶囊背景。 */
        public static int status_chip_background = 2131165306;
        /** Android TV 横幅。 */
        public static int tv_banner = 2131165310;

        private drawable() {
        }
    }

    /**
     * 布局和代码引用的视图标识。
     */
    public static final class id {
        /** 账号状态文本。 */
        public static int accountStatus = 2131230759;
        /** 应用网格列表。 */
        public static int appGrid = 2131230782;
        /** 认证界面的账号输入框。 */
        public static int authAccount = 2131230784;
        /** 认证界面的取消按钮。 */
        public static int authCancelButton = 2131230785;
        /** 认证界面的提示文本。 */
        public static int authHint = 2131230786;
        /** 认证界面的消息文本。 */
        public static int authMessage = 2131230787;
        /** 认证界面的提交按钮。 */
        public static int authSubmitButton = 2131230788;
        /** 认证界面的标题。 */
        public static int authTitle = 2131230789;
        /** 返回提示面板。 */
        public static int backHintPanel = 2131230790;
        /** 返回提示进度。 */
        public static int backHintProgress = 2131230791;
        /** 返回提示文本。 */
        public static int backHintText = 2131230792;
        /** 卡片徽章。 */
        public static int badge = 2131230793;
        /** 卡片根视图。 */
        public static int cardRoot = 2131230798;
        /** 分类选项卡列表。 */
        public static int categoryTabs = 2131230799;
        /** 日期文本。 */
        public static int dateText = 2131230809;
        /** 邮箱登录选项卡。 */
        public static int emailLoginTab = 2131230816;
        /** 列表为空时的提示文本。 */
        public static int emptyText = 2131230817;
        /** 错误消息文本。 */
        public static int errorMessage = 2131230819;
        /** 错误面板。 */
        public static int errorPanel = 2131230820;
        /** 错误标题。 */
        public static int errorTitle = 2131230821;
        /** 卡片图标文本。 */
        public static int iconText = 2131230831;
        /** 小应用 WebView。 */
        public static int miniAppWebView = 2131230845;
        /** 手机登录选项卡。 */
        public static int phoneLoginTab = 2131230856;
        /** 分区数量文本。 */
        public static int sectionCount = 2131230878;
        /** 分区标题。 */
        public static int sectionTitle = 2131230879;
        /** 发送验证码按钮。 */
        public static int sendCodeButton = 2131230881;
        /** 状态文本。 */
        public static int statusText = 2131230892;
        /** 卡片简介文本。 */
        public static int summary = 2131230895;
        /** 选项卡数量文本。 */
        public static int tabCount = 2131230896;
        /** 选项卡根视图。 */
        public static int tabRoot = 2131230898;
        /** 选项卡标题。 */
        public static int tabTitle = 2131230899;
        /** 时间文本。 */
        public static int timeText = 2131230918;
        /** 卡片标题。 */
        public static int title = 2131230919;
        /** 验证码输入框。 */
        public static int verificationCode = 2131230928;

        private id() {
        }
    }

    /**
     * 布局资源引用。
     */
    public static final class layout {
        /** 认证界面。 */
        public static int activity_auth = 2131427356;
        /** 主界面。 */
        public static int activity_main = 2131427357;
        /** 小应用运行界面。 */
        public static int activity_mini_app = 2131427358;
        /** 小应用卡片项。 */
        public static int item_mini_app_card = 2131427362;
        /** 小应用分类选项卡项。 */
        public static int item_mini_app_tab = 2131427363;

        private layout() {
        }
    }

    /**
     * 面向用户的文本资源引用。
     */
    public static final class string {
        /** 应用名称。 */
        public static int app_name = 2131492892;
        /** 双击返回提示。 */
        public static int back_hint_double_press = 2131492893;
        /** 长按返回提示。 */
        public static int back_hint_long_press = 2131492894;
        /** 内置徽章文本。 */
        public static int builtin_badge = 2131492895;
        /** 主页遥控器提示。 */
        public static int home_remote_hint = 2131492903;
        /** 主页副标题。 */
        public static int home_subtitle = 2131492904;
        /** 主页标题。 */
        public static int home_title = 2131492905;
        /** 运行错误文本。 */
        public static int runtime_error = 2131492906;
        /** 精选分区标题。 */
        public static int section_featured = 2131492908;
        /** 传输应用描述。 */
        public static int transfer_description = 2131492910;
        /** 传输应用标题。 */
        public static int transfer_title = 2131492911;
        /** 天气应用描述。 */
        public static int weather_description = 2131492912;
        /** 天气应用标题。 */
        public static int weather_title = 2131492913;

        private string() {
        }
    }

    /**
     * 主题样式资源标识。
     */
    public static final class style {
        /** 应用主题。 */
        public static int Theme_TVMini = 2131558666;

        private style() {
        }
    }

    /** XML 资源引用。 */
    public static final class xml {
        /** 文件路径配置。 */
        public static int file_paths = 2131689472;
        /** 网络安全配置。 */
        public static int network_security_config = 2131689473;

        private xml() {
        }
    }
}
