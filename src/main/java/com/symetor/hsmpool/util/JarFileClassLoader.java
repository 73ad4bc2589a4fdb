/*
 * Opens the jar at the given path and scans its entries for a class whose fully qualified name
 * ends in a dot plus Constant.CRYPTOCLASSNAME. It loads that class through a new URLClassLoader
 * rooted at the jar. On a normal return the jar is closed first, and any failure to open or load
 * is logged and gives null.
 */
package com.symetor.hsmpool.util;

import com.symetor.hsmpool.common.Constant;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * jar文件类加载器(从jar包中加载NisCrypto类)
 */
public class JarFileClassLoader {
    private static final Log logger = LogFactory.getLog(JarFileClassLoader.class);

    /**
     * Returns null when the jar cannot be opened, holds no matching class, or loading fails; a
     * MalformedURLException from building the URL goes to the caller.
     */
    public Class loadClass(String jarFileName) throws MalformedURLException {
        Class c = null;
        JarFile jarFile = null;
        // 从JAR包形成jar文件
        try {
            jarFile = new JarFile(jarFileName);
        } catch (IOException ioe) {
            logger.error("从文件[" + jarFileName
                    + "]创建JarFile出错.[" + ioe.getMessage() + "]");
            return null;
        }

        // Reassigned for each class entry, so after the loop it is true only if the loop broke on
        // a match.
        boolean isContian = false;
        Enumeration<JarEntry> en = jarFile.entries();
        while (en.hasMoreElements()) {
            JarEntry je = en.nextElement();

            String name = je.getName();
            // 将类名中的'/'转换为'.',并且只寻找".class"文件
            String replaceName = name.replace('/', '.');
            // Skips directories and resources: "com/x/Foo.class" becomes "com.x.Foo.class" with an
            // index above 0 and passes, while "META-INF/" gives -1.
            if (replaceName.lastIndexOf(".class") <= 0) {
                continue;
            }

            // 转换类名
            String className = je.getName().substring(0,
                    je.getName().length() - ".class".length()).replace('/', '.');

            // 根据类名分析jar包中是否存在NisCrypto类
            isContian = className.endsWith("." + Constant.CRYPTOCLASSNAME);
            // Because a dot is required before the name, a class in the default package never
            // matches.
            if(!isContian){
                continue;
            }
            // 将URL初始化为jar文件

            StringBuffer urlFile = new StringBuffer();
            urlFile.append("file:").append(jarFileName);
            URL url = new URL(urlFile.toString());

            // 用URLClassLoader来加载URL中指定的.class文件
            URLClassLoader classLoader = new URLClassLoader(
                    new URL[]{url});

            // 加载ClassName类
            try {
                c = classLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                logger.error("加载类[" + className + "]出错["
                        + e.getMessage() + "]");
                break; // c仍为null，在下面关闭jar文件后返回
            }
            // Stops at the first match, so later entries are never examined.
            break;
        }
        if (!isContian) {
            logger.error("jar包[" + jarFileName + "]中不存在类["
                    + Constant.CRYPTOCLASSNAME + "]错误");
        }
        try {
            jarFile.close();
        } catch (IOException ioe) {
            logger.error("关闭jar文件[" + jarFileName + "]出错.[" + ioe.getMessage() + "]");
        }
        return c;
    }

}
