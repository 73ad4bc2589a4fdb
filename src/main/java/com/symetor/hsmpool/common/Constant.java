package com.symetor.hsmpool.common;

/**
 * @description 系统常量
 */
public class Constant {
	/**
	 * 调用函数成功
	 */
	public final static int SUCCESS_CODE = 0;
	/**
	 * 服务运行中
	 */
	public final static int RUNNING = 1;
	/**
	 * 服务停止
	 */
	public final static int STOP = 0;
	
	/**
	 * 正在修复服务
	 */
	public final static int REPAIRING = 1;
	
	/**
	 * 未修复服务
	 */
	public final static int NOREPAIR = 0;
	
	/**
	 * 取资源锁定时间
	 */
	public final static int LOCKTIME = 30;

	/**
	 * 取资源超时，超时数为1
	 */
	public final static int RETRYTIMEOUT = 1;
	
	/**
	 * 自修复服务循环时间
	 */
	public final static int RAPAIRTIMELOOP =30000;
	
	/**
	 * 加解密机执行命令类
	 */
	public final static String CRYPTOCLASSNAME = "NisCrypto";
	
	/**
	 * 加解密机的Java实现类库路径
	 */
	public final static String HSMJARPATH = "/Users/hsmuser/Temp/";
}
