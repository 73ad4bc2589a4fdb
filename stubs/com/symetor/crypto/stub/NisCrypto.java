package com.symetor.crypto.stub;

import com.symetor.crypto.CipherInterface;
import com.symetor.crypto.CryptoException;
import com.symetor.crypto.DeviceHandle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 替身：代替加密机厂商的驱动（真实加密机与其驱动在此无法获得），只供测试和示例使用。
 * 一个会话就是到加密机ip:port的一条TCP连接，任何TCP监听端口都可充当加密机。
 */
public class NisCrypto implements CipherInterface {

	/**
	 * 一条TCP连接构成的会话
	 */
	static class Session implements DeviceHandle {
		final Socket socket = new Socket();
	}

	public DeviceHandle openSession(String ip, int port, int timeout) throws CryptoException {
		Session session = new Session();
		try {
			session.socket.connect(new InetSocketAddress(ip, port), timeout * 1000);
		} catch (IOException e) {
			throw new CryptoException("连接加密机[" + ip + ":" + port + "]失败[" + e.getMessage() + "]", e);
		}
		return session;
	}

	public void closeSession(DeviceHandle handle) throws CryptoException {
		try {
			((Session) handle).socket.close();
		} catch (IOException e) {
			throw new CryptoException("关闭加密机会话失败[" + e.getMessage() + "]", e);
		}
	}
}
