package com.galdalin.servicedesk.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.swift.common.cli.CliClient.ExitCode;

import servicedesk.stub.ServicedeskServer;

/** Runs the client as main does, and starts the server stand-in on a free port. */
class TestSupport {

	static String out;
	static String err;
	static ServicedeskServer server;

	/** Calls the code and keeps what it printed to standard output and error. */
	static <T> T capture(Callable<T> code) throws Exception {
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			return code.call();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			out = outBytes.toString();
			err = errBytes.toString();
		}
	}

	/** Runs doWork as main does and keeps what it printed. */
	static ExitCode run(String... args) throws Exception {
		return capture(() -> new ServicedeskClient().doWork(args));
	}

	/** Starts the stand-in with the seed data, changed by the editor first. */
	static void startServer(Consumer<JSONObject> editor) throws Exception {
		JSONObject seed;
		try (FileReader reader = new FileReader("stubs/servicedesk-data.json", StandardCharsets.UTF_8)) {
			seed = (JSONObject) new JSONParser().parse(reader);
		}
		editor.accept(seed);
		File file = File.createTempFile("seed", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), seed.toJSONString());
		stopServer();
		server = new ServicedeskServer(0, file.getPath());
	}

	static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The stand-in's server and the arguments, with the user admin unless they name one. */
	static String[] withServer(String... args) {
		List<String> list = new ArrayList<>(List.of("--server", "http://127.0.0.1:" + server.getPort()));
		list.addAll(Arrays.asList(args));
		if (!list.contains("--user")) {
			list.addAll(List.of("--user", "admin", "--password", "admin"));
		}
		return list.toArray(new String[0]);
	}

	/** A client set up as doWork sets it up before handleRequest: behind the licence check. */
	static ServicedeskClient client(String... args) throws Exception {
		ServicedeskClient client = new ServicedeskClient();
		client.parseArguments(withServer(args));
		return client;
	}
}
