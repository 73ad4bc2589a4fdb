/*
 * Checks that getClassInstance builds a driver from a class name and rethrows
 * ClassNotFoundException for an unknown one.
 */
package com.symetor.hsmpool.util;

import static org.junit.Assert.assertTrue;

import com.symetor.crypto.stub.NisCrypto;

import org.junit.Test;

public class LoaderHSMDeviceTest {

	@Test
	public void createsDriverByClassName() throws Exception {
		assertTrue(new LoaderHSMDevice().getClassInstance("com.symetor.crypto.stub.NisCrypto") instanceof NisCrypto);
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownClassNameIsRethrown() throws Exception {
		new LoaderHSMDevice().getClassInstance("no.such.Driver");
	}
}
