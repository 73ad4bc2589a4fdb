/*
 * Keeps a process-wide registry of HSM pools, each a list of HSMCipher entries holding open device
 * sessions, and hands those sessions out and takes them back under one shared ReentrantLock.
 * initHSMPool and addHSM2Pool load each HSM's cipher implementation by class name and open
 * getMaxConnectionNum sessions before marking it RUNNING. deleteHSMFromPool and finalHSMPool mark
 * entries STOP and close their sessions. getBestHSM picks the RUNNING entry with the largest
 * getCurrentOperation, waiting on the shared condition when none qualifies. putBestHSM returns a
 * handle and signals a waiter, or marks its HSM STOP so the next getBestHSM starts a throttled
 * repair that releases the lock while reopening sessions.
 */
package com.symetor.hsmpool.service.impl;

import com.symetor.crypto.CipherInterface;
import com.symetor.crypto.CryptoException;
import com.symetor.crypto.DeviceHandle;
import com.symetor.hsmpool.common.Constant;
import com.symetor.hsmpool.entity.HSMCipher;
import com.symetor.hsmpool.entity.HSMConfigInfo;
import com.symetor.hsmpool.entity.HSMHandle;
import com.symetor.hsmpool.entity.HSMRunInfo;
import com.symetor.hsmpool.service.HSMPoolManagerService;
import com.symetor.hsmpool.service.HSMPoolOperationService;
import com.symetor.hsmpool.util.LoaderHSMDevice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 加密机池操作服务实现类
 * 
 * 该类实现了加密机池的操作支持功能
 * 
 */
public class HSMPoolOperationServiceImpl implements HSMPoolOperationService {

	private static final Log logger = LogFactory.getLog(HSMPoolOperationServiceImpl.class);
	/**
	 * Starts at 0, so the first interval check compares the current time against zero; one value
	 * serves all pools, so finishing a repair on one pool postpones repair of every pool.
	 */
	private static long millistime = 0; // 上次修复加密机池的时间，两次修复之间至少间隔30秒，防止大并发同时修复
	private static int isrepair = Constant.NOREPAIR; // 是否正在修复加密机池标志（0:否，1:是）
	/**
	 * One lock guards every pool; each public method except initHSMPool and getPosition takes it
	 * with a LOCKTIME-second tryLock and throws CryptoException on timeout instead of blocking.
	 */
	private static Lock lock = new ReentrantLock(); // 并发机制锁
	/**
	 * Shared by all pools: a signal from putBestHSM on one pool can wake a getBestHSM waiting on
	 * another, which then rechecks its own pool and throws if it still finds nothing.
	 */
	private static Condition condition = lock.newCondition(); // 条件等待
	/**
	 * Each pool's list order defines the positions getPosition returns. The lists are copy-on-write
	 * because tryRepairHSM walks them, and initHSMPool walks and adds to them, without the lock.
	 */
	private static Map<String, List<HSMCipher>> hsmCipherMap = new HashMap<String, List<HSMCipher>>();

	/**
	 * 初始化加密机池
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @exception CryptoException
	 */
	public void initHSMPool(String hsmPoolID) throws CryptoException {
		// The fresh list is kept only for a new pool; an existing list, possibly filled by
		// addHSM2Pool, is reused so its HSMs keep their sessions.
		List<HSMCipher> hsmcs = new CopyOnWriteArrayList<HSMCipher>();
		if (!hsmCipherMap.containsKey(hsmPoolID)) {
			hsmCipherMap.put(hsmPoolID, hsmcs);
		} else { // 加密机池已存在（如已动态添加加密机），在其中继续初始化
			hsmcs = hsmCipherMap.get(hsmPoolID);
		}
		HSMPoolManagerService hpms = new HSMPoolManagerServiceImpl();
		// 查询加密机池中的加密机配置信息
		List<HSMConfigInfo> hcis = hpms.getHSMConfigInfoFromHSMPool(hsmPoolID);
		// 循环初始化加密机池中的所有加密机
		nextHSM: for (HSMConfigInfo hsmConfigInfo : hcis) { // 一个加密机
			// Matching on HSM ID means a repeated initHSMPool, or one after addHSM2Pool, opens
			// sessions only for HSMs not yet in the list.
			for (HSMCipher existing : hsmcs) { // 已在池中的加密机不再初始化
				if (existing.getHsmConfigInfo().getHsmID().equals(hsmConfigInfo.getHsmID())) {
					continue nextHSM;
				}
			}
			HSMCipher hc = new HSMCipher();
			hc.setHsmConfigInfo(hsmConfigInfo);
			// 加密机动态调用接口
			CipherInterface ci = null;
			// Any of the three reflection failures aborts the whole initialization; HSMs added in
			// earlier iterations stay in the pool and RUNNING.
			try {
				ci = this.getCipherInterface(hsmConfigInfo);
			} catch (InstantiationException ise) { // 获取加密机接口实例错误
				logger.error("动态添加加密机时，获取接口实例错误.[" + ise.getMessage() + "]");
				throw new CryptoException(ise.getMessage(), ise);
			} catch (IllegalAccessException iae) { // 获取加密机接口实例错误
				logger.error("动态添加加密机时，获取接口实例错误.[" + iae.getMessage() + "]");
				throw new CryptoException(iae.getMessage(), iae);
			} catch (ClassNotFoundException cne) { // 获取加密机接口实例错误
				logger.error("动态添加加密机时，获取接口实例错误.[" + cne.getMessage() + "]");
				throw new CryptoException(cne.getMessage(), cne);
			}
			// 循环初始化加密机的连接数
			for (int i = 0; i < hsmConfigInfo.getMaxConnectionNum(); i++) { // 每一个连接
				// 初始化一个加密机连接
				HSMHandle handle = null;
				try {
					handle = this.initDeviceHandle(hsmConfigInfo, ci);
				} catch (CryptoException ce) { // 打开失败，关闭此加密机已打开的连接
					// Closes what was opened for this HSM so far, e.g. the two handles set on hc
					// when the third of five connections fails; the entry is never added to the
					// list.
					this.finalHSMCipherHandles(hc);
					throw ce;
				}
				hc.setHandle(handle);
			}
			// RUNNING is set and the entry appended only after every connection opened, so
			// getPosition never sees a half-built HSM; a getMaxConnectionNum of 0 gives a RUNNING
			// entry with no sessions.
			hc.setTerminated(Constant.RUNNING); // 设置加密机状态为可用
			hsmcs.add(hc);
			if (logger.isDebugEnabled())
				logger.debug("初始化加密机[" + hsmConfigInfo.getHsmID() + "]成功");
		}
		if (logger.isDebugEnabled())
			logger.debug("初始化加密机池[" + hsmPoolID + "]成功");
	}

	/**
	 * 结束加密机池
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @exception CryptoException
	 */
	public void finalHSMPool(String hsmPoolID) throws CryptoException {
		if (!hsmCipherMap.containsKey(hsmPoolID)) {
			logger.error("结束错误，加密机池[" + hsmPoolID + "]不存在");
			throw new CryptoException("结束错误，加密机池[" + hsmPoolID + "]不存在");
		}
		boolean isLock = false;
		try {
			isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
		} catch (InterruptedException e) {
			logger.error("释放加密机池时，获取锁被中断");
			throw new CryptoException("释放加密机池时，获取锁被中断[" + e.getMessage() + "]", e);
		}
		if (isLock) { // 获得锁，可以操作加密机资源
			try {
				// The pool stays in the map with its entries marked STOP, so later getBestHSM
				// calls see every entry STOP and try a repair rather than fail on a missing pool.
				List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID);
				// If closing any session fails, the exception leaves this loop, later HSMs keep
				// their state and signalAll is skipped; the finally still releases the lock.
				for (HSMCipher hc : hsmcs) {// 加密机，释放池中的加密机
					hc.setTerminated(Constant.STOP); // 设置加密机状态为不可用
					// 循环关闭HSMHandle
					this.finalHSMCipherHandles(hc);
					if (logger.isDebugEnabled())
						logger.debug("结束加密机[" + hc.getHsmConfigInfo().getHsmID() + "]成功");
				}
				// Wakes every waiter; those on this pool recompute, find no RUNNING entry and
				// throw instead of waiting out their timeout.
				condition.signalAll(); // 唤醒全部仍然等待的线程
			} finally {
				lock.unlock();
			}
			if (logger.isDebugEnabled())
				logger.debug("结束加密机池[" + hsmPoolID + "]成功");
		} else {// 获取锁超时
			logger.error("释放加密机资源时，获取锁超时.");
			throw new CryptoException("释放加密机资源时，获取锁超时.");
		}
	}

	/**
	 * 获得加密机池中最优加密机位置
	 * 
	 * @param hsmcs
	 *            加密机池中的加密机列表
	 * @return 可用且运算能力最大的加密机位置（从1开始），没有可用加密机时返回0
	 */
	public int getPosition(List<HSMCipher> hsmcs) {
		// Starting the best score at 0 means a RUNNING HSM whose getCurrentOperation is 0 or less
		// is never chosen.
		int currentOperation = 0; // 当前最优加密机运算能力
		int i = 1; // 当前加密机序号（从1开始）
		int pos = 0;
		for (HSMCipher hc : hsmcs) {
			if (logger.isDebugEnabled())
				logger.debug("加密机[" + hc.getHsmConfigInfo().getHsmID() + "],状态[" + hc.getTerminated() + "],连接数["
						+ hc.getValidNum() + "]运算能力[" + hc.getCurrentOperation() + "]");
			// The strict comparison keeps the first of equal scores: for scores 5, 8, 8 on three
			// RUNNING HSMs the result is 2; if the second were STOP the result would be 3.
			if (hc.getTerminated() == Constant.RUNNING && (hc.getCurrentOperation() > currentOperation)) {// 加密机可用
				currentOperation = hc.getCurrentOperation();
				pos = i;
			}
			i++;
		}
		return pos;
	}

	/**
	 * 获得加密机池中最优加密机
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @return 可用加密机连接
	 * @exception CryptoException
	 */
	public HSMHandle getBestHSM(String hsmPoolID) throws CryptoException {
		if (!hsmCipherMap.containsKey(hsmPoolID)) {
			logger.error("获取最优加密机时，指定的加密机池[" + hsmPoolID + "]不存在");
			throw new CryptoException("获取最优加密机时，指定的加密机池[" + hsmPoolID + "]不存在");
		}
		boolean isLock = false;
		try {
			isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
		} catch (InterruptedException e) {
			logger.error("获取加密机资源时，获取锁被中断");
			throw new CryptoException("获取加密机资源时，获取锁被中断" + e.getMessage(), e);
		}
		HSMHandle handle = null;
		boolean isSignalled = false; // 条件等待是否在超时前被唤醒
		if (isLock) {// 获得锁，可以操作加密机资源
			// 判断加密机池中的加密机是否正常，如果有不正常的，那么进行修复
			if (!this.isAllHSMOK(hsmPoolID)) {
				// Any STOP entry triggers a repair attempt first. The call sits outside the
				// try/finally because every path on which it throws leaves the lock released,
				// while a normal return leaves it held.
				this.tryRepairHSMwithTime(hsmPoolID);
			}
			try {
				int pos = 0; // 加密机位置
				List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID); // 指定加密机池
				pos = this.getPosition(hsmcs);
				if (pos != 0) { // 加密机启用
					HSMCipher hc = hsmcs.get(pos - 1);
					// The handle is expected back through putBestHSM, which matches it to this
					// entry by its HSM ID.
					handle = hc.getHandle();
					if (logger.isDebugEnabled())
						logger.debug("获取加密机池[" + hsmPoolID + "]中最优加密机[" + handle.getHsmID() + "]成功");
				} else {// 加密机都未启用
					try {
						// await releases the lock while waiting and holds it again on return;
						// false means LOCKTIME seconds passed without signal or signalAll.
						isSignalled = condition.await(Constant.LOCKTIME, TimeUnit.SECONDS);
						if (!isSignalled) {
							logger.error("获取加密机池[" + hsmPoolID + "]中最优加密机条件等待超时");
							throw new CryptoException("获取加密机池[" + hsmPoolID + "]中最优加密机条件等待超时");
						}
						// A signal only says a handle came back somewhere, possibly in another
						// pool, so the position is recomputed and a 0 result is an error rather
						// than another wait.
						pos = this.getPosition(hsmcs);
						if (pos == 0) {
							logger.error("条件等待后，获取加密机池[" + hsmPoolID + "]中最优加密机为空");
							throw new CryptoException("条件等待后，获取加密机池[" + hsmPoolID + "]中最优加密机为空");
						}
						HSMCipher hc = hsmcs.get(pos - 1);
						handle = hc.getHandle();
						if (logger.isDebugEnabled())
							logger.debug("条件等待后，获取加密机池[" + hsmPoolID + "]中最优加密机[" + handle.getHsmID() + "]成功");
					} catch (InterruptedException e) {
						logger.error("获取最优加密机时，条件等待被中断[" + e.getMessage() + "]");
						throw new CryptoException("获取最优加密机时，条件等待被中断[" + e.getMessage() + "]", e);
					}
				}
			} finally {
				lock.unlock();
			}
		} else {// 获取锁超时
			logger.error("获取加密机资源时，获取锁超时.");
			throw new CryptoException("获取加密机资源时，获取锁超时.");
		}
		return handle;
	}

	/**
	 * 将加密机返回给池子
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @param hsmhandle
	 *            当前加密机连接
	 * @param handleState
	 *            当前加密机连接的状态
	 * @exception CryptoException
	 */
	public void putBestHSM(String hsmPoolID, HSMHandle hsmhandle, boolean handleState) throws CryptoException {
		if (!hsmCipherMap.containsKey(hsmPoolID)) {
			logger.error("放回加密机时，指定的加密机池[" + hsmPoolID + "]不存在");
			throw new CryptoException("放回加密机时，指定的加密机池[" + hsmPoolID + "]不存在");
		}
		boolean isLock = false;
		try {
			isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
		} catch (InterruptedException e) {
			logger.error("放回加密机资源时，获取锁被中断");
			throw new CryptoException("放回加密机资源时，获取锁被中断" + e.getMessage(), e);
		}
		if (isLock) {// 获得锁，可以操作加密机资源
			try {
				List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID); // 指定加密机池
				for (HSMCipher hc : hsmcs) {
					// The loop does not stop at the first match; initHSMPool and addHSM2Pool both
					// skip an ID already in the list.
					if (hc.getHsmConfigInfo().getHsmID().equals(hsmhandle.getHsmID())) {
						if (!handleState) { // 如果加密机连接不可用，设置加密机不可用
							// A failed handle marks the whole HSM STOP, so getPosition skips it
							// and the next getBestHSM on this pool starts a repair; no waiter is
							// signalled.
							hc.setTerminated(Constant.STOP);
							// The failed handle is still given back so the close loops in
							// tryRepairHSM and finalHSMCipherHandles, which call getHandle as many
							// times as getValidNum reports, can reach it.
							hc.setHandle(hsmhandle);
							logger.info("放回加密机池[" + hsmPoolID + "]中加密机[" + hsmhandle.getHsmID() + "]状态为不可用");
						} else {
							hc.setHandle(hsmhandle);
							// 通知等待线程加密机已返回
							condition.signal();
							if (logger.isDebugEnabled())
								logger.debug("放回加密机池[" + hsmPoolID + "]中加密机[" + hsmhandle.getHsmID() + "]成功");
						}
					}
				}
			} finally {
				lock.unlock();
			}
		} else {// 获取锁超时
			logger.error("放回加密机资源时，获取锁超时.");
			throw new CryptoException("放回加密机资源时，获取锁超时.");
		}
	}

	/**
	 * 动态向加密机池中添加加密机
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @param hsmID
	 *            需要添加的加密机ID
	 * @exception CryptoException
	 */
	public void addHSM2Pool(String hsmPoolID, String hsmID) throws CryptoException {
		// The pool lookup follows the lock here because this method may create the pool.
		boolean isLock = false;
		try {
			isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
		} catch (InterruptedException e) {
			logger.error("动态向加密机池中添加加密机时，获取锁被中断");
			throw new CryptoException("动态向加密机池中添加加密机时，获取锁被中断" + e.getMessage(), e);
		}
		if (isLock) {// 获得锁，可以操作加密机资源
			try {
				List<HSMCipher> hsmcs = null; // 指定加密机池
				if (!hsmCipherMap.containsKey(hsmPoolID)) {// 如果加密机池不存在，则建立加密机池
					hsmcs = new CopyOnWriteArrayList<HSMCipher>(); // 加密池队列
					// The empty list is registered before the HSM is looked up, so it stays in the
					// map even when the configuration lookup below fails.
					hsmCipherMap.put(hsmPoolID, hsmcs);
				} else {// 加密池存在
					hsmcs = hsmCipherMap.get(hsmPoolID);
				}
				// 如果需要增加的加密机已经存在，则返回
				for (HSMCipher hc : hsmcs) {
					if (hc.getHsmConfigInfo().getHsmID().equals(hsmID)) {// 加密机存在
						logger.info("动态向加密机池[" + hsmPoolID + "]添加加密机[" + hsmID + "]已经存在");
						// Returning here still runs the finally block, so the lock is released.
						return;
					}
				}
				// 根据加密机ID加载加密机
				HSMPoolManagerService hpms = new HSMPoolManagerServiceImpl();
				HSMConfigInfo hci = hpms.getHSMConfigInfo(hsmID); // 加密机连接配置信息
				if (hci != null) { // 加密机连接存在
					HSMCipher hc = new HSMCipher();
					hc.setHsmConfigInfo(hci);
					// 加密机动态调用接口
					CipherInterface ci = null;
					try {
						ci = this.getCipherInterface(hci);
					} catch (InstantiationException ise) { // 获取加密机接口实例错误
						logger.error("动态添加加密机时，获取接口实例错误.[" + ise.getMessage() + "]");
						throw new CryptoException(ise.getMessage(), ise);
					} catch (IllegalAccessException iae) { // 获取加密机接口实例错误
						logger.error("动态添加加密机时，获取接口实例错误.[" + iae.getMessage() + "]");
						throw new CryptoException(iae.getMessage(), iae);
					} catch (ClassNotFoundException cne) { // 获取加密机接口实例错误
						logger.error("动态添加加密机时，获取接口实例错误.[" + cne.getMessage() + "]");
						throw new CryptoException(cne.getMessage(), cne);
					}
					// 循环初始化加密机的连接数
					for (int i = 0; i < hci.getMaxConnectionNum(); i++) { // 每一个连接
						// 初始化一个加密机连接
						HSMHandle handle = null;
						try {
							handle = this.initDeviceHandle(hci, ci);
						} catch (CryptoException ce) { // 打开失败，关闭此加密机已打开的连接
							// On a failed session the ones already opened for this HSM are closed
							// and the entry is never added.
							this.finalHSMCipherHandles(hc);
							throw ce;
						}
						// 设置handle连接信息
						hc.setHandle(handle);
					}
					hc.setTerminated(Constant.RUNNING);
					hsmcs.add(hc);
					if (logger.isDebugEnabled())
						logger.debug("动态向加密机池[" + hsmPoolID + "]添加加密机[" + hci.getHsmID() + "]成功");
				} else {// 如果加密机连接不存在，则抛出异常
					logger.error("动态向加密机池[" + hsmPoolID + "]添加加密机[" + hsmID + "]不存在");
					throw new CryptoException("动态向加密机池[" + hsmPoolID + "]添加加密机[" + hsmID + "]不存在");
				}
			} finally {
				lock.unlock();
			}
		} else {// 获取锁超时
			logger.error("添加加密机资源时，获取锁超时.");
			throw new CryptoException("添加加密机资源时，获取锁超时.");
		}
	}

	/**
	 * 动态删除加密机池中的加密机
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @param hsmID
	 *            需要删除的加密机ID
	 * @exception CryptoException
	 */
	public void deleteHSMFromPool(String hsmPoolID, String hsmID) throws CryptoException {
		if (!hsmCipherMap.containsKey(hsmPoolID)) {
			logger.error("动态删除指定的加密机池[" + hsmPoolID + "]不存在");
			throw new CryptoException("动态删除指定的加密机池[" + hsmPoolID + "]不存在");
		}
		boolean isContain = false;
		boolean isLock = false;
		try {
			isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
		} catch (InterruptedException e) {
			logger.error("动态向加密机池中删除加密机时，获取锁被中断");
			throw new CryptoException("动态向加密机池中删除加密机时，获取锁被中断" + e.getMessage(), e);
		}
		if (isLock) {// 获得锁，可以操作加密机资源
			try {
				List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID); // 指定加密机池
				for (HSMCipher hc : hsmcs) {
					if (hc.getHsmConfigInfo().getHsmID().equals(hsmID)) {// 加密机存在
						hc.setTerminated(Constant.STOP); // 删除加密机，首先设置加密机不可用
						// If a close fails, the exception skips the removal, leaving the entry in
						// the list marked STOP, where a later repair may revive it.
						this.finalHSMCipherHandles(hc); // 释放此加密机的全部连接
						// Removing while iterating works because the copy-on-write iterator walks
						// a snapshot, and break ends the loop right after.
						hsmcs.remove(hc);
						isContain = true;
						break;
					}
				}
			} finally {
				lock.unlock();
			}
			if (isContain) { // 如果删除了加密机
				if (logger.isDebugEnabled())
					logger.debug("动态删除加密机池[" + hsmPoolID + "]中加密机[" + hsmID + "]成功");
			} else {// 如果加密机连接不存在，则抛出异常
				logger.error("动态删除加密机池[" + hsmPoolID + "]中加密机[" + hsmID + "]不存在");
				throw new CryptoException("动态删除加密机池[" + hsmPoolID + "]中加密机[" + hsmID + "]不存在");
			}
		} else {// 获取锁超时
			logger.error("删除加密机资源时，获取锁超时.");
			throw new CryptoException("删除加密机资源时，获取锁超时.");
		}
	}

	/**
	 * 获取加密机池中加密机运行时信息
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @param hsmID
	 *            加密机ID
	 * @return 加密机运行时信息
	 * @exception CryptoException
	 */
	public HSMRunInfo getHSMRunInfo(String hsmPoolID, String hsmID) throws CryptoException {
		if (!hsmCipherMap.containsKey(hsmPoolID)) {
			logger.error("获取运行信息，指定的加密机池[" + hsmPoolID + "]中加密机[" + hsmID + "]不存在");
			throw new CryptoException("获取运行信息，指定的加密机池[" + hsmPoolID + "]中加密机[" + hsmID + "]不存在");
		}
		boolean isLock = false;
		try {
			isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
		} catch (InterruptedException e) {
			logger.error("获取加密机运行时信息，获取锁被中断");
			throw new CryptoException("获取加密机运行时信息，获取锁被中断" + e.getMessage(), e);
		}
		// Created before the lookup, so an unknown HSM ID in an existing pool yields an empty
		// HSMRunInfo rather than an exception.
		HSMRunInfo hri = new HSMRunInfo();
		if (isLock) {// 获得锁，可以操作加密机资源
			try {
				List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID); // 指定加密机池
				for (HSMCipher hc : hsmcs) {
					if (hc.getHsmConfigInfo().getHsmID().equals(hsmID)) {// 加密机存在
						hri.setHsmID(hsmID);
						// Connections in use are the configured maximum less getValidNum: a
						// maximum of 10 with getValidNum 7 reports 3.
						hri.setCurrentConnectionNum(hc.getHsmConfigInfo().getMaxConnectionNum() - hc.getValidNum());
						// Capacity minus the score getPosition ranks by: capability 100 with
						// getCurrentOperation 60 gives 40; a higher value means getPosition is
						// less likely to pick this HSM.
						hri.setPressure(hc.getHsmConfigInfo().getOperationCapability() - hc.getCurrentOperation());
						hri.setStatus(hc.getTerminated());
						if (logger.isDebugEnabled())
							logger.debug("获取运行信息，加密机池[" + hsmPoolID + "]中加密机[" + hsmID + "]成功");
					}
				}
			} finally {
				lock.unlock();
			}
		} else {// 获取锁超时
			logger.error("获取加密机运行时信息，获取锁超时.");
			throw new CryptoException("获取加密机运行时信息，获取锁超时.");
		}
		return hri;
	}

	/**
	 * 判断所有的加密机是否都是正常状态
	 * 
	 * @param hsmPoolID
	 *            加密机池ID
	 * @return 全部加密机可用时返回true
	 */
	private boolean isAllHSMOK(String hsmPoolID) {
		// Called with the lock held; an empty pool counts as all OK, so no repair is attempted.
		List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID); // 指定加密机池
		for (HSMCipher hc : hsmcs) {
			if (hc.getTerminated() == Constant.STOP) { // 如果此加密机状态不正常，返回false
				return false;
			}
		}
		return true;
	}

	/**
	 * <p>
	 * 根据时间修复加密机池
	 * 
	 * 距上次修复至少30秒且当前没有其他线程在修复时，才对此加密机池修复一次
	 * 调用时必须持有锁；修复期间释放锁，修复完毕后重新获取锁
	 * </p>
	 * 
	 * @throws CryptoException
	 */
	private void tryRepairHSMwithTime(String hsmPoolID) throws CryptoException {
		long nowmillis = new Date().getTime();
		// Both tests must pass: a call 10 000 ms after the last repair, with the 30-second
		// interval the field comment gives, skips repair and selection proceeds on current states.
		if (nowmillis - millistime >= Constant.RAPAIRTIMELOOP && isrepair == Constant.NOREPAIR) { // 距上次修复已满30秒且当前没有修复在进行
			isrepair = Constant.REPAIRING; // 设置正在修复加密机池标志为True
			// Released so other threads can get and return handles while sessions are opened.
			// isrepair = REPAIRING keeps them from starting a second repair meanwhile.
			lock.unlock(); // 解除锁，避免加密机池死锁
			// Any exception, including the CryptoException tryRepairHSM throws on a lock failure,
			// clears the flag so later calls can repair; millistime is unchanged, so the next call
			// may retry at once. The lock is not held on this path.
			try {
				this.tryRepairHSM(hsmPoolID); // 修复加密机池
			} catch (Exception e) {
				isrepair = Constant.NOREPAIR; // 设置正在修复加密机池标志为False
				throw new CryptoException("修复加密机池时异常" + e.getMessage(), e);
			}
			boolean isLock = false;
			try {
				isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
			} catch (InterruptedException e) {
				isrepair = Constant.NOREPAIR; // 设置正在修复加密机池标志为False
				logger.error("修复加密机池完毕后，获取锁被中断");
				throw new CryptoException("修复加密机池完毕后，获取锁被中断" + e.getMessage(), e);
			}
			isrepair = Constant.NOREPAIR; // 设置正在修复加密机池标志为False
			// The timestamp taken before the repair is recorded even if the lock could not be
			// regained, so the interval counts from when this repair began.
			millistime = nowmillis;
			if (!isLock) { // 获得锁超时
				logger.error("修复加密机池完毕后，获取锁超时");
				throw new CryptoException("修复加密机池完毕后，获取锁超时");
			}
		} else if (nowmillis - millistime < 0) {
			// A clock set backwards makes the difference negative; resetting the mark to now makes
			// the next repair wait a full interval from this moment instead of until the clock
			// passes the old mark.
			millistime = nowmillis;
			logger.info("尝试修复加密机时当前时间小于已经存在时间");
		}
	}

	/**
	 * 尝试修复加密机池中不可用的加密机：先测试连接，成功后重建其全部连接，全部成功时设置为可用
	 * 
	 * @throws CryptoException
	 */
	private void tryRepairHSM(String hsmPoolID) throws CryptoException {
		// Runs with the lock released, so other threads may get and return handles meanwhile; only
		// the switch to RUNNING takes the lock.
		List<HSMCipher> hsmcs = hsmCipherMap.get(hsmPoolID); // 指定加密机池
		for (HSMCipher hc : hsmcs) {
			if (hc.getTerminated() == Constant.STOP) { // 如果此加密机已经是坏机
				// 尝试一次加密机连接
				CipherInterface ci = null;
				DeviceHandle testHandle = null;
				// One probe session, opened with RETRYTIMEOUT rather than the configured timeout,
				// decides whether to rebuild; any failure here leaves the entry STOP and moves to
				// the next.
				try {
					// 加密机动态调用接口
					ci = this.getCipherInterface(hc.getHsmConfigInfo());
					// 尝试与加密机连接
					testHandle = ci.openSession(hc.getHsmConfigInfo().getIp(), hc.getHsmConfigInfo().getPort(), Constant.RETRYTIMEOUT);
				} catch (InstantiationException ise) { // 获取加密机接口实例错误
					logger.info("尝试修复加密机时，获取接口实例错误.[" + ise.getMessage() + "]");
					continue;
				} catch (IllegalAccessException iae) { // 获取加密机接口实例错误
					logger.info("尝试修复加密机时，获取接口实例错误.[" + iae.getMessage() + "]");
					continue;
				} catch (ClassNotFoundException cne) { // 获取加密机接口实例错误
					logger.info("尝试修复加密机时，获取接口实例错误.[" + cne.getMessage() + "]");
					continue;
				} catch (CryptoException e) { // 尝试打开加密机会话出错
					logger.info("尝试修复加密机ID[" + hc.getHsmConfigInfo().getHsmID() + "],IP[" + hc.getHsmConfigInfo().getIp()
							+ "]打开会话失败[" + e.getMessage() + "]");
					continue;
				}
				try {
					// The probe is closed at once; a close failure is only logged.
					ci.closeSession(testHandle); // 关闭加密机测试的Session
				} catch (CryptoException closeError) {
					logger.info("尝试修复加密机时，关闭测试的Session出错");
				}
				// 循环关闭HSMHandle
				int validNum = hc.getValidNum();
				// getValidNum is read once, and the same count of sessions is closed and then
				// reopened with the fresh interface.
				for (int i = 0; i < validNum; i++) {
					try {
						HSMHandle hh = hc.getHandle();
						hh.getCipherInterface().closeSession(hh.getHandle());
					} catch (CryptoException e) {
						if (logger.isDebugEnabled())
							logger.debug("尝试修复加密机ID[" + hc.getHsmConfigInfo().getHsmID() + "],IP[" + hc.getHsmConfigInfo().getIp()
									+ "]关闭会话失败");
					}
				}
				// With getValidNum 4 and the third reopen failing, count ends at 3, the three new
				// handles stay set and the entry remains STOP. With getValidNum 0 nothing is
				// closed or opened, count equals 0 and the entry is marked RUNNING.
				int count = 0;
				// 循环重建加密机连接
				for (int j = 0; j < validNum; j++) {
					try {
						// 初始化一个加密机连接
						HSMHandle handle = this.initDeviceHandle(hc.getHsmConfigInfo(), ci);
						// 设置handle连接信息
						hc.setHandle(handle);
						count++;
					} catch (CryptoException ce) {
						logger.info("修复加密机时，初始化第[" + count + "]handle出错");
					}
				}
				// 如果所有的Handle全部创建成功,将加密机状态设置为可用
				if (count == validNum) {// 成功创建全部Handle
					boolean isLock = false;
					try {
						// The lock is free here because tryRepairHSMwithTime released it before
						// calling.
						isLock = lock.tryLock(Constant.LOCKTIME, TimeUnit.SECONDS); // 加锁,30秒超时
					} catch (InterruptedException e) {
						logger.error("修复加密机池设置运行状态时，获取锁被中断");
						// Either lock failure abandons the remaining entries; tryRepairHSMwithTime
						// clears the repair flag when it catches this.
						throw new CryptoException("修复加密机池设置运行状态时，获取锁被中断" + e.getMessage(), e);
					}
					if (isLock) {// 获得锁，可以操作加密机资源
						hc.setTerminated(Constant.RUNNING); // 设置加密机状态为可用
						lock.unlock();
						logger.info("尝试修复加密机池[" + hsmPoolID + "]中加密机[" + hc.getHsmConfigInfo().getHsmID() + "]成功");
					} else {
						logger.error("修复加密机池设置运行状态时，获取锁超时");
						throw new CryptoException("修复加密机池设置运行状态时，获取锁超时");
					}
				} else { // 没有成功创建全部Handle
					logger.info("尝试修复加密机池[" + hsmPoolID + "]中加密机[" + hc.getHsmConfigInfo().getHsmID() + "]失败");
				}
			}
		}
	}

	/**
	 * 加密机动态调用接口
	 * 
	 * @param hsmConfigInfo
	 *            加密机连接配置信息
	 * @return 加密机接口实例
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	private CipherInterface getCipherInterface(HSMConfigInfo hsmConfigInfo) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		// 动态调用加密机接口
		String hsmDeviceName = hsmConfigInfo.getLibrary(); // 加密机实现类库类名
		// A new loader per call; each initialization, addition and repair attempt gets the
		// instance returned for the configured class name, shared by all sessions opened in that
		// call.
		LoaderHSMDevice lhd = new LoaderHSMDevice(); // 加密机实现类加载器
		return lhd.getClassInstance(hsmDeviceName);
	}

	/**
	 * 初始化一个加密机连接
	 * 
	 * @param hsmConfigInfo
	 *            加密机连接配置信息
	 * @param cipherInterface
	 *            加密机自定义动态调用接口实例
	 * @return 返回加密机连接句柄
	 * @exception CryptoException
	 */
	private HSMHandle initDeviceHandle(HSMConfigInfo hsmConfigInfo, CipherInterface cipherInterface) throws CryptoException {
		// The handle records HSM ID, IP and port so putBestHSM can match it to its entry and
		// errors can name the device.
		HSMHandle h = new HSMHandle();
		h.setCipherInterface(cipherInterface);

		h.setHsmID(hsmConfigInfo.getHsmID());
		h.setHsmIP(hsmConfigInfo.getIp());
		h.setHsmPort(hsmConfigInfo.getPort());

		DeviceHandle dh = null;
		try {
			// Uses the configured timeout, unlike the repair probe; CryptoException passes through
			// and any other exception, runtime ones included, is wrapped so callers see only
			// CryptoException.
			dh = cipherInterface.openSession(hsmConfigInfo.getIp(), hsmConfigInfo.getPort(), hsmConfigInfo.getTimeout());
		} catch (CryptoException ce) {
			logger.error("打开会话错误，加密机IP[" + hsmConfigInfo.getIp() + "].[crypto exception " + ce.getMessage() + "]");
			throw ce;
		} catch (Exception e) {
			logger.error("打开会话错误，加密机IP[" + hsmConfigInfo.getIp() + "].[exception " + e.getMessage() + "]");
			throw new CryptoException(e.getMessage(), e);
		}
		h.setHandle(dh);
		return h;
	}

	/**
	 * 关闭加密机的全部连接
	 * 
	 * @param hc
	 *            加密机
	 * @exception CryptoException
	 */
	private void finalHSMCipherHandles(HSMCipher hc) throws CryptoException {
		// The count is fixed in the loop header before any getHandle call; the first close failure
		// stops the loop and the remaining handles are not closed.
		for (int i = 0, validNum = hc.getValidNum(); i < validNum; i++) { // 每一个连接，释放加密机连接
			this.finalDeviceHandle(hc.getHandle());
		}
	}

	/**
	 * 关闭加密机会话
	 * 
	 * @param handle
	 *            加密机连接
	 * @exception CryptoException
	 */
	private void finalDeviceHandle(HSMHandle handle) throws CryptoException {
		CipherInterface ci = handle.getCipherInterface();
		try {
			// Closes through the interface stored on the handle, the one that opened the session.
			ci.closeSession(handle.getHandle());
		} catch (CryptoException e) {
			logger.error("关闭会话错误，加密机IP[" + handle.getHsmIP() + "].[" + e.getMessage() + "]");
			throw e;
		}
	}

}
