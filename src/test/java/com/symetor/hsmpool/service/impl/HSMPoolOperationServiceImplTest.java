/*
 * Exercises the pool operation service against TestDevice listeners and counts live TCP
 * connections to tell whether sessions were really opened or closed. It covers init, choosing and
 * lending sessions, blocking until a session comes back, returning usable and broken sessions,
 * adding and removing HSMs at run time, run info, and shutdown. In run info, status 1 is read as
 * available and 0 as unavailable, and currentConnectionNum counts lent sessions.
 */
package com.symetor.hsmpool.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.symetor.crypto.CryptoException;
import com.symetor.hsmpool.entity.HSMHandle;
import com.symetor.hsmpool.entity.HSMRunInfo;
import com.symetor.hsmpool.service.HSMPoolOperationService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HSMPoolOperationServiceImplTest {

	private final HSMPoolOperationService ops = new HSMPoolOperationServiceImpl();

	/**
	 * 在另一个线程中调用getBestHSM，返回时该线程已在条件等待中
	 */
	private FutureTask<HSMHandle> waitForBestHSM(String hsmPoolID) throws InterruptedException {
		FutureTask<HSMHandle> waiter = new FutureTask<HSMHandle>(() -> ops.getBestHSM(hsmPoolID));
		Thread t = new Thread(waiter);
		t.start();
		// The loop has no limit of its own; if the borrow never reaches a timed wait, the timeout
		// on the calling test ends it.
		while (t.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		return waiter;
	}

	@Test
	public void initOpensEverySessionOfEveryHSM() throws Exception {
		TestDevice device = new TestDevice();
		device.register("op-init", "op-init-h", 3);
		ops.initHSMPool("op-init");
		// All three sessions, the full maxConnectionNum, are opened at init rather than on first
		// borrow.
		assertEquals(3, device.openSessions(3));
		HSMRunInfo hri = ops.getHSMRunInfo("op-init", "op-init-h");
		assertEquals(Integer.valueOf(1), hri.getStatus());
		// Nothing is lent yet, so the count is 0 even though three connections are open.
		assertEquals(Integer.valueOf(0), hri.getCurrentConnectionNum());
	}

	@Test
	public void initOfAnExistingPoolAddsEachOfItsHSMsOnce() throws Exception {
		TestDevice device = new TestDevice();
		device.register("op-cfg", "op-re-x", 1);
		device.register("op-re", "op-re-h", 2);
		// op-re-x is configured under op-cfg only; adding it by hand gives op-re a second HSM
		// before init.
		ops.addHSM2Pool("op-re", "op-re-x");
		ops.initHSMPool("op-re");
		ops.initHSMPool("op-re");
		// op-re-h has two free sessions against op-re-x's one, so it is chosen, and its count of 1
		// shows a single lent session after the double init.
		assertEquals("op-re-h", ops.getBestHSM("op-re").getHsmID());
		assertEquals(Integer.valueOf(1), ops.getHSMRunInfo("op-re", "op-re-h").getCurrentConnectionNum());
	}

	@Test
	public void initWithUnknownDriverClassThrows() throws Exception {
		// The test relies on register returning the stored config object, so the library change
		// reaches init; the unknown class surfaces as CryptoException.
		new TestDevice().register("op-nodrv", "op-nodrv-h", 1).setLibrary("no.such.Driver");
		assertThrows(CryptoException.class, () -> ops.initHSMPool("op-nodrv"));
	}

	@Test
	public void getBestHSMTakesFromHSMWithMostFreeSessionsEarliestOnTie() throws Exception {
		TestDevice device = new TestDevice();
		device.register("op-best", "op-best-h1", 1);
		device.register("op-best", "op-best-h2", 2);
		ops.initHSMPool("op-best");
		// h2 has two free sessions and h1 has one, so h2 goes first; then both have one free and
		// the tie goes to h1, which was registered first.
		assertEquals("op-best-h2", ops.getBestHSM("op-best").getHsmID());
		assertEquals("op-best-h1", ops.getBestHSM("op-best").getHsmID());
		// A pool that was never initialized throws instead of waiting.
		assertThrows(CryptoException.class, () -> ops.getBestHSM("op-unknown"));
	}

	@Test(timeout = 10000)
	public void getBestHSMWaitsUntilASessionIsPutBack() throws Exception {
		new TestDevice().register("op-wait", "op-wait-h", 1);
		ops.initHSMPool("op-wait");
		// Takes the only session, so the next borrow has to wait.
		HSMHandle handle = ops.getBestHSM("op-wait");
		FutureTask<HSMHandle> waiter = waitForBestHSM("op-wait");
		ops.putBestHSM("op-wait", handle, true);
		// The waiter receives the returned handle itself, not a newly opened session.
		assertSame(handle, waiter.get());
	}

	@Test
	public void putBestHSMReturnsSessionAndBrokenOneMakesHSMUnavailable() throws Exception {
		new TestDevice().register("op-put", "op-put-h", 2);
		ops.initHSMPool("op-put");
		ops.putBestHSM("op-put", ops.getBestHSM("op-put"), true);
		HSMRunInfo hri = ops.getHSMRunInfo("op-put", "op-put-h");
		assertEquals(Integer.valueOf(0), hri.getCurrentConnectionNum());
		assertEquals(Integer.valueOf(1), hri.getStatus());
		// Returned as broken: the lent count still drops to 0, but status becomes 0 even though
		// the second session was free.
		ops.putBestHSM("op-put", ops.getBestHSM("op-put"), false);
		hri = ops.getHSMRunInfo("op-put", "op-put-h");
		assertEquals(Integer.valueOf(0), hri.getCurrentConnectionNum());
		assertEquals(Integer.valueOf(0), hri.getStatus());
	}

	@Test
	public void addHSM2PoolCreatesPoolOnceAndNeedsAConfig() throws Exception {
		TestDevice device = new TestDevice();
		// The config sits under op-cfg, a pool that is never initialized, so addHSM2Pool finds the
		// config by HSM ID alone.
		device.register("op-cfg", "op-add-h", 1);
		ops.addHSM2Pool("op-add", "op-add-h");
		ops.addHSM2Pool("op-add", "op-add-h");
		// The second add opens no extra connection: the listener still counts one.
		assertEquals(1, device.openSessions(1));
		ops.getBestHSM("op-add");
		// 重复添加的加密机会以满连接数覆盖这里的运行信息
		assertEquals(Integer.valueOf(1), ops.getHSMRunInfo("op-add", "op-add-h").getCurrentConnectionNum());
		// An HSM with no config cannot be added.
		assertThrows(CryptoException.class, () -> ops.addHSM2Pool("op-add", "op-add-none"));
	}

	@Test
	public void deleteHSMFromPoolClosesEverySessionAndRemovesIt() throws Exception {
		TestDevice device = new TestDevice();
		device.register("op-del", "op-del-h", 4);
		ops.initHSMPool("op-del");
		assertEquals(4, device.openSessions(4));
		ops.deleteHSMFromPool("op-del", "op-del-h");
		assertEquals(0, device.openSessions(0));
		// After removal, run info comes back as an object with no hsmID rather than null.
		assertNull(ops.getHSMRunInfo("op-del", "op-del-h").getHsmID());
		// Removing it again, or removing it from an unknown pool, throws.
		assertThrows(CryptoException.class, () -> ops.deleteHSMFromPool("op-del", "op-del-h"));
		assertThrows(CryptoException.class, () -> ops.deleteHSMFromPool("op-unknown", "op-del-h"));
	}

	@Test
	public void runInfoCountsBorrowedSessionsAndPressure() throws Exception {
		new TestDevice().register("op-run", "op-run-h", 3);
		ops.initHSMPool("op-run");
		ops.getBestHSM("op-run");
		HSMRunInfo hri = ops.getHSMRunInfo("op-run", "op-run-h");
		assertEquals("op-run-h", hri.getHsmID());
		assertEquals(Integer.valueOf(1), hri.getCurrentConnectionNum());
		// With capability 100, maxConnectionNum 3 and one session lent, the expected pressure is
		// 100 - 2 = 98; two sessions remain free.
		assertEquals(Integer.valueOf(100 - 2), hri.getPressure());
		assertEquals(Integer.valueOf(1), hri.getStatus());
		assertThrows(CryptoException.class, () -> ops.getHSMRunInfo("op-unknown", "op-run-h"));
	}

	@Test
	public void finalHSMPoolClosesEverySessionAndMarksHSMUnavailable() throws Exception {
		TestDevice device = new TestDevice();
		device.register("op-final", "op-final-h", 4);
		ops.initHSMPool("op-final");
		assertEquals(4, device.openSessions(4));
		ops.finalHSMPool("op-final");
		assertEquals(0, device.openSessions(0));
		HSMRunInfo hri = ops.getHSMRunInfo("op-final", "op-final-h");
		// After shutdown the count reads 4, the full maximum, although nothing was borrowed.
		assertEquals(Integer.valueOf(4), hri.getCurrentConnectionNum());
		assertEquals(Integer.valueOf(0), hri.getStatus());
		assertThrows(CryptoException.class, () -> ops.finalHSMPool("op-unknown"));
	}

	@Test(timeout = 10000)
	public void finalHSMPoolWakesWaitersWithAnError() throws Exception {
		new TestDevice().register("op-wake", "op-wake-h", 1);
		ops.initHSMPool("op-wake");
		// The only session stays lent, so the second borrow blocks until finalHSMPool runs.
		ops.getBestHSM("op-wake");
		FutureTask<HSMHandle> waiter = waitForBestHSM("op-wake");
		ops.finalHSMPool("op-wake");
		try {
			waiter.get();
			fail("等待的线程应得到CryptoException");
		} catch (ExecutionException e) {
			// FutureTask wraps the borrow's CryptoException in ExecutionException.
			assertTrue(e.getCause() instanceof CryptoException);
		}
	}
}
