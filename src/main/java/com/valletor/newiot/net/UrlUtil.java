/*
 * Holds the server root, host and image-path strings plus the relative endpoint paths of the app's
 * web API.
 */
package com.valletor.newiot.net;

public class UrlUtil {

    /**
     * Not final, so it can be reassigned at runtime; UpdateVersionTool derives its version-file
     * address from it by replacing "api.php/".
     */
    public static String URL_HOME = "http://www.iot-vendor.example/api.php/";
    public static String REMOTE_IP = "www.iot-vendor.example";

    //图片前缀
    public static String URL_IMG_PREFFIX = "http://www.iot-vendor.example/Public/Device/";

    /**
     * Endpoint paths have no leading slash, matching the trailing slash of URL_HOME; each has two
     * slash-separated parts, such as Device/active.
     */
    public static final String ACTION_ACTIVE = "Device/active";//激活设备
    public static final String ACTION_DOWNLOAD = "Device/download";
    public static final String ACTION_UPDATE = "Device/update";
    public static final String ACTION_NET_DEV_DELETE = "Device/delete";
    public static final String ACTION_DOWNLOAD_ICONS = "Index/getdeviceicons";
    public static final String ACTION_NEWS_LIST = "Index/newslist";//新闻列表
    public static final String ACTION_NEWS_READ = "Index/newsread";//新闻内容
    public static final String ACTION_PRODUCTS_LIST = "Index/productlist";//产品列表
    public static final String ACTION_PRODUCT_READ = "Index/productread";//产品内容
    public static final String ACTION_ANONYMOUS_FEEDBACK = "Index/feedback";//匿名反馈
    public static final String ACTION_CHECK_VERSION = "Index/getversion";
    public static final String ACTION_FEED_LIST = "Feedback/feedList";//用户反馈列表
    public static final String ACTION_FEEDBACK_ADD = "Feedback/add";

    //用户登录相关
    public static final String ACTION_USER_REGISTER = "User/register";//注册
    public static final String ACTION_USER_EDIT = "User/edit";//修改用户信息
    public static final String ACTION_LOGIN = "User/login";//登录
    public static final String ACTION_FIND_PASD = "Index/forgetpsdmobile";//找回密码

}
