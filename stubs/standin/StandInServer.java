/*
 * Stand-in for the app's remote servers (the config server and the content server). It serves the
 * files kept in stubs/standin/ on loopback, http://127.0.0.1:80/ (path relative to the project
 * root, where the build and the tests run):
 * - GET /trsc/4.1/config: config.json packed the way Config.decodeData reads it ("%PDF", filler to
 *   offset 27, SHA512withRSA signature over the plaintext made with config-key.pk8, 16-byte IV,
 *   AES-256-CBC ciphertext keyed by SHA-512(shortname + version + "CONFIG_KEY_SECRET_PLACEHOLDER")).
 * - /date: an empty answer; its Date header gives the server time.
 * - any other GET: the file www/<path>; a sidecar <file>.headers ("Name: value" lines, optional
 *   "Status: 301") adds or overrides headers and status; "Content-Encoding: gzip" gzips the body.
 * - GET /trsc/4.1/updates/<name>.bson: the content changeset whose records are kept in
 *   changesets/<name>.json, a list of {url, value (text), headers (header lines, null removes the
 *   record), statusCode}, as BSON documents one after another, value as binary (the version JSONs
 *   naming them are plain files under www/trsc/4.1/updates/).
 * - PUT /devicedata?shortname=..&device_id=..: device data, accepted (200) when its Authorization
 *   is signed as DeviceDataManager signs it, else 401; what was received stays in the request log.
 * - GET /trsc/4.1/search/_msearch?q=&types=a,b&size=n, _search?q=&type=&from=&size=, _suggest?q=:
 *   the full-text search server, answering in Elasticsearch's shapes from the documents in
 *   search-docs.tsv (a document matches when its title and text hold every word of q, any case);
 *   GET /trsc/4.1/doc?id=: a document's page.
 * Answers carry ETag / Last-Modified and honour If-None-Match / If-Modified-Since with 304.
 * Plain JDK, and org.bson for the changesets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    public static final String URL = "http://127.0.0.1/";
    public static final String CONFIG_PATH = "/trsc/4.1/config";

    static final Path DIR = Paths.get("stubs", "standin");
    private static final Path WWW = DIR.resolve("www");

    /** One request as received: method, path with query, headers (names case-insensitive), body. */
    public record Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
        public Request {
            TreeMap<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.forEach((k, v) -> h.put(k, List.copyOf(v)));
            headers = Collections.unmodifiableMap(h);
            body = body.clone();
        }

        @Override
        public byte[] body() {
            return body.clone();
        }

        /** First value of a header, or null. */
        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    /** An answer before conditional handling; etag and lastModified may be null (not sent). */
    record Answer(int status, Map<String, String> headers, byte[] body, String etag, Instant lastModified) {
    }

    private static final Map<String, Answer> overrides = new ConcurrentHashMap<>();
    /** Path handlers that answer instead of files; later steps add theirs here. */
    private static final Map<String, Function<Request, Answer>> routes = new LinkedHashMap<>();
    private static final List<Request> log = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean brokenSignature = false;
    private static final Map<String, String> configEdits = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService workers;

    static {
        routes.put(CONFIG_PATH, StandInServer::config);
        routes.put("/trsc/4.1/search/_msearch", StandInServer::msearch);
        routes.put("/trsc/4.1/search/_search", StandInServer::search);
        routes.put("/trsc/4.1/search/_suggest", StandInServer::suggest);
        routes.put("/trsc/4.1/doc", StandInServer::document);
        // the server time, in the Date header of an empty answer (for AppStoreController's check
        // of day passes)
        routes.put("/date", req -> new Answer(200, Map.of(), new byte[0], null, null));
    }

    private static final String UPDATES = "/trsc/4.1/updates/";
    private static final Path CHANGESETS = DIR.resolve("changesets");
    private static final byte[] DEVICE_DATA_SECRET = "YOUR_DEVICE_DATA_SECRET".getBytes(StandardCharsets.UTF_8);

    static {
        File[] lists = CHANGESETS.toFile().listFiles();
        for (File list : lists == null ? new File[0] : lists)
            routes.put(UPDATES + list.getName().replace(".json", ".bson"), StandInServer::changeset);
        routes.put("/devicedata", StandInServer::deviceData);
    }

    private StandInServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-worker");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(workers);
        s.createContext("/", StandInServer::handle);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        workers.shutdownNow();
        server = null;
    }

    /** Answers path (without query) with this status, headers and body, before routes and files. */
    public static void serve(String path, int status, Map<String, String> headers, byte[] body) {
        overrides.put(path, new Answer(status, headers == null ? Map.of() : Map.copyOf(headers), body.clone(),
                etagOf(body), Instant.now()));
    }

    /** Makes the config answers carry a corrupted signature while on. */
    public static void breakSignature(boolean broken) {
        brokenSignature = broken;
    }

    /** Serves the config with this text of config.json replaced, until reset. */
    public static void editConfig(String text, String replacement) {
        configEdits.put(text, replacement);
    }

    /** Clears the served overrides, the config edits, the signature switch and the request log. */
    public static void reset() {
        overrides.clear();
        configEdits.clear();
        brokenSignature = false;
        log.clear();
    }

    public static List<Request> requests() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + URL + " (config: " + URL + CONFIG_PATH.substring(1) + ")");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Request req = new Request(ex.getRequestMethod(),
                    ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query),
                    ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            log.add(req);

            Answer answer = overrides.get(path);
            if (answer == null && routes.containsKey(path))
                answer = routes.get(path).apply(req);
            if (answer == null)
                answer = "GET".equals(req.method()) ? file(path) : text(405, "Method not allowed");
            send(ex, req, path, answer);
        }
    }

    private static Answer text(int status, String text) {
        return new Answer(status, Map.of("Content-Type", "text/plain"), text.getBytes(StandardCharsets.UTF_8),
                null, null);
    }

    private static Answer file(String path) {
        try {
            Path f = WWW.resolve(path.substring(1)).normalize();
            if (!f.startsWith(WWW) || !Files.isRegularFile(f))
                return text(404, "Not found");
            byte[] body = Files.readAllBytes(f);
            int status = 200;
            Map<String, String> headers = new LinkedHashMap<>();
            Path sidecar = f.resolveSibling(f.getFileName() + ".headers");
            if (Files.isRegularFile(sidecar)) {
                for (String line : Files.readAllLines(sidecar, StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon <= 0)
                        continue;
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Status"))
                        status = Integer.parseInt(value);
                    else
                        headers.put(name, value);
                }
            }
            return new Answer(status, headers, body, etagOf(body), Files.getLastModifiedTime(f).toInstant());
        } catch (IOException e) {
            return text(500, e.toString());
        }
    }

    /** Packs config.json for the shortname and version in the request path. */
    private static Answer config(Request req) {
        try {
            String json = Files.readString(DIR.resolve("config.json"));
            for (Map.Entry<String, String> edit : configEdits.entrySet())
                json = json.replace(edit.getKey(), edit.getValue());
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            Matcher m = Pattern.compile(".*?(\\w+)/(\\d+.\\d+).*?").matcher(URL + req.path().substring(1));
            if (!m.matches())
                return text(404, "Not found");

            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(DIR.resolve("config-key.pk8"))));
            Signature sig = Signature.getInstance("SHA512withRSA");
            sig.initSign(key);
            sig.update(plain);
            byte[] signature = sig.sign();
            if (brokenSignature)
                signature[signature.length / 2] ^= 0x5a;

            byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-512").digest(
                    (m.group(1) + m.group(2) + "CONFIG_KEY_SECRET_PLACEHOLDER").getBytes(StandardCharsets.UTF_8)), 32);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("%PDF-1.4\n%".getBytes(StandardCharsets.US_ASCII));
            while (out.size() < 27)
                out.write(' ');
            out.write(signature);
            out.write(iv);
            out.write(encrypted);
            // The body changes with every IV, so the tag follows what it carries instead.
            return new Answer(200, Map.of("Content-Type", "application/octet-stream"), out.toByteArray(),
                    etagOf(((brokenSignature ? "broken:" : "") + new String(plain, StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8)), null);
        } catch (Exception e) {
            return text(500, e.toString());
        }
    }

    /** changesets/<name>.json as BSON documents, each record's text value as binary. */
    private static Answer changeset(Request req) {
        try {
            String name = req.path().substring(UPDATES.length()).replace(".bson", ".json");
            BasicOutputBuffer out = new BasicOutputBuffer();
            for (BsonValue record : BsonArray.parse(Files.readString(CHANGESETS.resolve(name)))) {
                BsonDocument doc = record.asDocument();
                if (doc.isString("value"))
                    doc.put("value", new BsonBinary(doc.getString("value").getValue().getBytes(StandardCharsets.UTF_8)));
                new BsonDocumentCodec().encode(new BsonBinaryWriter(out), doc, EncoderContext.builder().build());
            }
            byte[] body = out.toByteArray();
            return new Answer(200, Map.of(), body, etagOf(body), null);
        } catch (IOException e) {
            return text(500, e.toString());
        }
    }

    /** Checks the signature: SHA-256 of the secret, the body, the device id and the shortname. */
    private static Answer deviceData(Request req) {
        if (!"PUT".equals(req.method()))
            return text(405, "Method not allowed");
        try {
            Map<String, String> query = params(req);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(DEVICE_DATA_SECRET);
            md.update(req.body());
            md.update(query.get("device_id").getBytes(StandardCharsets.UTF_8));
            md.update(query.get("shortname").getBytes(StandardCharsets.UTF_8));
            String signature = String.format("%064x", new BigInteger(1, md.digest()));
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (query.get("shortname") + ":" + signature).getBytes(StandardCharsets.UTF_8));
            return expected.equals(req.header("Authorization")) ? text(200, "OK") : text(401, "Bad signature");
        } catch (Exception e) {
            return text(400, "Bad request");
        }
    }

    private static Answer json(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return new Answer(200, Map.of("Content-Type", "application/json"), body, etagOf(body), null);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The query parameters of a request, decoded. */
    private static Map<String, String> params(Request req) {
        Map<String, String> params = new HashMap<>();
        int q = req.path().indexOf('?');
        for (String pair : q < 0 ? new String[0] : req.path().substring(q + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The documents (type, id, date, title, text) of search-docs.tsv, in file order. */
    private static List<String[]> documents() throws IOException {
        List<String[]> docs = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("search-docs.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank())
                docs.add(line.split("\t"));
        }
        return docs;
    }

    /** One search answer: the type's matching documents from..from+size and their total. */
    private static String hits(String q, String type, int from, int size) throws IOException {
        List<String[]> hits = new ArrayList<>();
        for (String[] d : documents()) {
            String text = (d[3] + " " + d[4]).toLowerCase();
            if (d[0].equals(type) && !q.isBlank()
                    && Arrays.stream(q.toLowerCase().trim().split("\\s+")).allMatch(text::contains))
                hits.add(d);
        }
        StringBuilder sb = new StringBuilder("{\"hits\":{\"total\":" + hits.size() + ",\"hits\":[");
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            String[] d = hits.get(i);
            sb.append(i > from ? "," : "").append("{\"_type\":").append(quote(d[0])).append(",\"_id\":")
                    .append(quote(d[1])).append(",\"_source\":{\"title\":").append(quote(d[3]))
                    .append(",\"date\":").append(quote(d[2])).append(",\"url\":").append(quote("doc?id=" + d[1]))
                    .append("}}");
        }
        return sb.append("]}}").toString();
    }

    private static Answer search(Request req) {
        Map<String, String> p = params(req);
        try {
            return json(hits(p.getOrDefault("q", ""), p.getOrDefault("type", ""),
                    Integer.parseInt(p.getOrDefault("from", "0")), Integer.parseInt(p.getOrDefault("size", "10"))));
        } catch (Exception e) {
            return text(400, e.toString());
        }
    }

    /** One answer per type, in the order asked: {"responses": [...]}. */
    private static Answer msearch(Request req) {
        Map<String, String> p = params(req);
        try {
            List<String> responses = new ArrayList<>();
            for (String type : p.getOrDefault("types", "").split(","))
                responses.add(hits(p.getOrDefault("q", ""), type, 0, Integer.parseInt(p.getOrDefault("size", "10"))));
            return json("{\"responses\":[" + String.join(",", responses) + "]}");
        } catch (Exception e) {
            return text(400, e.toString());
        }
    }

    /** Titles having a word that starts with the query's last word: {"suggest": [{"options": [...]}]}. */
    private static Answer suggest(Request req) {
        String[] words = params(req).getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        String prefix = words[words.length - 1];
        try {
            List<String> options = new ArrayList<>();
            for (String[] d : documents()) {
                String option = "{\"text\":" + quote(d[3]) + "}";
                if (!prefix.isEmpty() && !options.contains(option) && options.size() < 5
                        && Arrays.stream(d[3].toLowerCase().split("\\s+")).anyMatch(w -> w.startsWith(prefix)))
                    options.add(option);
            }
            return json("{\"suggest\":[{\"text\":" + quote(prefix) + ",\"options\":[" + String.join(",", options) + "]}]}");
        } catch (IOException e) {
            return text(500, e.toString());
        }
    }

    /** A document's page, titled in its metadata. */
    private static Answer document(Request req) {
        String id = params(req).getOrDefault("id", "");
        try {
            for (String[] d : documents()) {
                if (d[1].equals(id)) {
                    byte[] body = ("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<meta name='troposphere' value='{\"title\":"
                            + quote(d[3]) + "}'>\n<title>" + d[3] + "</title>\n</head>\n<body>\n<h1>" + d[3] + "</h1>\n<p>"
                            + d[4] + "</p>\n</body>\n</html>\n").getBytes(StandardCharsets.UTF_8);
                    return new Answer(200, Map.of("Content-Type", "text/html; charset=utf-8"), body, etagOf(body), null);
                }
            }
            return text(404, "Not found");
        } catch (IOException e) {
            return text(500, e.toString());
        }
    }

    private static void send(HttpExchange ex, Request req, String path, Answer a) throws IOException {
        TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", contentType(path));
        if (a.etag() != null)
            headers.put("ETag", a.etag());
        if (a.lastModified() != null)
            headers.put("Last-Modified", httpDate(a.lastModified()));
        headers.put("Cache-Control", "max-age=0");
        headers.putAll(a.headers());

        int status = a.status();
        byte[] body = a.body();
        if (status == 200 && notModified(req, a)) {
            status = 304;
            body = new byte[0];
        } else if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
        }
        if (status == 304)
            headers.remove("Content-Type");

        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, body.length == 0 || "HEAD".equals(req.method()) ? -1 : body.length);
        if (body.length > 0 && !"HEAD".equals(req.method())) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** If-None-Match decides when sent; otherwise If-Modified-Since not older than the answer. */
    private static boolean notModified(Request req, Answer a) {
        String inm = req.header("If-None-Match");
        if (inm != null) {
            if (a.etag() == null)
                return false;
            for (String tag : inm.split(",")) {
                tag = tag.trim();
                if (tag.startsWith("W/"))
                    tag = tag.substring(2);
                if (tag.equals("*") || tag.equals(a.etag()))
                    return true;
            }
            return false;
        }
        String ims = req.header("If-Modified-Since");
        if (ims == null || a.lastModified() == null)
            return false;
        try {
            Instant since = ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            return !since.isBefore(a.lastModified().truncatedTo(ChronoUnit.SECONDS));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "png": return "image/png";
            case "txt": return "text/plain; charset=utf-8";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    private static String etagOf(byte[] body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 12; i++)
                sb.append(String.format("%02x", d[i]));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(Instant t) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(t.atZone(ZoneOffset.UTC));
    }
}
