/*
 * Writes throwaway jars into a temporary folder. It checks that the jar class loader finds
 * NisCrypto in a jar, returns null when the jar lacks it or the file does not exist, and leaves no
 * descriptor open on the jar.
 */
package com.symetor.hsmpool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.symetor.crypto.stub.NisCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarFileClassLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String jar(boolean withNisCrypto) throws Exception {
		File file = folder.newFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			// A directory entry and an empty class entry come first, so the loader meets entries
			// other than NisCrypto.
			out.putNextEntry(new JarEntry("com/"));
			out.putNextEntry(new JarEntry("other/Other.class"));
			if (withNisCrypto) {
				out.putNextEntry(new JarEntry("com/symetor/crypto/stub/NisCrypto.class"));
				// The entry holds NisCrypto's compiled bytes from the test class path, copied in 4
				// KB chunks.
				try (InputStream in = NisCrypto.class.getResourceAsStream("NisCrypto.class")) {
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				}
			}
		}
		return file.getPath();
	}

	@Test
	public void loadsNisCryptoOutOfAJar() throws Exception {
		// loadClass takes a jar path, not a class name.
		assertEquals("com.symetor.crypto.stub.NisCrypto", new JarFileClassLoader().loadClass(jar(true)).getName());
	}

	@Test
	public void jarWithoutNisCryptoOrMissingFileGivesNull() throws Exception {
		File jar = new File(jar(false));
		assertNull(new JarFileClassLoader().loadClass(jar.getPath()));
		// /proc/self/fd lists this process's open descriptors on Linux; none may resolve to the
		// jar.
		for (File fd : new File("/proc/self/fd").listFiles()) { // jar文件已关闭
			assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
		}
		assertNull(new JarFileClassLoader().loadClass(new File(folder.getRoot(), "none.jar").getPath()));
	}
}
