/*
 * Pairs one HSM pool ID with one HSM ID; the manager service files these under the pool ID and
 * treats two as equal when both fields match.
 */
package com.symetor.hsmpool.entity;

/**
 * @description 加解密机池与加解密机的关系
 */
public class HSMPoolAndHSMRelation {
	private String hsmPoolID;
	private String hsmID;

	public String getHsmPoolID() {
		return hsmPoolID;
	}

	public void setHsmPoolID(String hsmPoolID) {
		this.hsmPoolID = hsmPoolID;
	}

	public String getHsmID() {
		return hsmID;
	}

	public void setHsmID(String hsmID) {
		this.hsmID = hsmID;
	}

}
