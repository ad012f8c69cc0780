/*
 * Drives full install and update runs through MainTest's child-process runner. It then checks the
 * resulting natives tree byte by byte, its POSIX permissions, and the files left at the home root.
 * A further test calls FileUtility and ShellUtility directly to pin down their return codes and
 * overwrite behavior. It also checks that the launch result is kept apart from the exit status and
 * that large stderr output is fully drained.
 */
package zero.cics.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zero.cics.updater.MainTest.makeHome;
import static zero.cics.updater.MainTest.run;
import static zero.cics.updater.MainTest.write;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 
 * 【项目】: zero.cics.updater  <br>
 * 【功能】: 安装、升级，以及Updater所依赖的工具函数的规则<br>
 */
public class UpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns a permission string such as rwxrwx---; this needs a POSIX file system.
	 */
	private static String perms(File f) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void install() throws Exception {
		File home = makeHome(tmp.newFolder("home"), "zero.cics.natives=module\n");
		MainTest.Run r = run(home, null, "mode=install", "current-version=7.1");
		assertEquals(r.err, 0, r.code);
		assertTrue(r.err, r.err.contains("version 7.1"));
		File natives = new File(home, ".zero/private/natives");
		assertArrayEquals(read(new File(home, "module/lib/a.so")), read(new File(natives, "lib/a.so")));
		assertArrayEquals(read(new File(home, "module/b.so")), read(new File(natives, "b.so")));
		// The copied file must end as rwxrwx---, with no access for others. The .needup marker at
		// the home must be rw-rw----, and update.lock must be gone after a successful run.
		assertEquals("rwxrwx---", perms(new File(natives, "lib/a.so")));
		assertEquals("rw-rw----", perms(new File(home, ".needup")));
		assertFalse(new File(home, "update.lock").exists());
	}

	@Test
	public void update() throws Exception {
		File home = makeHome(tmp.newFolder("home"), "zero.cics.natives=module\n");
		// The last folder mirrors the old module, with old and b.so at its top, so both names are
		// removed from natives before the copy.
		write(new File(home, "last/old/gone.so"), "old");
		write(new File(home, "last/b.so"), "old b");
		File natives = new File(home, ".zero/private/natives");
		write(new File(natives, "old/gone.so"), "old");
		write(new File(natives, "b.so"), "old b");
		MainTest.Run r = run(home, null, "mode=update", "current-version=2", "last-version=1", "last-module-path=last");
		assertEquals(r.err, 0, r.code);
		// old was removed as a whole subtree, and b.so holds the new BB content instead of old b.
		assertFalse(new File(natives, "old").exists());
		assertEquals("BB", new String(read(new File(natives, "b.so")), "UTF-8"));
		assertEquals("AAA", new String(read(new File(natives, "lib/a.so")), "UTF-8"));
	}

	@Test
	public void nativesPathTakenByFileEndsIn610() throws Exception {
		File home = makeHome(tmp.newFolder("home"), "zero.cics.natives=module\n");
		// A plain file where the natives folder belongs must make the run end in 610.
		write(new File(home, ".zero/private/natives"), "");
		assertEquals(610 % 256, run(home, null, "mode=install", "current-version=1").code);
	}

	/**
	 * The timeout turns a hang, such as a blocked stderr read, into a failure.
	 */
	@Test(timeout = 20000)
	public void helperRules() throws Exception {
		File dir = tmp.newFolder();
		File dest = new File(dir, "dest");
		// A missing source gives 610.
		assertEquals(610, FileUtility.copyFile(new File(dir, "missing"), dest));
		// dest first gets longer content, so a copy that did not truncate would leave a tail
		// behind.
		write(dest, "a much longer old content");
		write(new File(dir, "src"), "new");
		assertEquals(0, FileUtility.copyFile(new File(dir, "src"), dest));
		assertEquals("new", new String(read(dest), "UTF-8"));

		// deleteDirectory reports false for a missing path instead of throwing.
		assertFalse(FileUtility.deleteDirectory(new File(dir, "missing").getPath()));

		// A command that cannot start gives 607.
		assertEquals(607, new ShellUtility().executeCommand(new String[] { "no-such-command-here" }));
		ShellUtility shell = new ShellUtility();
		// A command that starts returns 0 even when it exits with 3; the exit status and the
		// stderr text are read afterwards.
		assertEquals(0, shell.executeCommand(new String[] { "sh", "-c", "echo oops >&2; exit 3" }));
		assertEquals(3, shell.getExitValue());
		assertEquals("oops" + Constants.LINE_SEP, shell.getStderrString());
		// 比管道缓冲区更多的输出
		ShellUtility big = new ShellUtility();
		// seq 30000 writes more than a typical pipe buffer to stderr, and the call must return
		// with the whole text, ending in the last number.
		assertEquals(0, big.executeCommand(new String[] { "sh", "-c", "seq 30000 >&2" }));
		assertTrue(big.getStderrString().endsWith(Constants.LINE_SEP + "30000" + Constants.LINE_SEP));
	}
}
