/*
 * Runs the parent's commands through su instead of sh; isRootEnable runs id that way and reports
 * root only on exit code 0, treating any exception as no root.
 */
package com.lanravio.tools;

import java.util.List;

public class SuperUserCommandRunner extends CommandRunner {
	private final static String SU_TEST_COMMAND = "id";
	private final static String SHELL_SU = "su";
	private static final int SUCCESS_EXIT_VALUE = 0;

	public SuperUserCommandRunner(List<String> commandsToRun) {
		super(commandsToRun);
		setShell(SHELL_SU);
	}

	public SuperUserCommandRunner(String commandToRun) {
		super(commandToRun);
		setShell(SHELL_SU);
	}

	public static boolean isRootEnable() {
		SuperUserCommandRunner commandRunner = new SuperUserCommandRunner(SU_TEST_COMMAND);
		boolean rooted = false;
		try {
			commandRunner.execute();
			rooted = commandRunner.getExitValue() == SUCCESS_EXIT_VALUE;
		} catch (Exception e) {
			rooted = false;
		}

		return rooted;
	}
}
