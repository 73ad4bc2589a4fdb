/*
 * Holds a run-time snapshot of one HSM: its ID, a pressure value, the current connection count and
 * a status code. Every field uses a wrapper type and has no default, so each getter returns null
 * until its setter is called.
 */
package com.symetor.hsmpool.entity;

/**
 * @description 加解密机实例化时信息
 */
public class HSMRunInfo {

	/**
	 * 加密机ID
	 */
	private String hsmID;

	/**
	 * 加密机压力值
	 */
	private Integer pressure;

	/**
	 * 加解密机连接数
	 */
	private Integer currentConnectionNum;

	/**
	 * 加密机状态
	 */
	private Integer status;

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

	public Integer getPressure() {
		return pressure;
	}

	public void setPressure(Integer pressure) {
		this.pressure = pressure;
	}

	public Integer getCurrentConnectionNum() {
		return currentConnectionNum;
	}

	public void setCurrentConnectionNum(Integer currentConnectionNum) {
		this.currentConnectionNum = currentConnectionNum;
	}

	
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
