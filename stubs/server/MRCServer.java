import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's licence (MRC) server, which can't be had here. It listens on
 * 127.0.0.1 and answers every validation request, whatever it carries, with a refusal: "INIT",
 * then entry id 1 holding a non-zero number. It never grants a licence.
 *
 * Run: java stubs/server/MRCServer.java PORT
 */
public class MRCServer implements HttpHandler
{
	// "INIT", one separator byte, then entries of [id byte][text][NUL]
	static final byte[] REFUSAL = { 'I', 'N', 'I', 'T', 0, 1, '1', 0 };

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MRCServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		exchange.sendResponseHeaders(200, REFUSAL.length);
		OutputStream out = exchange.getResponseBody();
		out.write(REFUSAL);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("MRC stand-in refusing every request on 127.0.0.1:" + server.getAddress().getPort());
	}
}
