/*
 * Static file helpers for the updater: an existence check, recursive directory deletion,
 * channel-based copying, and reading a whole file or a properties file with a chosen charset.
 * Failures are not thrown. They are logged through the shared updater logger or ExceptionCatched,
 * and callers detect them by the return value: false, 610 or null. The one-argument readers use
 * ISO8859-1 as their charset.
 */
package zero.cics.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 一些文件工具函数<br>
 */
public class FileUtility {
	private static Logger LOGGER = UpdateLogger.getInstance();

	public static boolean checkExist(String filepath) {
		File f = new File(filepath);
		if (f.exists())
			return true;

		return false;
	}

	/**
	 * 删除文件夹
	 * 
	 * @param dirpath
	 * @return
	 */
	public static boolean deleteDirectory(String dirpath) {
		boolean ret = false;
		try {

			// Only FileNotFoundException is caught, logged at INFO and mapped to false; otherwise
			// the result is whatever deleteRecursive returns.
			ret = DeleteDirectory.deleteRecursive(new File(dirpath));
		} catch (FileNotFoundException e) {
			ExceptionCatched.logException(Level.INFO, e);
			ret = false;
		}
		return ret;
	}

	/**
	 * 文件拷贝
	 * 
	 * @param sourceFile
	 *            源文件
	 * @param destFile
	 *            目标文件
	 * @return 返回值同exe命令中的错误码
	 */
	public static int copyFile(File sourceFile, File destFile) {
		int rc = 0;

		// A missing source returns 610 before any directory or file is created at the destination.
		if (!sourceFile.exists()) {
			LOGGER.log(Level.WARNING, "Updater.FileNotFound", sourceFile
					.getAbsolutePath());
			rc = 610;
			return rc;
		}
		File destdir = destFile.getParentFile();
		// Parent directories are created first so the output stream can open; the mkdirs result is
		// not checked, so a failure surfaces later as an exception mapped to 610.
		if (!destdir.exists()) {
			destdir.mkdirs();
		}
		FileChannel source = null;
		FileInputStream instream = null;
		FileChannel destination = null;
		FileOutputStream outstream = null;

		try {
			if (!destFile.exists()) {
				destFile.createNewFile();
			}

			instream = new FileInputStream(sourceFile);
			source = instream.getChannel();

			outstream = new FileOutputStream(destFile);
			destination = outstream.getChannel();
			// FileOutputStream truncates an existing destination when it opens, and the copy then
			// writes source.size() bytes starting at position 0.
			destination.transferFrom(source, 0, source.size());
		} catch (Exception e) {
			ExceptionCatched.logException(Level.WARNING, e);
			rc = 610;

		} finally {
			// Each close has its own try, so a failure closing one resource still lets the others
			// close; close failures are only logged and leave rc unchanged.
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
				ExceptionCatched.logException(Level.WARNING, e);
			}
			try {
				if (destination != null) {
					destination.close();
				}
			} catch (IOException e) {
				ExceptionCatched.logException(Level.WARNING, e);
			}
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				ExceptionCatched.logException(Level.WARNING, e);
			}
			try {
				if (outstream != null) {
					outstream.close();
				}
			} catch (IOException e) {
				ExceptionCatched.logException(Level.WARNING, e);
			}
		}
		return rc;

	}

	/**
	 * 读取文件内容
	 * 
	 * @param file
	 * @return
	 */
	public static String readFileContent(File file) {
		return readFileContent(file, "ISO8859-1");
	}

	/**
	 * 使用指定编码读取文件内容
	 * 
	 * @param file
	 * @param encoding
	 * @return
	 */
	public static String readFileContent(File file, String encoding) {
		InputStream instream = null;
		InputStreamReader reader = null;
		String ret = null;
		try {

			instream = new FileInputStream(file);
			reader = new InputStreamReader(instream, encoding);
			long srclength = file.length();
			// The char buffer is sized from the byte length. With a single-byte charset such as
			// ISO8859-1, a 100-byte file decodes to 100 chars.
			char[] buffer = new char[(int) srclength];
			int readlen = reader.read(buffer);
			// A mismatch between the file length and the chars read is only logged, and the buffer
			// is still turned into the returned string.
			if (srclength != readlen) {
				LOGGER.log(Level.SEVERE, "Updater.ReadFileError", new Object[] {
						file.getAbsolutePath(),
						"File length: " + srclength + " bytes, but read: "
								+ readlen + " bytes." });
			}

			ret = new String(buffer);
			reader.close();
			instream.close();
		} catch (Exception e) {
			// Any exception, including an unsupported encoding name, makes the result null.
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", new Object[] {
					file.getAbsolutePath(),
					"Exception catched " + e.toString() + e.getMessage() });
			ret = null;
		} finally {
			// The reader and stream are closed here again so that they are closed on the exception
			// path too; close errors are ignored.
			try {
				if (reader != null) {
					reader.close();
				}
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}


	/**
	 * 使用默认编码ISO8859-1读取属性文件
	 * 
	 * @param file
	 * @return
	 */
	public static Properties readProperties(File file) {
		return readProperties(file, "ISO8859-1");
	}

	/**
	 * 使用指定编码读取属性文件
	 * 
	 * @param file
	 * @param encoding
	 * @return
	 */
	public static Properties readProperties(File file, String encoding) {
		// An empty file yields an empty Properties, while any exception while opening or loading
		// returns null instead.
		Properties ret = new Properties();
		InputStream instream = null;
		InputStreamReader reader = null;

		try {

			instream = new FileInputStream(file);
			reader = new InputStreamReader(instream, encoding);
			ret.load(reader);
			reader.close();
			instream.close();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Updater.ReadFileError", new Object[] {
					file.getAbsolutePath(),
					"Exception catched " + e.toString() + e.getMessage() });
			return null;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

}
