package com.galdalin.servicedesk.cli.helpers;

import com.galdalin.servicedesk.cli.ServicedeskClient;

/** A helper class for the ServicedeskClient class. */
public class Helper {
	protected ServicedeskClient client;
	/**
	 * Page size sent as "limit" on every paged GET; "start" advances by this amount after each
	 * page.
	 */
	static final int CHUNK_SIZE = 100;

	/**
	 * Only classes in this package can call this; every helper created with a client shares it for
	 * REST calls and settings.
	 */
	Helper(ServicedeskClient client) {
		this.client = client;
	}
}
