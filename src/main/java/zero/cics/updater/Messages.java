/*
 * Looks up message text by key in one resource bundle, loaded once at class initialization; an
 * absent key makes getString throw.
 */
package zero.cics.updater;

import java.util.ResourceBundle;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 读取消息资源包中的文本<br>
 */
public class Messages {
	/**
	 * This is package-visible so that UpdateLogger binds its logger to the same bundle.
	 */
	static final String BUNDLE_NAME = "zero.cics.updater.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
