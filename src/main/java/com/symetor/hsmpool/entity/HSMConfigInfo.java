/*
 * Mutable bean for one HSM: where to connect, the session-open timeout in seconds, how many
 * sessions it may hold, a capability figure and the class name of its driver. The manager keeps
 * one per hsmID, and the first one added wins; pool operations read it when opening sessions.
 * Setters do no checking, so zero, negative or null values are stored as given.
 */
package com.symetor.hsmpool.entity;

/**
 * @description 加解密机的配置信息
 */
public class HSMConfigInfo {

	/**
	 * 加密机ID
	 */
	private String hsmID;

	/**
	 * 加密机IP
	 */
	private String ip;

	/**
	 * 加密机端口
	 */
	private int port;

	/**
	 * 打开会话的超时时间（秒）
	 */
	private int timeout;

	/**
	 * 加密机最大连接数
	 */
	private int maxConnectionNum;

	/**
	 * 加密机运算能力
	 */
	private int operationCapability;

	/**
	 * 加密机驱动实现类的类名（实现CipherInterface）
	 */
	private String library;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxConnectionNum() {
		return maxConnectionNum;
	}

	public void setMaxConnectionNum(int maxConnectionNum) {
		this.maxConnectionNum = maxConnectionNum;
	}

	public int getOperationCapability() {
		return operationCapability;
	}

	public void setOperationCapability(int operationCapability) {
		this.operationCapability = operationCapability;
	}

	public String getLibrary() {
		return library;
	}

	public void setLibrary(String library) {
		this.library = library;
	}
}
