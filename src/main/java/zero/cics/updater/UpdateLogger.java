/*
 * Supplies one shared logger tied to the message bundle, so callers log bundle keys that are shown
 * as their text.
 */
package zero.cics.updater;

import java.util.logging.Logger;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 提供带资源包的日志对象，日志中的键输出为对应的消息<br>
 */
public class UpdateLogger {
	private static final Logger LOGGER = Logger.getLogger("zero.cics.updater",
			Messages.BUNDLE_NAME);

	public static Logger getInstance() {
		return LOGGER;
	}
}
