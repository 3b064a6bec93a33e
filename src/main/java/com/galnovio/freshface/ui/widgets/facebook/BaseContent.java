/*
 * Holds process-wide shared settings and state for the Facebook widget: the update broadcast
 * action, the login page address, mutable static fields for login state, credentials, update
 * interval and form id, and the header values the HTTP classes send.
 */
package com.galnovio.freshface.ui.widgets.facebook;

public class BaseContent {
	public static final String BROADCAST_FACEBOOK_UPDATE = "com.galnovio.facebook.service";
	public static final String FACEBOOK_LOGIN_URL = "https://login.facebook.com/login.php?m&next=http%3A%2F%2Fm.facebook.com%2Fhome.php%3Fle52e9e29";
	/**
	 * Becomes the first entry of each list built by GetFriendsStatus.getFriendsStatus, so this
	 * text shows as the first row of the friends list.
	 */
	public static String userinfo = "login error. ( updatetime error )";
	public static boolean isLogin = false;
	public static boolean isUpdate = false;
	public static String username = "username";
	public static String password = "password";
	/**
	 * The interval is kept as a string of milliseconds; 7200000 ms is two hours.
	 */
	public static String updatetime = "7200000";
	// form id
	public static String formId = "";
	/**
	 * HTTP头中的用户代理。
	 */
	public static String User_Agent = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; sdk/Bulid/CUPCAKE) AppleWebKit/5.28.5+ (KHTML,Like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
	/**
	 * HTTP头中的接受类型
	 */
	public static String Accept = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
	/**
	 * HTTP头中的接受编码
	 */
	public static String Accept_Charset = "gb2312,utf-8;q=0.7,*;q=0.7";
	/**
	 * HTTP头中Content_Type
	 */
	public static String Content_Type = "application/x-www-form-urlencoded";
	/**
	 * 账号存储名字
	 */
	public static String ACCOUNT = "FaceBookAccount";

}
