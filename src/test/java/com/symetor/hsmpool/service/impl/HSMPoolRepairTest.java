package com.symetor.hsmpool.service.impl;

import static org.junit.Assert.assertEquals;

import com.symetor.hsmpool.entity.HSMHandle;
import com.symetor.hsmpool.service.HSMPoolOperationService;

import org.junit.Test;

/**
 * 修复的节流状态是静态的（每30秒放行一次），所以此类在自己的JVM中只触发一次修复
 */
public class HSMPoolRepairTest {

	private final HSMPoolOperationService ops = new HSMPoolOperationServiceImpl();

	@Test
	public void nextBorrowRepairsHSMsWhoseDeviceAnswersOnly() throws Exception {
		TestDevice deviceB = new TestDevice();
		new TestDevice().register("rp-pool", "rp-a", 1);
		deviceB.register("rp-pool", "rp-b", 1);
		new TestDevice().register("rp-pool", "rp-c", 1);
		ops.initHSMPool("rp-pool");
		assertEquals("rp-a", ops.getBestHSM("rp-pool").getHsmID());
		HSMHandle b = ops.getBestHSM("rp-pool");
		HSMHandle c = ops.getBestHSM("rp-pool");
		ops.putBestHSM("rp-pool", b, false);
		ops.putBestHSM("rp-pool", c, false);
		deviceB.close();
		assertEquals("rp-c", ops.getBestHSM("rp-pool").getHsmID());
		assertEquals(Integer.valueOf(0), ops.getHSMRunInfo("rp-pool", "rp-b").getStatus());
		assertEquals(Integer.valueOf(1), ops.getHSMRunInfo("rp-pool", "rp-c").getStatus());
	}
}
