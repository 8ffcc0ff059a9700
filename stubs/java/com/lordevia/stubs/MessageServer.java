/*
 * Serves canned messages from a JSON file over HTTP on the loopback address. The constructor
 * parses the whole file once, and start registers three handlers that look each message up by
 * company ID and then message ID. Any missing field reads as empty text, and a miss gives a 404
 * with no body. An image name that does not start with "http" is rewritten to this server's own
 * /images/ path. stop needs start to have run first, since it uses the server that start creates.
 */
package com.lordevia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the message server that SBDownloadWorker reads, on a port of this machine. Its
 * messages come from a JSON file {companyId: {messageId: {short, full, extra, image}}}; an image
 * that is a file name is served from the images folder under /images/{name}.
 * <ul>
 * <li>POST /API/v1/partner/message/{companyId}/{messageId}: a JSON array of one message.</li>
 * <li>POST /API/v1/message/online: takes the request's JSON (companyId, messageId, ...) and answers
 * {shortMessage, fullMessage, imageUrl}.</li>
 * <li>GET /images/{name}: the image file.</li>
 * </ul>
 * An unknown message or image is a 404.
 */
public class MessageServer {
    private final JsonObject mMessages;
    private final File mImages;
    private HttpServer mServer;

    public MessageServer(File messages, File images) throws IOException {
        mMessages = JsonParser.parseString(new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        mImages = images;
    }

    /**
     * Starts on the port (0: a free one) of the loopback address and returns the port.
     */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/API/v1/partner/message/", exchange -> {
            String[] ids = exchange.getRequestURI().getPath().split("/");
            JsonObject message = message(ids[ids.length - 2], ids[ids.length - 1]);
            if (message == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("msg_short_message", text(message, "short"));
            answer.addProperty("msg_full_message", text(message, "full"));
            answer.addProperty("msg_extra_data", text(message, "extra"));
            answer.addProperty("msg_image_url", imageUrl(message));
            JsonArray array = new JsonArray();
            array.add(answer);
            send(exchange, 200, array.toString().getBytes(StandardCharsets.UTF_8));
        });
        mServer.createContext("/API/v1/message/online", exchange -> {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject message = message(text(request, "companyId"), text(request, "messageId"));
            if (message == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("shortMessage", text(message, "short"));
            answer.addProperty("fullMessage", text(message, "full"));
            answer.addProperty("imageUrl", imageUrl(message));
            send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        });
        mServer.createContext("/images/", exchange -> {
            File image = new File(mImages, new File(exchange.getRequestURI().getPath()).getName());
            send(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
        });
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private JsonObject message(String companyId, String messageId) {
        JsonElement company = mMessages.get(companyId);
        JsonElement message = company != null && company.isJsonObject() ? company.getAsJsonObject().get(messageId) : null;
        return message != null && message.isJsonObject() ? message.getAsJsonObject() : null;
    }

    private String imageUrl(JsonObject message) {
        String image = text(message, "image");
        if (image.isEmpty() || image.startsWith("http")) {
            return image;
        }
        return "http://localhost:" + mServer.getAddress().getPort() + "/images/" + image;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * MessageServer messages.json imagesFolder [port]
     */
    public static void main(String[] args) throws IOException {
        MessageServer server = new MessageServer(new File(args[0]), new File(args[1]));
        System.out.println("MessageServer on port " + server.start(args.length > 2 ? Integer.parseInt(args[2]) : 0));
    }
}
