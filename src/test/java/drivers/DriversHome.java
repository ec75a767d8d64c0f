package drivers;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import com.hsyco.Host;

/** The drivers' home started through Host, with its error log captured, and HTTP to it and its stand-ins. */
public class DriversHome {

	static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	static final Properties ini = new Properties();

	public static void start() throws Exception {
		testutil.TestHome.reset("home-drivers");
		try (FileInputStream in = new FileInputStream("hsyco.ini")) {
			ini.load(in);
		}
		PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				errors.write(b);
				err.write(b);
			}
		}, true));
		Host.start();
	}

	public static String errors() {
		return errors.toString();
	}

	/** GET (body null) or POST to the server whose port is hsyco.ini portKey; the status code, then the body. */
	public static String[] send(String portKey, String path, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ini.getProperty(portKey).trim() + path))
				.header("Authorization", "Basic YWRtaW46"); // admin:
		if (body != null) b.POST(HttpRequest.BodyPublishers.ofString(body));
		HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
		return new String[] {Integer.toString(r.statusCode()), r.body()};
	}

	public static String get(String portKey, String path) throws Exception {
		return send(portKey, path, null)[1];
	}

	/** A datapoint from the host's listing, null when unset. */
	public static String datapoint(String name) throws Exception {
		for (String l : get("httpPort", "/datapoints").split("\n")) if (l.startsWith(name + "=")) return l.substring(name.length() + 1);
		return null;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Waits up to 10 s for the check to hold. */
	public static void await(String what, Check c) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) if (c.ok()) return;
		fail("timed out waiting for " + what);
	}
}
