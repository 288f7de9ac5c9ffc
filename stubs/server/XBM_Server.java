/*
 * Stand-in for the app's web server and its notify server, which can't be had.
 * Run:  java stubs/server/XBM_Server.java [port=8090] [site folder=stubs/site]
 * HTTP on 127.0.0.1:port: the site folder's files (Last-Modified / If-Modified-Since 304) and the
 * services XBM_Service.bsp (UpFile, GetDoc, EXEC) and DATA_100_2.bsp (users from Users.json).
 * Notify relay on 127.0.0.1:port+1: one JSON object a line (cmd login / send / locate);
 * a "send" line goes unchanged to every connection logged in as its nCepter.
 * Uploaded files go to a fresh temp folder made at start.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XBM_Server {
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final Map<String, String> TYPES = new HashMap<>();
    static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
    static final Map<String, Path> uploads = new ConcurrentHashMap<>();
    static final Map<Integer, Set<Writer>> logins = new ConcurrentHashMap<>();
    static final AtomicInteger counter = new AtomicInteger();
    static final String stamp = DateTimeFormatter.ofPattern("yyMMddHHmmss").format(ZonedDateTime.now());
    static Path site;
    static Path store;

    public static void main(String[] args) throws Exception {
        String[] types = {"html", "text/html; charset=utf-8", "htm", "text/html; charset=utf-8",
                "js", "application/javascript; charset=utf-8", "css", "text/css; charset=utf-8",
                "xml", "text/xml; charset=utf-8", "json", "application/json; charset=utf-8",
                "txt", "text/plain; charset=utf-8", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                "gif", "image/gif", "bmp", "image/bmp", "pdf", "application/pdf", "doc", "application/msword",
                "xls", "application/vnd.ms-excel", "ppt", "application/vnd.ms-powerpoint", "zip", "application/zip",
                "apk", "application/vnd.android.package-archive", "amr", "audio/amr", "mp3", "audio/mpeg",
                "wav", "audio/wav", "mp4", "video/mp4"};
        for (int ii = 0; ii < types.length; ii += 2) {
            TYPES.put(types[ii], types[ii + 1]);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        site = Paths.get(args.length > 1 ? args[1] : "stubs/site").toAbsolutePath().normalize();
        store = Files.createTempDirectory("XBM_Server");
        InetAddress local = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(local, port), 0);
        http.createContext("/", XBM_Server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ServerSocket relay = new ServerSocket(port + 1, 50, local);
        System.out.println("XBM_Server: http://127.0.0.1:" + port + "/ site " + site + ", relay port " + (port + 1)
                + ", uploads in " + store);
        while (true) {
            Socket socket = relay.accept();
            new Thread(() -> relay(socket)).start();
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String item : raw == null ? new String[0] : raw.split("&")) {
                int at = item.indexOf('=');
                query.put(at < 0 ? item : item.substring(0, at),
                        at < 0 ? "" : URLDecoder.decode(item.substring(at + 1), StandardCharsets.UTF_8));
            }
            if (path.equals("XBM_Service.bsp") && query.containsKey("UpFile")) {
                String name = query.getOrDefault("_File_", "");
                int dot = name.lastIndexOf('.');
                String code = stamp + counter.incrementAndGet();
                Path file = store.resolve(code + (dot < 0 ? "" : name.substring(dot).toLowerCase()));
                Files.write(file, ex.getRequestBody().readAllBytes());
                uploads.put(code, file);
                answer(ex, 200, "text/plain; charset=utf-8", ("1 " + code).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("XBM_Service.bsp") && query.containsKey("GetDoc")) {
                String code = query.getOrDefault("Source", "");
                sendFile(ex, uploads.containsKey(code) ? uploads.get(code) : siteFile(code));
            }
            else if (path.equals("XBM_Service.bsp") && query.containsKey("EXEC")) {
                String addr = query.getOrDefault("Source", "");
                if (addr.contains("//")) {
                    ex.getResponseHeaders().set("Location", addr);
                    answer(ex, 302, null, null);
                }
                else {
                    sendFile(ex, siteFile(addr.split("\\?")[0]));
                }
            }
            else if (path.equals("DATA_100_2.bsp")) {
                answer(ex, 200, TYPES.get("json"), users(query.getOrDefault("ID", "")).getBytes(StandardCharsets.UTF_8));
            }
            else {
                sendFile(ex, siteFile(path));
            }
        }
        finally {
            ex.close();
        }
    }

    /** The users of Users.json (one object a line) other than strUser, as the Rowset the app reads. */
    static String users(String strUser) throws IOException {
        StringBuilder rows = new StringBuilder();
        for (String line : Files.readAllLines(site.resolve("Users.json"), StandardCharsets.UTF_8)) {
            line = line.trim().replaceAll(",$", "");
            if (line.startsWith("{") && !strUser.trim().equals(fields(line).get("FD_1"))) {
                rows.append(rows.length() > 0 ? "," : "").append(line);
            }
        }
        return "{\"Rowset\":[" + rows + "]}";
    }

    static Path siteFile(String name) {
        Path file = site.resolve(name).normalize();
        return file.startsWith(site) && Files.isRegularFile(file) ? file : null;
    }

    static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (file == null) {
            answer(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long seconds = Files.getLastModifiedTime(file).toMillis() / 1000;
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(seconds)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && seconds <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
                answer(ex, 304, null, null);
                return;
            }
        }
        catch (RuntimeException xxError) {
            // an unreadable date: send the file
        }
        String name = file.getFileName().toString();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        answer(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        body = "HEAD".equals(ex.getRequestMethod()) ? null : body;
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Flat JSON object: key to value text (strings without their quotes, numbers as written). */
    static Map<String, String> fields(String line) {
        Map<String, String> map = new HashMap<>();
        Matcher match = FIELD.matcher(line);
        while (match.find()) {
            map.put(match.group(1), match.group(3) != null ? match.group(3) : match.group(2));
        }
        return map;
    }

    static void relay(Socket socket) {
        Integer user = null;
        Writer writer = null;
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Map<String, String> map = fields(line);
                String cmd = map.getOrDefault("cmd", "");
                if (cmd.equals("login")) {
                    if (user != null) {
                        logins.get(user).remove(writer);
                    }
                    user = Integer.valueOf(map.get("nUser"));
                    logins.computeIfAbsent(user, key -> ConcurrentHashMap.newKeySet()).add(writer);
                }
                else if (cmd.equals("send")) {
                    for (Writer cepter : logins.getOrDefault(Integer.valueOf(map.get("nCepter")), Set.of())) {
                        synchronized (cepter) {
                            try {
                                cepter.write(line + "\n");
                                cepter.flush();
                            }
                            catch (IOException xxError) {
                                // that connection is closing; its own thread removes it
                            }
                        }
                    }
                }
                else if (cmd.equals("locate")) {
                    System.out.println("LOCATE " + map.get("nUser") + " " + map.get("dbLatitude") + " " + map.get("dbLongitude"));
                }
            }
        }
        catch (IOException | RuntimeException xxError) {
            System.out.println("relay: " + xxError);
        }
        finally {
            if (user != null) {
                logins.get(user).remove(writer);
            }
        }
    }
}
