/*
 * Holds one process-wide trace switch, off by default; log prints a message to standard output
 * only while the switch is on.
 */
package zero.cics.updater;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 调试开关，打开时在标准输出打印跟踪信息<br>
 */
public class Debug {
	private static boolean enable = false;

	public static void enable(boolean on) {
		enable = on;
	}

	public static boolean isEnable() {
		return enable;
	}

	public static void log(String msg) {
		if (enable) {
			System.out.println(msg);
		}
	}
}
