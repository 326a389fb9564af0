// Stand-in for the game's news server (the server itself is not rebuilt here): on 127.0.0.1 at a
// free port, it answers a GET with the file of its folder named by the request path's last segment,
// and 404 when there is none. Set the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=port() to
// take the requests for NEWS_URL's host to it.
package newsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsServer implements AutoCloseable
{
  private final HttpServer server;
  private final List<String> requests = new CopyOnWriteArrayList<>();

  public NewsServer(File folder) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path);
      File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
      if (file.isFile())
      {
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
          out.write(body);
        }
      }
      else
      {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  /** The paths asked for, in order. */
  public List<String> requests()
  {
    return requests;
  }

  @Override
  public void close()
  {
    server.stop(0);
  }
}
