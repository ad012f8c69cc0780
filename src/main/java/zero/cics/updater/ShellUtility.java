/*
 * Runs one external command per call and captures its output. The calling thread reads standard
 * output line by line while a helper thread collects standard error, and the command's exit status
 * is stored afterwards. The results stay in instance fields that the getters read. The two output
 * buffers are appended to and never cleared, so reusing one instance accumulates output across
 * commands. A failure to start the command or to wait for it returns 607 instead of throwing.
 */
package zero.cics.updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 【项目】: zero.cics.updater <br>
 * 【功能】: 执行外部命令<br>
 */
public class ShellUtility {
	private static Logger LOGGER = UpdateLogger.getInstance();
	private Process subprocess = null;
	private Runtime runTime = null;
	private StringBuffer stdoutString = new StringBuffer();
	private StringBuffer stderrString = new StringBuffer();
	private int exitValue = 0;
	/**
	 * 执行一个外部命令
	 * @param command 命令字符串数组
	 * @return 返回值
	 */
	public int executeCommand(String[] command) {
		// rc only tells whether the command could be started and waited for. The command's own
		// status goes to exitValue, so a command that exits with 1 still returns 0 here.
		int rc = 0;
		Debug.log("The exe cmd is: ");
		
		for (int i=0;i<command.length;i++) {
			Debug.log(" arg[" + i + "]" + command[i]);
		}

		runTime = Runtime.getRuntime();
		if (runTime == null) {
			StringBuffer buf = new StringBuffer();
			for(int i=0;i<command.length;i++){
				buf.append(command[i]+" ");
			}
			LOGGER.log(Level.SEVERE, "Updater.ExeuateShellFailed", buf.toString());
			return 607;
		}
		
		BufferedReader stdout = null;
		BufferedReader stderr = null;
		try {
			String llog = "";
			subprocess = runTime.exec(command);
			stdout = new BufferedReader(new InputStreamReader(subprocess
					.getInputStream()));
			stderr = new BufferedReader(new InputStreamReader(subprocess
					.getErrorStream()));
			// Both streams are read to the end before the wait, STDERR on its own thread, so a
			// full pipe cannot block the command.
			final BufferedReader stderrReader = stderr;
			final StringBuffer stderrLines = new StringBuffer();
			Thread stderrThread = new Thread() {
				public void run() {
					String line;
					try {
						while ((line = stderrReader.readLine()) != null) {
							stderrLines.append(line + Constants.LINE_SEP);
						}
					} catch (IOException e) {
						ExceptionCatched.logException(e);
					}
				}
			};
			stderrThread.start();
			Debug.log("----------------------------------------");
			Debug.log("Print STDOUT....");
			// readLine strips each line terminator, and Constants.LINE_SEP is appended in its
			// place, so the captured text uses that separator throughout.
			while ((llog = stdout.readLine()) != null) {
				stdoutString.append(llog + Constants.LINE_SEP);
				Debug.log(llog);
			}
			// Joining before the copy below ensures stderrLines holds every line of standard
			// error.
			stderrThread.join();
			setExitValue(subprocess.waitFor());
			Debug.log("----------------------------------------");
			Debug.log("Print STDERR....");
			stderrString.append(stderrLines);
			Debug.log(stderrLines.toString());

		} catch (IOException ex) {
			// An IOException from exec, such as an unknown program, returns 607. exitValue then
			// keeps its previous value because setExitValue was never reached.
			LOGGER.log(Level.SEVERE, "Updater.CreateShellFailed", ex.toString()
					+ ex.getMessage());
			rc = 607;
			return rc;
		} catch (InterruptedException e) {
			ExceptionCatched.logException(e);
			rc = 607;
			return rc;
		} finally {
			try {
				if (stdout != null) {
					stdout.close();
				}
			} catch (IOException e) {
				ExceptionCatched.logException(e);
			}
			try {
				if (stderr != null) {
					stderr.close();
				}
			} catch (IOException e) {
				ExceptionCatched.logException(e);
			}
			
			// destroy runs on every path, after both streams are closed; on success the process
			// has already exited by this point.
			if(subprocess != null){
				subprocess.destroy();
			}
		}
		return rc;
	}
	/**
	 * @return the stdoutString
	 */
	public String getStdoutString() {
		return stdoutString.toString();
	}

	/**
	 * @return the stderrString
	 */
	public String getStderrString() {
		return stderrString.toString();
	}
	/**
	 * @return the exitValue
	 */
	public int getExitValue() {
		return exitValue;
	}
	/**
	 * @param exitValue the exitValue to set
	 */
	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

}
