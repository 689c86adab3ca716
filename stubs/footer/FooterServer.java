/*
 * Stand-in for the app's footer server, which can't be had here. It listens at Constants.BASE_URL
 * and answers the app's POST there with the footer JSON that FooterResponse reads, built from the
 * link and the banner image file given at its start, and serves that image at the imageUrl it sends.
 *
 * Run, after a build: java -cp target/classes footer.FooterServer LINK IMAGE_FILE
 */
package footer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import it.telnotor.fasticcid.fasticcid.Constants;

public class FooterServer
{
    public static HttpServer start(String link, Path image) throws IOException {
        URI footerUrl = URI.create(Constants.BASE_URL);
        URI imageUrl = footerUrl.resolve("/banner");
        String json = "{\"footer\": {\"imageUrl\": \"" + imageUrl + "\", \"linkUrl\": \"" + link + "\"}}";

        HttpServer server = HttpServer.create(new InetSocketAddress(footerUrl.getHost(), footerUrl.getPort()), 0);
        server.createContext(footerUrl.getPath(), exchange -> reply(exchange, json.getBytes(StandardCharsets.UTF_8)));
        server.createContext(imageUrl.getPath(), exchange -> reply(exchange, Files.readAllBytes(image)));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Paths.get(args[1]));
    }
}
