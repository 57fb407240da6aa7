package com.galdalin.servicedesk.cli;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test starts with a new server stand-in holding the seed data. */
abstract class ServerTest {

	@BeforeEach
	void startServer() throws Exception {
		TestSupport.startServer(seed -> {
		});
	}

	@AfterEach
	void stopServer() {
		TestSupport.stopServer();
	}
}
