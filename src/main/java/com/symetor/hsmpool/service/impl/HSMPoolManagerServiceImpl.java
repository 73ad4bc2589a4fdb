/*
 * Keeps three in-memory registries in static HashMaps, so every instance of the service shares the
 * same data: node-to-pool relations listed per node ID, pool-to-HSM relations listed per pool ID,
 * and HSM configuration stored per HSM ID. Add methods ignore duplicates and delete methods log
 * when nothing matches. getHSMConfigInfoFromHSMPool joins the pool-to-HSM lists with the
 * configuration map to give the configuration of each HSM in a pool.
 */
package com.symetor.hsmpool.service.impl;

import com.symetor.hsmpool.entity.HSMConfigInfo;
import com.symetor.hsmpool.entity.HSMPoolAndHSMRelation;
import com.symetor.hsmpool.entity.SecNodeAndHSMPoolRelation;
import com.symetor.hsmpool.service.HSMPoolManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description 加解密机池与安全节点，加解密机与加解密机池参数管理
 */
public class HSMPoolManagerServiceImpl implements HSMPoolManagerService {
	private static final Log logger = LogFactory.getLog(HSMPoolManagerServiceImpl.class);
	
	/**
	 * 安全节点与加解密机池的关联关系
	 */
	private static Map<String, List<SecNodeAndHSMPoolRelation>> secNodeAndHSMPoolRelationMap = new HashMap<String, List<SecNodeAndHSMPoolRelation>>();

	/**
	 * 加解密机池与HSM的关联关系
	 */
	private static Map<String, List<HSMPoolAndHSMRelation>> hsmPoolAndHSMRelationMap = new HashMap<String, List<HSMPoolAndHSMRelation>>();

	/**
	 * 加解密机的所有定义信息
	 */
	private static Map<String, HSMConfigInfo> hsmConfigInfoMap = new HashMap<String, HSMConfigInfo>();

	// 增加安全节点与加解密机池的关系
	@Override
	public void addSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) {
		// The list for a node is created on first use, so the scan below always has a list to
		// walk.
		if (!secNodeAndHSMPoolRelationMap.containsKey(secNodeAndHSMPoolRelation.getSecNodeID())) {
			secNodeAndHSMPoolRelationMap.put(secNodeAndHSMPoolRelation.getSecNodeID(),
					new ArrayList<SecNodeAndHSMPoolRelation>());
		}
		List<SecNodeAndHSMPoolRelation> naprs = secNodeAndHSMPoolRelationMap
				.get(secNodeAndHSMPoolRelation.getSecNodeID());
		boolean isContains = false;
		// A duplicate is one whose node ID and pool ID both match by equals; it is only logged, so
		// adding the same pair twice leaves a single entry. A stored relation with a null ID would
		// throw NullPointerException here.
		for (SecNodeAndHSMPoolRelation napr : naprs) {
			if (napr.getSecNodeID().equals(secNodeAndHSMPoolRelation.getSecNodeID())
					&& napr.getHsmPoolID().equals(secNodeAndHSMPoolRelation.getHsmPoolID())) {
				isContains = true;
				logger.info("已经存在安全节点[" + napr.getSecNodeID() + "]与加密机池[" + napr.getHsmPoolID() + "]的关联");
				break;
			}
		}
		if (isContains == false) {
			naprs.add(secNodeAndHSMPoolRelation);
			if (logger.isDebugEnabled()) {
				logger.debug("添加安全节点[" + secNodeAndHSMPoolRelation.getSecNodeID() + "]与加密机池["
						+ secNodeAndHSMPoolRelation.getHsmPoolID() + "]的关系成功");
			}
		}
	}

	// 删除安全节点与加解密机池的关系
	@Override
	public void deleteSecNodeAndHSMPoolRelation(SecNodeAndHSMPoolRelation secNodeAndHSMPoolRelation) {
		// Only the list under the relation's node ID is searched; an unknown node or an unmatched
		// pair reaches the info log and leaves the map unchanged.
		List<SecNodeAndHSMPoolRelation> naprs = secNodeAndHSMPoolRelationMap
				.get(secNodeAndHSMPoolRelation.getSecNodeID());
		int i = 0;
		boolean isContains = false;
		if (naprs != null) {
			for (SecNodeAndHSMPoolRelation napr : naprs) {
				if (napr.getSecNodeID().equals(secNodeAndHSMPoolRelation.getSecNodeID())
						&& napr.getHsmPoolID().equals(secNodeAndHSMPoolRelation.getHsmPoolID())) {
					isContains = true;
					break;
				}
				// i counts the entries passed before the match, so after the break it is the
				// match's index; for pools [P1, P2, P3] with P2 requested, i stops at 1.
				i++;
			}
		}
		if (isContains) {
			// The entry is removed through remove(Object), which drops its first occurrence. An
			// emptied list stays in the map, so a later add finds the key and reuses it.
			naprs.remove(naprs.get(i));
			if (logger.isDebugEnabled()) {
				logger.debug("删除安全节点[" + secNodeAndHSMPoolRelation.getSecNodeID() + "]与加密机池["
						+ secNodeAndHSMPoolRelation.getHsmPoolID() + "]的关系成功");
			}
		}else {
			logger.info("删除安全节点[" + secNodeAndHSMPoolRelation.getSecNodeID() + "]与加密机池["
					+ secNodeAndHSMPoolRelation.getHsmPoolID() + "]的关系不存在");
		}
	}

	// 获取安全节点與加解密机池之间关联的关系
	@Override
	public SecNodeAndHSMPoolRelation getSecNodeAndHSMPoolRelation(String secNodeID) {
		List<SecNodeAndHSMPoolRelation> naprs = secNodeAndHSMPoolRelationMap.get(secNodeID);
		SecNodeAndHSMPoolRelation napr = null;
		// The loop keeps the last entry and counts them all, so i ends as the list size, and stays
		// 0 when the node has no list.
		int i = 0;
		if (naprs != null) {
			for (SecNodeAndHSMPoolRelation naprfor : naprs) {
				napr = naprfor;
				i++;
			}
		} else {
			logger.info("获取安全节点为[" + secNodeID + "]的安全节点与加密机关系不存在");
		}
		if (i > 1) {// 关系不唯一时视为数据错误，返回null
			logger.error("安全节点与加密机的关系存在[" + i + "]个，不唯一错误！");
			napr = null;
		} else if (i == 1 && napr != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("获取安全节点[" + napr.getSecNodeID() + "]与加密机池[" + napr.getHsmPoolID() + "]的关系成功");
			}
		}
		// A null result covers both the empty case and the non-unique case, so callers cannot tell
		// them apart from the return value alone.
		return napr;
	}

	// 增加加解密机池与加解密机的关系
	@Override
	public void addHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation) {
		// This uses the same get-or-create step and duplicate scan as the node relation add, keyed
		// by pool ID, so each pool and HSM pair is stored once.
		if (!hsmPoolAndHSMRelationMap.containsKey(hsmPoolAndHSMRelation.getHsmPoolID())) {
			hsmPoolAndHSMRelationMap.put(hsmPoolAndHSMRelation.getHsmPoolID(),
					new ArrayList<HSMPoolAndHSMRelation>());
		}
		List<HSMPoolAndHSMRelation> pahrs = hsmPoolAndHSMRelationMap.get(hsmPoolAndHSMRelation.getHsmPoolID());
		boolean isContains = false;
		for (HSMPoolAndHSMRelation pahr : pahrs) {
			if (pahr.getHsmPoolID().equals(hsmPoolAndHSMRelation.getHsmPoolID())
					&& pahr.getHsmID().equals(hsmPoolAndHSMRelation.getHsmID())) {
				isContains = true;
				logger.info("已经存在加密机池[" + pahr.getHsmPoolID() + "]与加密机[" + pahr.getHsmID() + "]的关联");
				break;
			}
		}
		if (isContains == false) {
			pahrs.add(hsmPoolAndHSMRelation);
			if (logger.isDebugEnabled()) {
				logger.debug("添加加密机池[" + hsmPoolAndHSMRelation.getHsmPoolID() + "]与加密机["
						+ hsmPoolAndHSMRelation.getHsmID() + "]的关系成功");
			}
		}
	}

	// 删除加解密机池与加解密机的关系
	@Override
	public void deleteHSMPoolAndHSMRelation(HSMPoolAndHSMRelation hsmPoolAndHSMRelation) {
		List<HSMPoolAndHSMRelation> pahrs = hsmPoolAndHSMRelationMap.get(hsmPoolAndHSMRelation.getHsmPoolID());
		int i = 0;
		boolean isContains = false;
		if (pahrs != null) {
			for (HSMPoolAndHSMRelation pahr : pahrs) {
				if (pahr.getHsmPoolID().equals(hsmPoolAndHSMRelation.getHsmPoolID())
						&& pahr.getHsmID().equals(hsmPoolAndHSMRelation.getHsmID())) {
					isContains = true;
					break;
				}
				// As in the node relation delete, i becomes the index of the first entry matching
				// both IDs.
				i++;
			}
		} 
		if (isContains) {
			pahrs.remove(pahrs.get(i));
			if (logger.isDebugEnabled()) {
				logger.debug("删除加密机池[" + hsmPoolAndHSMRelation.getHsmPoolID() + "]与加密机["
						+ hsmPoolAndHSMRelation.getHsmID() + "]的关系成功");
			}
		}else {
			logger.info("删除加密机池[" + hsmPoolAndHSMRelation.getHsmPoolID() + "]与加密机["
					+ hsmPoolAndHSMRelation.getHsmID() + "]的关系不存在");
		}
	}

	// 获取加解密机池与加解密机的关系
	@Override
	public List<HSMPoolAndHSMRelation> getHSMPoolAndHSMRelation(String hsmPoolID) {
		// The stored list itself is returned, so changes a caller makes to it change the registry.
		// The result is null for an unknown pool and can be empty after deletions.
		List<HSMPoolAndHSMRelation> pahrs = hsmPoolAndHSMRelationMap.get(hsmPoolID);
		if (pahrs != null) {
			if(logger.isDebugEnabled()) {
				logger.debug("获取加密机池[" + hsmPoolID + "]与加密机的关系正确");
			}
		} else {
			logger.info("获取加密机池[" + hsmPoolID + "]与加密机的关系不存在");
		}
		return pahrs;
	}

	// 增加加密机的相关信息
	@Override
	public void addHSMConfigInfo(HSMConfigInfo hsmConfigInfo) {
		// An existing entry under the same HSM ID is kept and the new object is ignored, so
		// replacing a configuration needs a delete first.
		HSMConfigInfo localHSMConfigInfo = hsmConfigInfoMap.get(hsmConfigInfo.getHsmID());
		if (localHSMConfigInfo == null) {
			hsmConfigInfoMap.put(hsmConfigInfo.getHsmID(), hsmConfigInfo);
			if (logger.isDebugEnabled()) {
				logger.debug("添加加密机[" + hsmConfigInfo.getHsmID() + "]正确");
			}
		}else {
			logger.info("已经包含加密机[" + hsmConfigInfo.getHsmID() + "]信息");
		}
	}

	// 删除加密机的相关信息
	@Override
	public void deleteHSMConfigInfo(HSMConfigInfo hsmConfigInfo) {
		// Only the argument's HSM ID is used. Relations that still name the removed HSM stay in
		// the pool lists.
		HSMConfigInfo hci = hsmConfigInfoMap.remove(hsmConfigInfo.getHsmID());
		if (hci != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("删除加密机[" + hsmConfigInfo.getHsmID() + "]成功");
			}
		}else {
			logger.info("删除加密机[" + hsmConfigInfo.getHsmID() + "]不存在");
		}
	}

	// 获取加密机的相关信息
	@Override
	public HSMConfigInfo getHSMConfigInfo(String hsmID) {
		HSMConfigInfo hci = hsmConfigInfoMap.get(hsmID);
		if (hci != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("获取加密机[" + hsmID + "]成功");
			}
		}else {
			logger.info("获取加密机[" + hsmID + "]不存在");
		}
		return hci;
	}

	// 从加密机池中获取加密机的配置信息
	@Override
	public List<HSMConfigInfo> getHSMConfigInfoFromHSMPool(String hsmPoolID) {
		// A new list is always returned and never null; an unknown pool gives an empty list.
		List<HSMConfigInfo> hsmConfigInfos = new ArrayList<HSMConfigInfo>();
		List<HSMPoolAndHSMRelation> hsmPoolAndHSMRelations = hsmPoolAndHSMRelationMap.get(hsmPoolID);
		if (hsmPoolAndHSMRelations != null) {
			for (HSMPoolAndHSMRelation hsmPoolAndHSMRelation : hsmPoolAndHSMRelations) {
				// 根据加密机池与加密机信息获取加密机的相关信息
				HSMConfigInfo hsmConfigInfo = hsmConfigInfoMap.get(hsmPoolAndHSMRelation.getHsmID());
				// Relations whose HSM has no stored configuration are skipped with a log entry, so
				// three relations with one missing configuration give two entries, in relation
				// order.
				if (hsmConfigInfo != null) {
					hsmConfigInfos.add(hsmConfigInfo);
				} else {
					logger.info("获取加密机池[" + hsmPoolAndHSMRelation.getHsmPoolID() + "]中的加密机["
							+ hsmPoolAndHSMRelation.getHsmID() + "]不存在");
				}
			}
		} else {
			logger.info("加密机池[" + hsmPoolID + "]中未配置加密机");
		}
		if (!hsmConfigInfos.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("从加密机池[" + hsmPoolID + "]中获取到加密机[" + hsmConfigInfos.size() + "]台成功");
			}
		}	
		return hsmConfigInfos;
	}
}
