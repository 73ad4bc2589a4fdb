package com.symetor.hsmpool.service;

import com.symetor.crypto.CryptoException;
import com.symetor.hsmpool.entity.HSMHandle;
import com.symetor.hsmpool.entity.HSMRunInfo;

/**
 * @description 加解密机资源池的操作
 */
public interface HSMPoolOperationService {

	/**
	 * 初始化指定的加解密机资源池
	 * 
	 * @param hsmPoolID
	 */
	public void initHSMPool(String hsmPoolID) throws CryptoException;

	/**
	 * 结束指定的加解密机资源池
	 * 
	 * @param hsmPoolID
	 */
	public void finalHSMPool(String hsmPoolID) throws CryptoException;

	/**
	 * 从加解密机资源池获取加解密机资源
	 * 
	 * @param hsmPoolID
	 */
	public HSMHandle getBestHSM(String hsmPoolID) throws CryptoException;

	/**
	 * 放回加解密机资源池
	 * 
	 * @param hsmPoolID
	 * @param usedHH
	 * @param handleState
	 */
	public void putBestHSM(String hsmPoolID, HSMHandle usedHH, boolean handleState) throws CryptoException;

	/**
	 * 加解密机的增加
	 * 
	 * @param hsmPoolID
	 * @param hsmID
	 */
	public void addHSM2Pool(String hsmPoolID, String hsmID) throws CryptoException;

	/**
	 * 加解密机的删除
	 * 
	 * @param hsmPoolID
	 * @param hsmID
	 */
	public void deleteHSMFromPool(String hsmPoolID, String hsmID) throws CryptoException;
	
	/**
	 * 获取加解密机运行信息
	 * 
	 * @param hsmPoolID
	 * @param hsmID
	 */
	public HSMRunInfo getHSMRunInfo(String hsmPoolID, String hsmID) throws CryptoException;

}
