/*
 * Builds a cipher driver by loading the named class with Class.forName, calling its no-argument
 * constructor and casting the result to CipherInterface. Each reflection failure is logged with
 * the class name and rethrown unchanged.
 */
package com.symetor.hsmpool.util;

import com.symetor.crypto.CipherInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  加密机设备驱动加载器
 */
public class LoaderHSMDevice {
	private static final Log logger = LogFactory.getLog(LoaderHSMDevice.class);
    public CipherInterface getClassInstance(String hsmDeviceName)throws InstantiationException,
    																IllegalAccessException,
    																ClassNotFoundException {
    	try{
            // A class that does not implement CipherInterface fails the cast with
            // ClassCastException, which is not logged here.
            return (CipherInterface)Class.forName(hsmDeviceName).newInstance();
        }
        catch (InstantiationException ise) {
        	logger.error("实例化类["+hsmDeviceName+"]错误.["+ise.getMessage()+"]");
        	throw ise;
        } catch (IllegalAccessException iae) {
        	logger.error("实例化类["+hsmDeviceName+"]错误.["+iae.getMessage()+"]");
            throw iae;
        } catch(ClassNotFoundException cne){
        	logger.error("实例化类["+hsmDeviceName+"]错误.["+cne.getMessage()+"]");
            throw cne;
        }       
    }
}
