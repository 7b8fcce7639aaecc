package renrazo;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.ChartServer;

/** Tests against the chart server stand-in, on this machine's port 8080, where the MIDlets look. */
public abstract class ChartServerTest {

	private static ChartServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ChartServer(8080, new File("stubs"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
