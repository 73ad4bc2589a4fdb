package com.symetor.crypto;

/**
 * @description 加解密机驱动接口，由加密机配置中的类名加载
 */
public interface CipherInterface {

	/**
	 * 打开加解密机会话
	 * 
	 * @param ip 加密机IP
	 * @param port 加密机端口
	 * @param timeout 超时时间（秒）
	 * @return DeviceHandle 加密机会话
	 */
	public DeviceHandle openSession(String ip, int port, int timeout) throws CryptoException;

	/**
	 * 关闭加解密机会话
	 * 
	 * @param handle 加密机会话
	 */
	public void closeSession(DeviceHandle handle) throws CryptoException;
}
