// Stand-in for the radio station, which can't be had here: now playing, votes and the live stream, over HTTPS
// for the station's names (stubs/hosts points them at this machine; it makes its certificate with keytool).
// Run from the project: java stubs/Station.java <playlist, one "Artist - Title" a line> <seconds a song>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Station {
    static final String NAMES = "stream-station.example,radio.example,stream.example,radio-station.example";
    static final int RATE = 22050;
    static final Map<String, Integer> votes = new ConcurrentHashMap<>();
    static List<String> playlist;
    static long secondsASong;
    static long startedAt;

    public static void main(String[] args) throws Exception {
        playlist = Files.readAllLines(Path.of(args[0])).stream().map(String::strip).filter(l -> !l.isEmpty()).toList();
        secondsASong = Long.parseLong(args[1]);
        SSLContext ssl = ssl(new File("target/station"));
        startedAt = System.currentTimeMillis();
        HttpsServer station = server(443, ssl);
        station.createContext("/nowplaying.php", Station::nowPlaying);
        station.createContext("/", Station::vote);
        server(6780, ssl).createContext("/stream/", Station::stream);
        log("listening, " + playlist.size() + " songs, " + secondsASong + " s a song");
    }

    static HttpsServer server(int port, SSLContext ssl) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static SSLContext ssl(File dir) throws Exception {
        File keys = new File(dir, "station.p12");
        if (!keys.exists()) {
            dir.mkdirs();
            String san = "SAN=dns:" + NAMES.replace(",", ",dns:");
            keytool("-genkeypair", "-alias", "station", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=stream-station.example",
                "-ext", san, "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
            keytool("-exportcert", "-alias", "station", "-keystore", keys.getPath(), "-storepass", "changeit", "-file", dir + "/station.crt");
            keytool("-importcert", "-noprompt", "-alias", "station", "-file", dir + "/station.crt",
                "-keystore", dir + "/trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
    }

    // The song playing now is the playlist's entry for the time since the station started; those before it are its history
    static int songNumber() {
        return (int) ((System.currentTimeMillis() - startedAt) / 1000 / secondsASong);
    }

    static String song(int number) {
        return playlist.get(number % playlist.size());
    }

    static void nowPlaying(HttpExchange exchange) throws IOException {
        int number = songNumber();
        StringBuilder history = new StringBuilder();
        for (int earlier = number - 1; earlier >= Math.max(0, number - 10); earlier--) {
            history.append(history.length() == 0 ? "" : ",").append("{\"song\":").append(quote(song(earlier))).append('}');
        }
        log("now playing: " + song(number));
        reply(exchange, 200, "{\"song\":" + quote(song(number)) + ",\"history\":[" + history + "]}");
    }

    // The app posts {song, vote, device_id} to the station's root; it reads the answer under the key its code names
    static void vote(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/")) {
            reply(exchange, 404, "{}");
            return;
        }
        Map<String, String> body;
        try {
            body = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object();
        } catch (RuntimeException e) {
            log("vote: not JSON (" + e.getMessage() + ")");
            reply(exchange, 400, "{}");
            return;
        }
        String vote = body.getOrDefault("vote", "");
        String song = body.getOrDefault("song", "");
        boolean ok = (vote.equals("like") || vote.equals("dislike")) && song.equals(song(songNumber()));
        String tally = ok ? " (" + votes.merge(vote + " " + song, 1, Integer::sum) + " so far)" : "";
        log("vote " + vote + " for " + song + " from " + body.get("device_id") + ": " + ok + tally);
        reply(exchange, 200, "{\"\":" + ok + "}");
    }

    // An endless WAV of a 440 Hz tone, 16-bit mono PCM, made as it is sent
    static void stream(HttpExchange exchange) throws IOException {
        log("stream opened by " + exchange.getRemoteAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1);
        ByteBuffer samples = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            while (true) out.write(samples.array());
        } catch (IOException closed) {
            log("stream closed");
        }
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static synchronized void log(String line) {
        System.out.println("[station] " + line);
        System.out.flush();
    }

    // A JSON object of plain values; anything else is not JSON
    static class Json {
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        Map<String, String> object() {
            Map<String, String> fields = new HashMap<>();
            expect('{');
            if (peek() != '}') {
                do {
                    String key = string();
                    expect(':');
                    fields.put(key, value());
                } while (peek() == ',' && at++ >= 0);
            }
            expect('}');
            if (peek() != 0) throw new IllegalArgumentException("text after the object");
            return fields;
        }

        String value() {
            if (peek() == '"') return string();
            int start = at;
            while (at < text.length() && "-+.eE0123456789truefalsn".indexOf(text.charAt(at)) >= 0) at++;
            String literal = text.substring(start, at);
            if (!literal.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) throw new IllegalArgumentException("bad value at " + start);
            return literal;
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) throw new IllegalArgumentException("unended string");
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    default -> out.append(escaped);
                }
            }
        }

        char peek() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            return at < text.length() ? text.charAt(at) : 0;
        }

        void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + at);
            at++;
        }
    }
}
