/*
 * Runs Main as a separate JVM and checks the exit codes and stderr text of its pre-update checks,
 * its debug tracing and its lock handling. run builds the child command from the current java.home
 * and class path, and controls ZERO_HOME and DEBUG. It captures both output streams through temp
 * files. makeHome lays out a minimal application tree, which the tests then break piece by piece.
 * UpdaterTest reuses run, makeHome and write.
 */
package zero.cics.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 在独立进程中运行Main，检查更新前的各项检查<br>
 */
public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 一次运行的结果：退出码（模256）、标准输出、标准错误 */
	static class Run {
		/**
		 * This is the exit status as the parent sees it, so codes above 255 arrive reduced mod
		 * 256; for example, 601 becomes 89.
		 */
		int code;
		String out;
		String err;
	}

	/**
	 * 以独立的java进程运行Main；zero_home为null时不设ZERO_HOME
	 */
	static Run run(File zero_home, String debug, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "zero.cics.updater.Main";
		System.arraycopy(args, 0, cmd, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Both variables are removed first so the child never inherits them from the test JVM;
		// only the values passed in are set.
		pb.environment().remove("ZERO_HOME");
		pb.environment().remove("DEBUG");
		if (zero_home != null) {
			pb.environment().put("ZERO_HOME", zero_home.getAbsolutePath());
			// The working directory is also the home, so relative paths in the child resolve
			// against it.
			pb.directory(zero_home);
		}
		if (debug != null) {
			pb.environment().put("DEBUG", debug);
		}
		// Because output is redirected to files, the child cannot stall on a full pipe before
		// waitFor returns.
		File out = File.createTempFile("out", ".txt");
		File err = File.createTempFile("err", ".txt");
		pb.redirectOutput(out).redirectError(err);
		Run r = new Run();
		r.code = pb.start().waitFor();
		r.out = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		r.err = new String(Files.readAllBytes(err.toPath()), "UTF-8");
		out.delete();
		err.delete();
		return r;
	}

	/**
	 * 生成应用目录：resolved.properties（内容为props）、resolve.history，以及模块目录module
	 */
	static File makeHome(File dir, String props) throws Exception {
		// The module has a.so in a subfolder and b.so at the top, with three and two bytes, so
		// copies can be compared byte for byte.
		write(new File(dir, "module/lib/a.so"), "AAA");
		write(new File(dir, "module/b.so"), "BB");
		write(new File(dir, ".zero/shared/resolve.history"), "");
		// A later call with new props replaces this file's content, because write truncates.
		write(new File(dir, ".zero/private/resolved.properties"), props);
		return dir;
	}

	static void write(File f, String content) throws Exception {
		// Parent folders are created as needed, and an existing file is truncated and overwritten.
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(content.getBytes("UTF-8"));
		os.close();
	}

	/**
	 * Checks the exit code mod 256 and the expected stderr text, and makes sure no log key such as
	 * Updater.DeleteFileFailed appears as-is.
	 */
	private void assertRun(int code, String text, String key, Run r) {
		assertEquals(r.err, code % 256, r.code);
		assertTrue(r.err, r.err.contains(text));
		assertFalse(r.err, r.err.contains(key));
	}

	@Test
	public void checksBeforeUpdate() throws Exception {
		assertRun(601, "ZERO_HOME is not set", "Updater.", run(null, null, "mode=install", "current-version=1"));

		File home = tmp.newFolder("home");
		// The home is built up step by step. No properties file gives 604, and no resolve.history
		// gives 605. A properties file without zero.cics.natives gives 604 again, and a module
		// path that does not exist gives 602 with message 7.
		assertRun(604, "File not found", "Updater.", run(home, null, "mode=install", "current-version=1"));
		makeHome(home, "zero.cics.natives=module\n");
		new File(home, ".zero/shared/resolve.history").delete();
		assertRun(605, "File not found", "Updater.", run(home, null, "mode=install", "current-version=1"));
		makeHome(home, "other=module\n");
		assertRun(604, "zero.cics.natives not found", "Updater.", run(home, null, "mode=install", "current-version=1"));
		makeHome(home, "zero.cics.natives=missing\n");
		assertRun(602, Messages.getString("Main.WrongParameter7"), "Updater.", run(home, null, "mode=install", "current-version=1"));

		makeHome(home, "zero.cics.natives=module\n");
		// Each row is a message number followed by arguments, and every row must end in 602 with
		// that numbered WrongParameter message. For example, row 4 omits last-version, row 6 omits
		// last-module-path, and row 0 has five arguments.
		String[][] cases = {
				{ "1", "mode=repair", "current-version=1" },
				{ "2", "current-version=1" },
				{ "3", "mode=install" },
				{ "4", "mode=update", "current-version=2", "last-module-path=module" },
				{ "6", "mode=update", "current-version=2", "last-version=1" },
				{ "5", "mode=update", "current-version=2", "last-version=1", "last-module-path=missing" },
				{ "0", "mode=install", "current-version=1", "a", "b", "c" } };
		for (String[] c : cases) {
			// Drops the message number, leaving the argument list.
			String[] args = new String[c.length - 1];
			System.arraycopy(c, 1, args, 0, args.length);
			assertRun(602, Messages.getString("Main.WrongParameter" + c[0]), "Updater.", run(home, null, args));
		}
		// None of the rejected runs may have created the natives folder.
		assertFalse(new File(home, ".zero/private/natives").exists());
	}

	@Test
	public void debugTraceOnStandardOutput() throws Exception {
		// DEBUG with surrounding spaces and mixed case still turns tracing on, and the trace lists
		// the arguments on stdout. Without DEBUG, stdout stays empty.
		assertTrue(run(null, " YeS ", "mode=install").out.contains("args[0]: mode=install"));
		assertEquals("", run(null, null, "mode=install").out);
	}

	@Test
	public void heldLockEndsIn614() throws Exception {
		File home = makeHome(tmp.newFolder("home"), "zero.cics.natives=module\n");
		// The test holds an exclusive lock on update.lock, so the child cannot take it and must
		// end in 614.
		FileChannel channel = new RandomAccessFile(new File(home, "update.lock"), "rw").getChannel();
		FileLock lock = channel.tryLock();
		try {
			assertRun(614, "holds the lock file", "Updater.", run(home, null, "mode=install", "current-version=1"));
		} finally {
			lock.release();
			channel.close();
		}
		// The child must leave a lock file it did not own in place and must copy nothing.
		assertTrue(new File(home, "update.lock").exists());
		assertFalse(new File(home, ".zero/private/natives").exists());
	}
}
