/*
 * Installs or upgrades a module's native files into the application's private natives folder under
 * ZERO_HOME. In update mode, performUpdating first deletes from that folder each top-level entry
 * whose name appears in the last version's module folder. It then copies the current module folder
 * into the natives folder recursively and runs chmod -R ug+x on the result. It returns 0 or a 6xx
 * code, which may come straight from FileUtility or ShellUtility.
 */
package zero.cics.updater;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 安装或升级应用中的natives模块<br>
 */
public class Updater {
	private static Logger LOGGER = UpdateLogger.getInstance();
	private String current_version;
	private String last_version;
	private String cur_module_path;
	private String last_module_path;
	private String mode;
	// 应用自己的natives拷贝：$ZERO_HOME/.zero/private/natives
	private File natives_dir;

	public Updater(String current_version, String last_version,
			String cur_module_path, String last_module_path, String mode) {
		this.current_version = current_version;
		this.last_version = last_version;
		this.cur_module_path = cur_module_path;
		this.last_module_path = last_module_path;
		this.mode = mode;
		this.natives_dir = new File(System.getenv("ZERO_HOME")
				+ "/.zero/private/natives");
	}

	/**
	 * 执行安装或升级
	 * 
	 * @return 0成功，否则为6xx错误码
	 */
	public int performUpdating() {
		int rc = 0;
		Debug.log("The natives folder is: " + natives_dir.getAbsolutePath());
		//升级时先删除上次版本的文件
		if (mode.equals("update")) {
			Debug.log("Removing the files of version " + last_version
					+ " from: " + last_module_path);
			// Only names directly under the last module folder are matched, so each removal takes
			// a whole file or subtree from natives. Names that are not present in natives are
			// skipped.
			for (File f : new File(last_module_path).listFiles()) {
				File old = new File(natives_dir, f.getName());
				if (old.exists() && !FileUtility.deleteDirectory(old.getAbsolutePath())) {
					LOGGER.log(Level.SEVERE, "Updater.DeleteFileFailed", old.getAbsolutePath());
					// The first failed removal ends the run before anything is copied.
					return 609;
				}
			}
		}
		//拷贝当前版本的文件
		Debug.log("Copying the files of version " + current_version + " from: "
				+ cur_module_path);
		// A copy error stops the run before chmod and leaves any files already copied in place.
		rc = copyModule(new File(cur_module_path), natives_dir);
		if (rc != 0) {
			return rc;
		}
		//使所有者和组可以执行
		ShellUtility shell = new ShellUtility();
		// This rc is ShellUtility's own result for launching the command. The command's exit
		// status is checked separately through getExitValue below.
		rc = shell.executeCommand(new String[] { "chmod", "-R", "ug+x",
				natives_dir.getAbsolutePath() });
		if (rc != 0) {
			return rc;
		}
		if (shell.getExitValue() != 0) {
			LOGGER.log(Level.SEVERE, "Updater.ExeuateShellFailed", shell.getStderrString());
			return 608;
		}
		return rc;
	}

	/**
	 * 将source下的每个文件拷贝到dest下相同的相对路径
	 * 
	 * @return 0成功，否则为copyFile的错误码
	 */
	private int copyModule(File source, File dest) {
		// A non-directory is copied as a leaf. For module/lib/a.so the target is natives/lib/a.so,
		// built by appending each name on the way down.
		if (!source.isDirectory()) {
			Debug.log("Copying " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
			return FileUtility.copyFile(source, dest);
		}
		// Returns the first nonzero code and leaves later siblings uncopied. An empty directory
		// copies nothing and creates no target.
		for (File f : source.listFiles()) {
			int rc = copyModule(f, new File(dest, f.getName()));
			if (rc != 0) {
				return rc;
			}
		}
		return 0;
	}
}
