package com.symetor.hsmpool.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description 加解密机与密码机资源池的实体对象
 */
public class HSMCipher {

	private static final Log logger = LogFactory.getLog(HSMCipher.class);
	
	/**
	 * 加解密机的配置信息
	 */
	HSMConfigInfo hsmConfigInfo;

	/**
	 * 当前加解密机上还存在的加解密机资源，数量为validNum
	 */
	List<HSMHandle> handles = new ArrayList<HSMHandle>();

	/**
	 * 当前加解密机上还存在的加解密机资源的数量值
	 */
	int validNum = 0;

	/**
	 * 当前加解密机上还正在进行的加解密机操作
	 */
	int currentOperation = 0;

	/**
	 * 加解密机状态：可用为1（Constant.RUNNING），不可用为0（Constant.STOP）
	 */
	int terminated;

	/**
	 * 获取加解密机的配置信息
	 * 
	 * @return HSMConfigInfo 返回hsm配置
	 */
	public synchronized HSMConfigInfo getHsmConfigInfo() {
		return hsmConfigInfo;
	}

	/**
	 * 设置加解密机
	 * 
	 * @param hsmConfigInfo 加解密机配置信息
	 */
	public synchronized void setHsmConfigInfo(HSMConfigInfo hsmConfigInfo) {
		this.hsmConfigInfo = hsmConfigInfo;
	}

	/** 
	 * 获取加解密机资源，可用数量与操作计数各减1，无可用资源时返回null
	 * @return  HSMHandle 返回加解密机操作资源 
	 */
	public synchronized HSMHandle getHandle() {
		HSMHandle h = null;
		if (validNum == 0) {
			// Reads hsmConfigInfo, so a config must be set before an empty pool is queried.
			logger.info("获取加密机[" + hsmConfigInfo.getHsmID() + "]资源空，已经没有可用的加密机资源");
		} else {
			// Takes the last handle in the list, so the most recently returned one is reused
			// first. Index validNum - 1 relies on validNum equalling handles.size().
			h = handles.remove(validNum - 1);
			validNum--;
			// currentOperation moves with validNum, not against it: a take lowers both and a
			// return raises both.
			currentOperation--;
		}
		return h;
	}

	/**
	 * 放回加解密机资源，可用数量与操作计数各加1
	 * 
	 * @param handle 根据加解密：机的配置信息，到命令类中按加载初始化java库，并执行初始化命令完成动态库初始化到全局变量中，
	 *               如RSA加密，将上下文保存在内存中handle作为下次操作加解密机时使用
	 */
	public synchronized void setHandle(HSMHandle handle) {
		// Appended at the end, which is where getHandle takes from.
		handles.add(handle);
		validNum++;
		currentOperation++;
	}

	/**
	 * 设置加解密机可用数量
	 * 
	 * @param validNum 加密机的句柄数量
	 */
	public synchronized void setValidNum(int validNum) {
		this.validNum = validNum;
	}

	/**
	 * 获取加解密机的句柄数量
	 * 
	 * @return int 返回加解密机句柄数量
	 */
	public synchronized int getValidNum() {
		return validNum;
	}

	/**
	 * 当前加密机上正在进行的操作数量
	 * 
	 * @return Integer 返回加密机上执行指令数量
	 */
	public synchronized Integer getCurrentOperation() {
		return currentOperation;
	}

	/**
	 * 设置当前加解密机上正在进行中的操作
	 * 
	 * @param currentOperation 当前加密机上正在执行的指令数量
	 */
	public synchronized void setCurrentOperation(int currentOperation) {
		this.currentOperation = currentOperation;
	}

	/**
	 * 加解密机状态
	 * 
	 * @return Integer 返回加密机池状态
	 */
	public synchronized Integer getTerminated() {
		return terminated;
	}

	/**
	 * 设置加密机状态，1代表可用，0代表不可用
	 * 
	 * @param terminated 加密机状态值
	 */
	public synchronized void setTerminated(int terminated) {
		this.terminated = terminated;
	}
}
