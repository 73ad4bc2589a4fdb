/*
 * Registers one HSM config, links it to pool1 and pool1 to node1 through the manager, then finds
 * node1's pool and drives the operation service through init, borrow, return and shutdown,
 * printing run info after each of the last three steps. The manager calls come first because init
 * works from the configs and relations they store. The listener stays open for the whole run,
 * since each session the NisCrypto driver opens is a TCP connection to its port.
 */
package com.symetor.hsmpool.example;

import com.symetor.hsmpool.entity.HSMConfigInfo;
import com.symetor.hsmpool.entity.HSMHandle;
import com.symetor.hsmpool.entity.HSMPoolAndHSMRelation;
import com.symetor.hsmpool.entity.HSMRunInfo;
import com.symetor.hsmpool.entity.SecNodeAndHSMPoolRelation;
import com.symetor.hsmpool.service.HSMPoolManagerService;
import com.symetor.hsmpool.service.HSMPoolOperationService;
import com.symetor.hsmpool.service.impl.HSMPoolManagerServiceImpl;
import com.symetor.hsmpool.service.impl.HSMPoolOperationServiceImpl;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * 示例：以本机的一个TCP监听端口充当加密机，使用替身驱动stub NisCrypto走一遍加密机池
 */
public class HSMPoolExample {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free loopback port; nothing ever accepts, but connects
		// still complete through the backlog of 50.
		try (ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			HSMPoolManagerService manager = new HSMPoolManagerServiceImpl();
			HSMConfigInfo hci = new HSMConfigInfo();
			hci.setHsmID("hsm1");
			hci.setIp("127.0.0.1");
			hci.setPort(device.getLocalPort());
			hci.setTimeout(3);
			hci.setMaxConnectionNum(2);
			hci.setOperationCapability(100);
			hci.setLibrary("com.symetor.crypto.stub.NisCrypto");
			manager.addHSMConfigInfo(hci);
			HSMPoolAndHSMRelation pahr = new HSMPoolAndHSMRelation();
			pahr.setHsmPoolID("pool1");
			pahr.setHsmID("hsm1");
			manager.addHSMPoolAndHSMRelation(pahr);
			SecNodeAndHSMPoolRelation snpr = new SecNodeAndHSMPoolRelation();
			snpr.setSecNodeID("node1");
			snpr.setHsmPoolID("pool1");
			manager.addSecNodeAndHSMPoolRelation(snpr);

			String poolID = manager.getSecNodeAndHSMPoolRelation("node1").getHsmPoolID();
			HSMPoolOperationService operation = new HSMPoolOperationServiceImpl();
			operation.initHSMPool(poolID);
			HSMHandle handle = operation.getBestHSM(poolID);
			System.out.println("借出会话: 加密机[" + handle.getHsmID() + "] IP[" + handle.getHsmIP() + "] 会话["
					+ handle.getHandle() + "]");
			print(operation.getHSMRunInfo(poolID, "hsm1"));
			operation.putBestHSM(poolID, handle, true);
			print(operation.getHSMRunInfo(poolID, "hsm1"));
			operation.finalHSMPool(poolID);
			// The operation tests expect status 0 here and a connection count equal to the
			// maximum, which is 2 for this config.
			print(operation.getHSMRunInfo(poolID, "hsm1"));
		}
	}

	private static void print(HSMRunInfo hri) {
		System.out.println("运行信息: 加密机[" + hri.getHsmID() + "] 连接数[" + hri.getCurrentConnectionNum() + "] 压力["
				+ hri.getPressure() + "] 状态[" + hri.getStatus() + "]");
	}
}
