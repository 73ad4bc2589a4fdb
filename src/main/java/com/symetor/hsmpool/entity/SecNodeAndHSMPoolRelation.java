/*
 * Pairs one security node ID with one HSM pool ID; the manager service files these under the node
 * ID and returns a node's relation only when it has exactly one.
 */
package com.symetor.hsmpool.entity;

/**
 * @description 安全节点与加解密机池的关系
 */
public class SecNodeAndHSMPoolRelation {

	private String secNodeID;
	private String hsmPoolID;

	public String getSecNodeID() {
		return secNodeID;
	}

	public void setSecNodeID(String secNodeID) {
		this.secNodeID = secNodeID;
	}

	public String getHsmPoolID() {
		return hsmPoolID;
	}

	public void setHsmPoolID(String hsmPoolID) {
		this.hsmPoolID = hsmPoolID;
	}
}
