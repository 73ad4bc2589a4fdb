/*
 * Gives each test a loopback listener that counts accepted connections until they end, and
 * registers HSM configs that point at it with the NisCrypto driver. Tests open sessions through
 * the pool, then call openSessions to see how many connections are really alive; close() makes
 * later connects fail.
 */
package com.symetor.hsmpool.service.impl;

import com.symetor.hsmpool.entity.HSMConfigInfo;
import com.symetor.hsmpool.entity.HSMPoolAndHSMRelation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 测试用加密机：本机的一个TCP监听端口，记录仍打开的会话数；close()即加密机宕机
 */
class TestDevice {

	/**
	 * Port 0 picks a free port, so several devices can run side by side.
	 */
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	private final AtomicInteger open = new AtomicInteger();
	private final Thread acceptor;

	TestDevice() throws IOException {
		// Runs until server.close() makes accept throw; that IOException ends the loop quietly.
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.incrementAndGet();
					// One reader per connection blocks until end of stream or an error, which
					// happens once the driver closes the socket, and only then lowers the count.
					new Thread(() -> {
						try {
							while (s.getInputStream().read() != -1) {
							}
						} catch (IOException e) {
						}
						open.decrementAndGet();
					}).start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.start();
	}

	/**
	 * 在加密机池中登记一台连接此设备、使用替身驱动的加密机
	 */
	HSMConfigInfo register(String hsmPoolID, String hsmID, int maxConnectionNum) {
		HSMConfigInfo hci = new HSMConfigInfo();
		hci.setHsmID(hsmID);
		hci.setIp("127.0.0.1");
		hci.setPort(server.getLocalPort());
		hci.setTimeout(3);
		hci.setMaxConnectionNum(maxConnectionNum);
		hci.setOperationCapability(100);
		hci.setLibrary("com.symetor.crypto.stub.NisCrypto");
		// Each add uses a fresh manager instance; the tests rely on pool operations still seeing
		// these entries.
		new HSMPoolManagerServiceImpl().addHSMConfigInfo(hci);
		HSMPoolAndHSMRelation pahr = new HSMPoolAndHSMRelation();
		pahr.setHsmPoolID(hsmPoolID);
		pahr.setHsmID(hsmID);
		new HSMPoolManagerServiceImpl().addHSMPoolAndHSMRelation(pahr);
		return hci;
	}

	/**
	 * 等待至多5秒，直到打开的会话数为expected，返回当时的会话数
	 */
	int openSessions(int expected) throws InterruptedException {
		// 500 tries of 10 ms give the 5-second limit. Returning the actual count lets assertEquals
		// show it on timeout.
		for (int i = 0; i < 500 && open.get() != expected; i++) {
			Thread.sleep(10);
		}
		return open.get();
	}

	/**
	 * 关闭监听端口，并等待accept返回：在此之前端口仍可能接受连接
	 */
	void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
	}
}
