/*
 * Pairs one borrowed session with the HSM it came from and the CipherInterface instance that
 * opened it. Keeping the driver here lets the session be closed by that same driver, because
 * closeSession receives only the DeviceHandle. The wait test expects getBestHSM to hand back the
 * very object that was put back.
 */
package com.symetor.hsmpool.entity;

import com.symetor.crypto.CipherInterface;
import com.symetor.crypto.DeviceHandle;

/**
 * @description 从加解密机池借出的加解密机会话
 */
public class HSMHandle {

	/**
	 * 加密机ID
	 */
	private String hsmID;

	/**
	 * 加密机IP
	 */
	private String hsmIP;

	/**
	 * 加密机端口
	 */
	private int hsmPort;

	/**
	 * 驱动打开的会话
	 */
	private DeviceHandle handle;

	/**
	 * 打开此会话的加密机驱动
	 */
	private CipherInterface cipherInterface;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	public String getHsmIP() {
		return hsmIP;
	}

	public void setHsmIP(String hsmIP) {
		this.hsmIP = hsmIP;
	}

	public void setHsmPort(int hsmPort) {
		this.hsmPort = hsmPort;
	}

	public DeviceHandle getHandle() {
		return handle;
	}

	public void setHandle(DeviceHandle handle) {
		this.handle = handle;
	}

	public CipherInterface getCipherInterface() {
		return cipherInterface;
	}

	public void setCipherInterface(CipherInterface cipherInterface) {
		this.cipherInterface = cipherInterface;
	}
}
