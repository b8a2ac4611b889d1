/*
 * Holds app-wide compile-time flags and server settings (the update URL is the base URL plus a
 * path), alongside mutable static globals such as version, local serial counter, order id and red
 * packet amount that any class can read or write.
 */
package com.torritro.foundation;

public class setting
{
	/*
	 * 调试
	 */
	public static final boolean bDebug = false;
	//无法获取芯片的AID TAC时是否使用默认值
	public static final boolean b_nfc_noTAC = false;
	//写NFC失败后是否允许写其它接入号
	public static final boolean b_nfc_writefailed = false;
	/*
	 * 服务端Url
	 */
	public static final String mBaseUrl = "https://pay.transitpay.example";
	//版本更新的地址
	public static final String mUpdateUrl = mBaseUrl + "/zhjtmanage/do/getApkVersion";
	/*
	 * 通道
	 */
	public static final String mChannel = "00";
	/*
	 * 模式
	 */
	public static final String mMode = "00";
	
	/*
	 * App的版本号
	 */
	public static String g_Version = null;
	/*
	 * 本地保存交易流水（使用本地自增的流水号）
	 */
	public static int g_localTN = 0;
	
	/*
	 * 订单号
	 */
	public static String g_orderId = null;
	/**
	 * Static like the other g_ fields, so any write replaces the value for every reader.
	 */
	public static String g_ECardNo = null;
	
	/*
	 * 是否分享
	 */
	public static boolean g_isShared = false;


	/*
	 * 返回红包金额
	 */
	public static int g_redbag = 0;
	
	/*
	 * 客户端是否支持分享
	 */
	public static boolean bShowShare = false;
}
