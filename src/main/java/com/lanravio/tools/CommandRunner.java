package com.lanravio.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands by writing them to a shell's standard input, then collects its standard output
 * and exit value. Only standard output is captured.
 */
public class CommandRunner {
	private final static String EXIT_CMD = "exit";
	private final static int OUTPUT_BUFF_SIZE = 4 * 1024;
	private final static String SHELL_SH = "sh";
	private int exitValue;
	private StringBuffer output = new StringBuffer();
	private Process process;
	private String shell = SHELL_SH;
	private List<String> commandsToRun;

	public CommandRunner(String commandToRun) {
		ArrayList<String> commands = new ArrayList<String>();
		commands.add(commandToRun);
		this.commandsToRun = commands;
	}

	public CommandRunner(List<String> commandsToRun) {
		this.commandsToRun = commandsToRun;
	}

	/**
	 * @return the exitValue
	 */
	public final int getExitValue() {
		return exitValue;
	}

	/**
	 * @param shellUsed
	 *            the shell to set
	 */
	protected final void setShell(String shellUsed) {
		shell = shellUsed;
	}

	/**
	 * @return the stdOut
	 */
	public final StringBuffer getOutput() {
		return output;
	}

	public final void execute() throws IOException, InterruptedException {
		// Prepare process that will be executed
		process = Runtime.getRuntime().exec(shell);
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		for (String cmd : commandsToRun) {
			os.writeBytes(cmd + "\n");
		}
		// The trailing exit ends the shell after the last command. Closing the stream then sends
		// end of input, so standard output reaches end of stream and the loop below can finish.
		os.writeBytes(EXIT_CMD + "\n");
		os.flush();
		os.close();

		// Loop while there are elements to be read from stdOut
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		char buffer[] = new char[OUTPUT_BUFF_SIZE];
		// clear buffer
		output = new StringBuffer();
		int read = 0;
		while ((read = reader.read(buffer)) > 0) {
			output.append(buffer, 0, read);
		}
		reader.close();

		// Wait for the end of the execution
		process.waitFor();
		// A bare exit makes sh return the status of the last command it ran.
		exitValue = process.exitValue();
		// Closes the process's streams, standard error included.
		process.destroy();
	}
}
