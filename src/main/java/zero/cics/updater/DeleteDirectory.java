package zero.cics.updater;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 递归删除文件或文件夹<br>
 */
public class DeleteDirectory {
	/**
	 * 删除文件，或文件夹及其全部内容
	 * 
	 * @param path
	 * @return 全部删除成功时返回true
	 * @throws FileNotFoundException 路径不存在时
	 */
	public static boolean deleteRecursive(File path) throws FileNotFoundException {
		if (!path.exists()) {
			throw new FileNotFoundException(path.getAbsolutePath());
		}
		boolean ret = true;
		if (path.isDirectory()) {
			for (File f : path.listFiles()) {
				ret = deleteRecursive(f) && ret;
			}
		}
		Debug.log("Deleting " + path.getAbsolutePath());
		return ret && path.delete();
	}
}
