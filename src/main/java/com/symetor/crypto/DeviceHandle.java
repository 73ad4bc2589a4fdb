package com.symetor.crypto;

/**
 * @description 加解密机驱动打开的一个会话
 */
public interface DeviceHandle {
}
