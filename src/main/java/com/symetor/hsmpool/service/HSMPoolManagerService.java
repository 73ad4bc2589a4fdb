package com.symetor.hsmpool.service;

import com.symetor.hsmpool.entity.HSMConfigInfo;
import com.symetor.hsmpool.entity.HSMPoolAndHSMRelation;
import com.symetor.hsmpool.entity.SecNodeAndHSMPoolRelation;

import java.util.List;

/**
 * @description 加解密机资源池相关参数管理
 */
public interface HSMPoolManagerService {
	
	
	
	/**
	 * 增加安全节点与加解密机资源之间的关系
	 * 
	 * @param ula 安全节点与加解密机资源之间的关系
	 */
	public void addSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation ula);

	/**
	 * 删除安全节点与加解密机资源之间的关系
	 * 
	 * @param ula
	 */
	public void deleteSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation ula);

	/**
	 * 查找安全节点与加解密机资源之间的关系
	 * 
	 * @param secNodeID
	 */
	public SecNodeAndHSMPoolRelation getSecNodeAndHSMPoolRelation(String secNodeID);

	/**
	 * 增加加解密机资源池与加解密机之间的关系
	 * 
	 * @param ula
	 */
	public void addHSMPoolAndHSMRelation(HSMPoolAndHSMRelation ula);

	/**
	 * 删除加解密机资源池与加解密机之间的关系
	 * 
	 * @param ula
	 */
	public void deleteHSMPoolAndHSMRelation(HSMPoolAndHSMRelation ula);

	/**
	 * 获取加解密机资源池与加解密机之间的关系
	 * 
	 * @param hsmPoolID
	 */
	public List<HSMPoolAndHSMRelation> getHSMPoolAndHSMRelation(String hsmPoolID);

	/**
	 * 增加加解密机的信息
	 * 
	 * @param hci 加解密机的信息
	 */
	public void addHSMConfigInfo(HSMConfigInfo hci);

	/**
	 * 删除加解密机的信息
	 * 
	 * @param hci
	 */
	public void deleteHSMConfigInfo(HSMConfigInfo hci);

	/**
	 * 获取加解密机的信息
	 * 
	 * @param hsmID
	 */
	public HSMConfigInfo getHSMConfigInfo(String hsmID);
	
	/**
	 * 从加解密机池中获取加解密机的信息
	 * 
	 * @param hsmPoolID
	 */
	public List<HSMConfigInfo> getHSMConfigInfoFromHSMPool(String hsmPoolID);	
}
