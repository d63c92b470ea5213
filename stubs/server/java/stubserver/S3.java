/*
 * Replacement server for the Amazon S3 object store the Jobtease app talks to through the AWS
 * Android SDK 2.2.22 (path-style PUT, HEAD and GET of /<bucket>/<key>), used by tests and
 * the launcher. A plain socket server, because the SDK looks up response headers such as "ETag"
 * and "Content-Length" case-sensitively and com.sun.net.httpserver rewrites their case.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

final class S3 {
    static final class Obj {
        final byte[] data;
        final String type, etag;
        final long time = System.currentTimeMillis();

        Obj(byte[] data, String type) throws Exception {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                md5.append(String.format("%02x", b));
            }
            this.data = data;
            this.type = type;
            this.etag = "\"" + md5 + "\"";
        }
    }

    /** Objects by "<bucket>/<key>". */
    final Map<String, Obj> objects = new ConcurrentHashMap<>();

    S3(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    Thread w = new Thread(() -> serve(s), "stubserver-s3");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stubserver-s3-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Joins bucket, path and file name with single slashes. */
    static String key(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            p = p.replaceAll("^/+|/+$", "");
            if (!p.isEmpty()) {
                sb.append(sb.length() > 0 ? "/" : "").append(p);
            }
        }
        return sb.toString();
    }

    Obj put(String key, byte[] data, String type) throws Exception {
        if (type == null || type.isEmpty()) {
            type = key.endsWith(".mp4") ? "video/mp4" : key.matches(".*\\.jpe?g") ? "image/jpeg"
                    : key.endsWith(".png") ? "image/png" : "application/octet-stream";
        }
        Obj o = new Obj(data, type);
        objects.put(key, o);
        return o;
    }

    boolean has(String key) {
        return objects.containsKey(key);
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            String[] rl = line(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int i = l.indexOf(':');
                h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            String m = rl[0], u = rl[1].replaceFirst("\\?.*", "").replace("+", "%2B");
            String key = key(URLDecoder.decode(u, "UTF-8"));
            boolean query = rl[1].contains("?uploads") || rl[1].contains("uploadId=");
            Obj o = objects.get(key);
            Map<String, String> rh = new LinkedHashMap<>();
            rh.put("x-amz-request-id", Long.toHexString(System.nanoTime()));
            // No Authorization header or signature is checked and the bucket need not exist,
            // unlike S3, which rejects a bad signature with 403 and an unknown bucket with 404
            // NoSuchBucket.
            if (m.equals("PUT") && !query) {
                if (h.getOrDefault("x-amz-content-sha256", "").startsWith("STREAMING-")
                        || h.containsKey("x-amz-decoded-content-length")
                        || h.getOrDefault("content-encoding", "").contains("aws-chunked")) {
                    body = unchunk(body);
                }
                o = put(key, body, h.get("content-type"));
                rh.put("ETag", o.etag);
                reply(out, 200, rh, new byte[0], false);
            } else if ((m.equals("GET") || m.equals("HEAD")) && o != null) {
                SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                rh.put("Last-Modified", df.format(new Date(o.time)));
                rh.put("ETag", o.etag);
                // Accept-Ranges: bytes is sent, but any Range header is ignored and the whole
                // object comes back with 200, unlike S3, which answers a Range request with 206
                // and only the requested bytes.
                rh.put("Accept-Ranges", "bytes");
                rh.put("Content-Type", o.type);
                reply(out, 200, rh, o.data, m.equals("HEAD"));
            } else {
                // Multipart upload requests and methods such as DELETE or POST get 501
                // NotImplemented here, although S3 supports them.
                boolean missing = m.equals("GET") || m.equals("HEAD");
                String code = missing ? "NoSuchKey" : "NotImplemented";
                rh.put("Content-Type", "application/xml");
                reply(out, missing ? 404 : 501, rh, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                        + "</Code><Message>" + (missing ? "The specified key does not exist." : "Not supported by the stand-in.")
                        + "</Message><Key>" + key + "</Key><RequestId>" + rh.get("x-amz-request-id")
                        + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8), m.equals("HEAD"));
            }
        } catch (Exception e) {
            // the client went away or sent garbage: drop the connection
        }
    }

    private static void reply(OutputStream out, int code, Map<String, String> h, byte[] body, boolean head)
            throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code)
                .append(code == 200 ? " OK" : code == 404 ? " Not Found" : " Not Implemented");
        h.put("Content-Length", String.valueOf(body.length));
        h.put("Connection", "close");
        for (Map.Entry<String, String> e : h.entrySet()) {
            sb.append("\r\n").append(e.getKey()).append(": ").append(e.getValue());
        }
        out.write(sb.append("\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("eof");
            }
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /** Strips SigV4 streaming framing: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0. */
    static byte[] unchunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < b.length) {
            int e = p;
            while (e + 1 < b.length && !(b[e] == '\r' && b[e + 1] == '\n')) {
                e++;
            }
            int size = Integer.parseInt(new String(b, p, e - p, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(b, e + 2, size);
            p = e + 2 + size + 2;
        }
        return out.toByteArray();
    }
}
