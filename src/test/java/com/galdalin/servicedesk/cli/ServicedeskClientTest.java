package com.galdalin.servicedesk.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient.ExitCode;

/** The client as main runs it: doWork with the arguments, output read from standard out and error. */
class ServicedeskClientTest {

	static String out;
	static String err;

	/** Runs doWork as main does and keeps what it printed. */
	static ExitCode run(String... args) {
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			return new ServicedeskClient().doWork(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			out = outBytes.toString();
			err = errBytes.toString();
		}
	}

	@Test
	void helpListsEveryActionWithHelp() {
		assertEquals(ExitCode.SUCCESS, run("--help"));
		ServicedeskClient client = new ServicedeskClient();
		for (ServicedeskClient.Action action : ServicedeskClient.Action.values()) {
			if (client.getActionHelp(action) != null) {
				assertTrue(out.contains("\n" + client.getActionHelp(action).getHelp()), action.toString());
			}
		}
		assertTrue(out.contains("--outputFormat"));
	}

	@Test
	void getClientInfoNeedsNoServer() {
		assertEquals(ExitCode.SUCCESS, run("--action", "getClientInfo"));
		assertEquals("Client: servicedesk, version: 1.0.0", out.trim());
	}

	@Test
	void actionsNeedAServerThenTheLicence() {
		assertEquals(ExitCode.FAILURE, run("--action", "getProjectList"));
		assertTrue(err.contains("--server is required"), err);
		assertEquals(ExitCode.FAILURE, run("--action", "getProjectList", "--server", "http://localhost:1", "--user", "u",
				"--password", "p"));
		assertTrue(err.contains("License for add-on org.swift.jira.cli is not valid"), err);
		assertEquals(ExitCode.FAILURE, run("--action", "noSuchAction"));
		assertTrue(err.contains("Invalid action specified: noSuchAction"), err);
	}
}
