package me.key.iwifimanager.util;

public class Global
{
	public static final String[] MODE = { "T", "M", "L" };

	/**
	 * Handlers switch on these codes, so every code must stay distinct.
	 */
	// 初始化连接
	public static final int MY_CONNECT_SUCCESS = 110;
	public static final int MY_CONNECT_FAILLY = 113;
	// 断开socket连接
	public static final int MY_DISSCONNECT = 114;
	public static final int MY_RECONNECT = 115;
	// 接收到消息
	public static final int MY_RECEIVE_MESSAGE = 111;
	// 更新UI
	public static final int MY_UPDATE_BUTTON = 112;
	// 发送消息
	public static final int SEND_MESSAGE = 120;
	// 断开连接
	public static final int DISSCONNET = 121;

}
