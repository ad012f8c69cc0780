package zero.cics.updater;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 常量定义<br>
 */
public class Constants {
	public static final String LINE_SEP = System.getProperty("line.separator");
}
