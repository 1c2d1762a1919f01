/*
 * JUnit base for the Connections tests. Before each test it registers a fresh HttpClientService,
 * starts a ConnectionsServer and registers the onprem and cloud beans on its URL. After each test
 * it stops the server. answering builds extra servers that give a fixed reply.
 */
package com.pelmerio.ibm.connections;

import static example.Example.connections;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClientService;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;

import standin.ConnectionsServer;
import standin.StandInServer;

/**
 * Starts the Connections stand-in and registers, as the example does, an on-premises bean
 * "onprem" and a cloud bean "cloud" on it.
 */
public abstract class ConnectionsTestBase {

	protected ConnectionsServer server;
	protected IbmConnections onprem;
	protected IbmConnections cloud;

	@Before
	public void startConnections() throws Exception {
		Platform.registerService(HttpClientService.class, new HttpClientService());
		server = new ConnectionsServer();
		// start must run first: it returns the URL that getUrl repeats for the cloud bean, so both
		// beans share one server.
		onprem = connections("onprem", server.start(), false);
		cloud = connections("cloud", server.getUrl(), true);
	}

	@After
	public void stopConnections() {
		server.stop();
	}

	/**
	 * A server that answers every call with this status and text.
	 */
	protected static StandInServer answering(int code, String text) throws IOException {
		// Every path gets the same status and text, for example 503, or text that is not in the
		// format a client expects.
		StandInServer s = new StandInServer() {
			@Override
			protected void serve(HttpExchange x, String path) throws IOException {
				send(x, code, "text/plain", text);
			}
		};
		// The server is started before it is returned, so getUrl works at once; the caller must
		// stop it.
		s.start();
		return s;
	}
}
