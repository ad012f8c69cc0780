/*
 * Entry point of the updater. It reads DEBUG and ZERO_HOME from the environment, checks that
 * resolved.properties and resolve.history exist under ZERO_HOME, takes the zero.cics.natives path
 * from resolved.properties, and validates the mode, version and module path arguments. It then
 * takes an exclusive lock on ZERO_HOME/update.lock and passes the collected values to
 * Updater.performUpdating. Afterwards it releases and deletes the lock, creates ZERO_HOME/.needup
 * and exits with the resulting code. A failed check exits at once with 601, 602, 604 or 605,
 * before any lock or flag file is touched.
 */
package zero.cics.updater;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cics.entrypoints.NativeUtils;

public class Main {

	private static Logger LOGGER = UpdateLogger.getInstance();
	private static final int UMASK_OWNER_RW_GROUP_RW = 6;
	private static final NativeUtils nativeUtils = new NativeUtils();
	public static void main(String[] args) {
		int rc = 0;
		//初始化Debug开关
		String debug = System.getenv("DEBUG");
		// Debug turns on only when DEBUG, trimmed and lower-cased, equals "on" or "yes". For
		// example, " ON " enables it, while "true" or an unset variable leaves it off.
		if(debug==null){
			Debug.enable(false);
		}else if (debug.trim().toLowerCase().equals("on")
				|| debug.trim().toLowerCase().equals("yes")) {
			Debug.enable(true);
		} else {
			Debug.enable(false);
		}
		//打印参数表，方便调试
		Debug.log("Print the args:");
		
		for (int i=0;i<args.length;i++) {
			Debug.log("args[" + i + "]: " + args[i]);
		}
		
		//　获取zero的根目录
		String zero_home = System.getenv("ZERO_HOME");
		// An unset, empty or whitespace-only ZERO_HOME stops the run with 601.
		if (zero_home == null || zero_home.trim().equals("")) {
			//failed to get zero home
		   	LOGGER.log(Level.SEVERE, "Updater.ZeroHomeNotFound");
			exitWithReturnCode(601);
			return;
		}
		
		//设置umask，以确保生成新文件时其权限为660
		nativeUtils.setUmask(UMASK_OWNER_RW_GROUP_RW);
		
		//检测相关文件是否存在，主要包括：
		//1. $ZERO_HOME/.zero/private/resolved.properties
		//包括当前zero的module路径等重要信息
		//2. $ZERO_HOME/.zero/shared/resolve.history
		File zrp = new File(zero_home + "/.zero/private/resolved.properties");
		Debug.log("checking " + zrp.getAbsolutePath());
		// Only existence is checked at this point; the file is parsed further below.
		if(!zrp.exists()){
			LOGGER.log(Level.SEVERE, "Updater.FileNotFound", zrp.getAbsolutePath());
			exitWithReturnCode(604);
			return;
		}
		
		File zrh = new File(zero_home
				+ "/.zero/shared/resolve.history");
		Debug.log("Checking " + zrh.getAbsolutePath());
		if(!zrh.exists()){
			LOGGER.log(Level.SEVERE, "Updater.FileNotFound", zrh.getAbsolutePath());
			exitWithReturnCode(605);
			return;
		}

		//现有zero module路径
		String cur_module_path = "";
		Properties zrp_prop = FileUtility.readProperties(zrp);
		if(zrp_prop==null){
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", zrp.getAbsolutePath());
			exitWithReturnCode(604);
			return;
		}else{
			Debug.log("Now reading " + zrp.getAbsolutePath());
			cur_module_path = zrp_prop.getProperty("zero.cics.natives");
			// A missing zero.cics.natives key exits with 604, while a key whose path does not
			// exist on disk exits with 602.
			if(cur_module_path==null){
				LOGGER.log(Level.SEVERE, "Updater.ReadFileError", "zero.cics.natives not found in " + zrp.getAbsolutePath());
				exitWithReturnCode(604);
				return;
			}
			Debug.log("The zero.cics.natives path is:" + cur_module_path);
			if(!FileUtility.checkExist(cur_module_path)){
				LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter7"));
				exitWithReturnCode(602);
				return;
			}
		}
		
		//参数过多，直接报错退出
		if(args.length>4){
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter0"));
			exitWithReturnCode(602);
			return ;
		}
		
		//初始化参数
		//当前版本
		String current_version = "";
		//上次版本
		String last_version = "";
		//当前运行模式安装或升级
		String mode = "";
		//上次版本路径
		String last_module_path="";
		for (int i = 0; i < args.length; i++) {
			// Arguments are trimmed before matching. mode, current-version and last-version need
			// at least one non-space character after '=', while last-module-path may be empty.
			// Arguments that match no key are ignored, so "mode=" leaves mode empty and the run
			// ends with 602 below.
			if (args[i].trim().matches("mode=\\S+")) {
				mode = args[i].trim().substring("mode=".length());
				// matches tests the whole string, so only exactly install or update pass;
				// "updates" fails with 602.
				if(!mode.matches("(install)|(update)")){
					//wrong mode, mode must be install or update
					LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter1"));
					exitWithReturnCode(602);
					return;
				}
				
			}else if (args[i].trim().matches("current-version=\\S+")) {
				current_version = args[i].trim().substring("current-version=".length());
			} else if (args[i].trim().matches("last-version=\\S+")) {
				last_version = args[i].trim().substring("last-version=".length());
			} else if (args[i].trim().matches("last-module-path=.*")) {
				last_module_path = args[i].trim().substring("last-module-path=".length());
			}
		}
		if(mode.equals("")){
			//miss a mode parameter
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter2"));
			exitWithReturnCode(602);
			return;
		}
		if(current_version.equals("")){
			//miss a current-verion which is parameter
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter3"));
			exitWithReturnCode(602);
			return;
		}
		
		// last-version, and a last-module-path that exists on disk, are required only in update
		// mode.
		if(mode.equals("update")&&last_version.equals("")){
			//miss a last-version which is parameter
			LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter4"));
			exitWithReturnCode(602);
			return;
		}
		
		if (mode.equals("update")) {
			if (last_module_path.equals("")) {
				LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter6"));
				exitWithReturnCode(602);
				return;
			} 
			
			if (!FileUtility.checkExist(last_module_path)) {
				LOGGER.log(Level.SEVERE, "Updater.WrongParameter", Messages.getString("Main.WrongParameter5"));
				exitWithReturnCode(602);
				return;
			}
			
		}
			
		//生成锁文件，以防止出现并发更新
		Debug.log("current_version: " + current_version);
		Debug.log("last_version: " + last_version);
		Debug.log("mode: " + mode);
		Debug.log("last-module-path: " + last_module_path);

		Debug.log("==================================================");
		Debug.log("The zero.cics.updater.Updater is started...");
		
		Debug.log("The ZERO_HOME is: " + zero_home);
		Debug.log("Print the args...");
		for(int i=0;i<args.length;i++)
		{
			Debug.log("args[" + i +"]: "+args[i]);
		}
		
		
		// The lock file sits directly under ZERO_HOME, so concurrent runs against the same
		// ZERO_HOME contend for the same file.
		String lockfilepath = zero_home+"/update.lock";
		File lockfile = null;
		FileChannel lockfilechannel = null;
		FileLock locker = null;
		try {
			lockfile = new File(lockfilepath);
			// Opening in "rw" mode creates the file if it is absent. Any exception here or from
			// the update, other than OverlappingFileLockException, sets rc to 615.
			lockfilechannel = new RandomAccessFile(lockfile, "rw").getChannel();
			try {
				Debug.log("Trying to lock the file: "
						+ lockfile.getAbsolutePath());
				// Returns null when another process holds the lock; rc is then 614.
				locker = lockfilechannel.tryLock();
				if (locker != null) {
					Debug.log("Got the lock and will perform the updating...");
					// The update runs only while the lock is held, and its return code becomes the
					// exit code.
					Updater updater = new Updater(current_version,last_version,cur_module_path,last_module_path,mode);
					rc =  updater.performUpdating();
					if(rc==0){
						LOGGER.log(Level.INFO, "Updater.UpdateSuccess",current_version);
					}else{
						LOGGER.log(Level.SEVERE, "Updater.UpdateFailed",rc);
					}
					} else {
					LOGGER.log(Level.SEVERE, "Updater.LockFileIsLocked",lockfilepath);
					rc = 614;
				}
			} catch (OverlappingFileLockException e) {
				LOGGER.log(Level.SEVERE, "Updater.LockFileIsLocked",lockfilepath);
				rc = 614;
			}

		} catch (Exception e) {
			ExceptionCatched.logException(Level.SEVERE, e);
			rc = 615;
		} finally {
			// The lock is released and the channel closed before the file is deleted. Only the run
			// that held the lock deletes the file.
			try {
				if (locker != null) {
					locker.release();
				}
				if (lockfilechannel != null) {
					lockfilechannel.close();
				}
				if (locker != null) {
					if(!lockfile.delete()){
						
						LOGGER.log(Level.INFO, "Updater.LockFileNotDeleted",lockfile.getAbsolutePath());
					}
				}
			} catch (IOException e) {
				ExceptionCatched.logException(Level.SEVERE, e);
			}
		}

		Debug.log("The Updater is about to exit...");
			
		//标记需要更新
		File needupfile = new File(zero_home + "/.needup");
		Debug.log("Mark the update flag: " + needupfile.getAbsolutePath());
		try {
			if (!needupfile.exists()) {
				if (!needupfile.createNewFile()) {
					LOGGER.log(Level.SEVERE, "Updater.CreateFileFailed",needupfile.getAbsolutePath());
				}
				Debug.log("The needup file is created: " + needupfile.getAbsolutePath());
			} else {
				Debug.log("File exist:" + needupfile.getAbsolutePath());
			}
		} catch (IOException e) {
			ExceptionCatched.logException(e);
		}
		Debug.log("==================================================");
		exitWithReturnCode(rc);
	}
	
	/**
	 * Nonzero codes are logged at SEVERE before exiting. System.exit does not return, so the final
	 * exit(0) is reached only for rc 0.
	 */
	public static void exitWithReturnCode(int rc){
		if(rc != 0){
			LOGGER.log(Level.SEVERE, "Updater.ExitWithReturnCode", rc);
			System.exit(rc);	
		}
		System.exit(0);
	}
}
