package zero.cics.entrypoints;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 通过JNA调用libc的本地函数<br>
 */
public class NativeUtils {
	private interface CLibrary extends Library {
		int umask(int mask);
	}

	private static final CLibrary LIBC = Native.load("c", CLibrary.class);

	/**
	 * 设置当前进程的umask
	 * 
	 * @param mask
	 */
	public void setUmask(int mask) {
		LIBC.umask(mask);
	}
}
