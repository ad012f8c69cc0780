/*
 * Routes caught exceptions to the shared updater logger, with SEVERE as the default level, and
 * also prints the stack trace when Debug reports it is enabled.
 */
package zero.cics.updater;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 记录捕获的异常<br>
 */
public class ExceptionCatched {
    private static Logger LOGGER = UpdateLogger.getInstance();
    public static void logException(Exception e) {
        logException(Level.SEVERE, e);
    }
    
    public static void logException(Level l, Exception e) {
        LOGGER.log(l,"Updater.ExceptionCatched",e.toString() + e.getMessage());
        if(Debug.isEnable())
            e.printStackTrace();
    }
}
