/*
 * Builds a pool of three one-session HSMs in which rp-b's device is shut down and rp-c's driver
 * blocks on its next open. A borrow that finds nothing to lend must then repair only the HSM whose
 * device still answers, while another thread adds rp-d mid-repair. The steps must run in order:
 * lend all three, return b and c as broken, close b's device, arm the blocking driver, and only
 * then start the borrow.
 */
package com.symetor.hsmpool.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symetor.crypto.CryptoException;
import com.symetor.crypto.DeviceHandle;
import com.symetor.crypto.stub.NisCrypto;
import com.symetor.hsmpool.entity.HSMHandle;
import com.symetor.hsmpool.service.HSMPoolOperationService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 修复的节流状态是静态的（每30秒放行一次），所以此类在自己的JVM中只触发一次修复
 */
public class HSMPoolRepairTest {

	private final HSMPoolOperationService ops = new HSMPoolOperationServiceImpl();

	/**
	 * 测试用驱动：armed之后的下一次打开会话先通知entered，再等到release才打开
	 */
	public static class BlockingCrypto extends NisCrypto {
		/**
		 * armed is volatile because the test thread sets it and the borrowing thread reads it;
		 * each latch starts at 1, so it opens once.
		 */
		static volatile boolean armed;
		static final CountDownLatch entered = new CountDownLatch(1);
		static final CountDownLatch release = new CountDownLatch(1);

		@Override
		public DeviceHandle openSession(String ip, int port, int timeout) throws CryptoException {
			if (armed) {
				// Cleared before blocking so that only one open waits; every later open goes
				// straight through.
				armed = false;
				entered.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new CryptoException("等待被中断", e);
				}
			}
			return super.openSession(ip, port, timeout);
		}
	}

	@Test(timeout = 20000)
	public void nextBorrowRepairsHSMsWhoseDeviceAnswersOnlyWhileThePoolChanges() throws Exception {
		TestDevice deviceB = new TestDevice();
		new TestDevice().register("rp-pool", "rp-a", 1);
		deviceB.register("rp-pool", "rp-b", 1);
		TestDevice deviceC = new TestDevice();
		deviceC.register("rp-pool", "rp-c", 1).setLibrary(BlockingCrypto.class.getName());
		deviceC.register("rp-cfg", "rp-d", 1);
		ops.initHSMPool("rp-pool");
		// rp-a wins the tie and stays lent for the whole test, so the later borrow can never use
		// it.
		assertEquals("rp-a", ops.getBestHSM("rp-pool").getHsmID());
		HSMHandle b = ops.getBestHSM("rp-pool");
		HSMHandle c = ops.getBestHSM("rp-pool");
		// Both are returned as broken, which leaves no available HSM.
		ops.putBestHSM("rp-pool", b, false);
		ops.putBestHSM("rp-pool", c, false);
		// close waits for accept to stop, so any reopen of rp-b fails.
		deviceB.close();
		BlockingCrypto.armed = true;
		FutureTask<HSMHandle> borrow = new FutureTask<HSMHandle>(() -> ops.getBestHSM("rp-pool"));
		new Thread(borrow).start();
		// 修复正在rp-c的测试会话上等待，此时不持锁，池可以变动
		assertTrue(BlockingCrypto.entered.await(5, TimeUnit.SECONDS));
		ops.addHSM2Pool("rp-pool", "rp-d");
		BlockingCrypto.release.countDown();
		// The borrow gets the repaired rp-c. rp-b stays at 0 because its device refused, and rp-c
		// is back at 1.
		assertEquals("rp-c", borrow.get().getHsmID());
		assertEquals(Integer.valueOf(0), ops.getHSMRunInfo("rp-pool", "rp-b").getStatus());
		assertEquals(Integer.valueOf(1), ops.getHSMRunInfo("rp-pool", "rp-c").getStatus());
	}
}
