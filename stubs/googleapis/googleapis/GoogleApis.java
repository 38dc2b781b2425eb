// Stand-in for Google's API servers on this machine: youtube.googleapis.com (YouTube Data API v3)
// and www.googleapis.com (Drive API v3), served over HTTPS on 127.0.0.1:443. The tests' JVM reaches
// it through stubs/googleapis/hosts (-Djdk.net.hosts.file) and trusts its self-signed certificate,
// made at build time into target/googleapis.p12 (see pom.xml). It takes resumable uploads of
// videos (videos.insert) and files (files.create), keeps them in memory and answers videos.list
// from them, as well as the account checks channels.list (mine) and about.get. Each request needs
// a token from the Play services stand-in (stubs/playservices) carrying the API's scope.
package googleapis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public final class GoogleApis {
    /** A video or file: its API resource, the account that uploaded it and its content. */
    public static final class Upload {
        public final JsonObject resource;
        public final String account;
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();
        long total = -1;

        Upload(JsonObject resource, String account) {
            this.resource = resource;
            this.account = account;
        }
    }

    /** Completed uploads, by resource id. */
    public static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private static final Map<String, Upload> sessions = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the server once; its keys are the JVM's default key store (javax.net.ssl.keyStore). */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null)
            return;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", GoogleApis::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            error(ex, 500, e.toString());
        }
    }

    private static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        // The token is "ya29.standin." + base64url("account\nscope\nnonce")
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Bearer token with this prefix is accepted, and its account and scope are read from
        // the token itself; the real APIs check a token with Google's authorization server instead
        // of decoding it.
        String[] token = auth == null || !auth.startsWith("Bearer ya29.standin.") ? null
                : new String(Base64.getUrlDecoder().decode(auth.substring(20)), StandardCharsets.UTF_8).split("\n");
        String api = path.contains("/youtube/") ? "youtube" : "drive";
        if (token == null) {
            error(ex, 401, "Invalid Credentials");
        } else if (!token[1].contains("/auth/" + api)) {
            error(ex, 403, "Insufficient Permission");
        } else if (ex.getRequestMethod().equals("POST") && path.startsWith("/upload/")) {
            startUpload(ex, api, token[0]);
        } else if (ex.getRequestMethod().equals("PUT") && sessions.containsKey(query.get("upload_id"))) {
            receive(ex, query.get("upload_id"));
        } else if (path.equals("/youtube/v3/videos")) {
            // Returns each stored video whose id is asked, whatever account uploaded it, and never
            // reads the part parameter, which the real videos.list requires and uses to shape its
            // items.
            JsonArray items = new JsonArray();
            for (String id : query.get("id").split(","))
                if (uploads.containsKey(id))
                    items.add(uploads.get(id).resource);
            JsonObject list = new JsonObject();
            list.addProperty("kind", "youtube#videoListResponse");
            list.add("items", items);
            send(ex, 200, list);
        } else if (path.equals("/youtube/v3/channels") && "true".equals(query.get("mine"))) {
            JsonObject channel = new JsonObject();
            channel.addProperty("kind", "youtube#channel");
            channel.addProperty("id", "UC" + Integer.toHexString(token[0].hashCode()));
            JsonObject list = new JsonObject();
            list.add("items", new JsonArray());
            list.getAsJsonArray("items").add(channel);
            send(ex, 200, list);
        } else if (path.equals("/drive/v3/about")) {
            JsonObject user = new JsonObject();
            user.addProperty("kind", "drive#user");
            user.addProperty("emailAddress", token[0]);
            user.addProperty("me", true);
            JsonObject about = new JsonObject();
            about.add("user", user);
            send(ex, 200, about);
        } else {
            error(ex, 404, "Not Found");
        }
    }

    /** Opens a resumable upload session for the metadata in the body, at the returned Location. */
    private static void startUpload(HttpExchange ex, String api, String account) throws IOException {
        String body = new String(read(ex), StandardCharsets.UTF_8);
        JsonObject resource = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        resource.addProperty("id", id);
        if (api.equals("youtube")) {
            resource.addProperty("kind", "youtube#video");
        } else {
            resource.addProperty("kind", "drive#file");
            if (!resource.has("mimeType"))
                resource.addProperty("mimeType", ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, new Upload(resource, account));
        ex.getResponseHeaders().add("Location", "https://" + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + session);
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** Takes one chunk ("Content-Range: bytes first-last/total", total "*" until the last one). */
    private static void receive(HttpExchange ex, String session) throws IOException {
        Upload upload = sessions.get(session);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String total = range.substring(range.indexOf('/') + 1);
        if (!total.equals("*"))
            upload.total = Long.parseLong(total);
        upload.content.write(read(ex));
        if (upload.content.size() != upload.total) {
            if (upload.content.size() > 0)
                ex.getResponseHeaders().add("Range", "bytes=0-" + (upload.content.size() - 1));
            ex.sendResponseHeaders(308, -1);
            ex.close();
            return;
        }
        sessions.remove(session);
        if (upload.resource.get("kind").getAsString().equals("youtube#video")) {
            // Processing a stored video takes no time here.
            JsonObject status = upload.resource.has("status") ? upload.resource.getAsJsonObject("status") : new JsonObject();
            status.addProperty("uploadStatus", "processed");
            upload.resource.add("status", status);
        }
        uploads.put(upload.resource.get("id").getAsString(), upload);
        send(ex, 200, upload.resource);
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, body);
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
