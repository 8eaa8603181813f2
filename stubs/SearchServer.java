/*
 * Stand-in for the web search server that searchOnWeb asks (a public search engine, which no machine
 * here reaches). It answers GET /search?q=... with a page in the markup searchOnWeb.extractResult
 * reads: arithmetic in the question is worked out (calculator answer); any other question is answered
 * with the line of search-answers.txt that shares the most words with it (featured snippet); no match
 * gives a page with no answer.
 *
 * Start: java stubs/SearchServer.java [port]   (default 8089, on 127.0.0.1)
 * Then set the app's "SearchServer" setting to http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchServer {

    static final Pattern ARITHMETIC = Pattern.compile(
            "(-?\\d+(?:[.,]\\d+)?)\\s*(\\+|plus|mas|-|minus|menos|\\*|x|times|por|/|divided by|dividido por|dividido|entre)\\s*(-?\\d+(?:[.,]\\d+)?)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        List<String> lines = Files.readAllLines(Path.of("stubs", "search-answers.txt"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", exchange -> {
            String query = "";
            String raw = exchange.getRequestURI().getRawQuery();
            for (String param : raw == null ? new String[0] : raw.split("&")) {
                if (param.startsWith("q=")) query = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
            }
            byte[] page = ("<html><body>" + answer(query, lines) + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("search stand-in on http://127.0.0.1:" + port + "/search?q=");
    }

    static String answer(String query, List<String> lines) {
        String normal = normalize(query);
        Matcher m = ARITHMETIC.matcher(normal);
        // Only the first "number operator number" pair is worked out, so "2+3*4" gives 5; a real
        // search engine's calculator evaluates the whole expression with operator precedence and
        // gives 14.
        if (m.find()) {
            double a = Double.parseDouble(m.group(1).replace(',', '.'));
            double b = Double.parseDouble(m.group(3).replace(',', '.'));
            String op = m.group(2);
            double r = op.equals("+") || op.equals("plus") || op.equals("mas") ? a + b
                    : op.equals("-") || op.equals("minus") || op.equals("menos") ? a - b
                    : op.equals("*") || op.equals("x") || op.equals("times") || op.equals("por") ? a * b : a / b;
            String result = r == Math.rint(r) ? String.valueOf((long) r) : String.format(Locale.ROOT, "%.4f", r).replaceAll("0+$", "");
            return "<div jsname=\"zLiRgc\" class=\"z7BZJb XSNERd\"><span jsname=\"VssY5c\" class=\"qv3Wpe\" id=\"cwos\">"
                    + result + "</span></div>";
        }
        String best = null;
        int bestScore = 0;
        for (String line : lines) {
            String text = " " + normalize(line).replaceAll("[^a-z0-9 ]", " ") + " ";
            int score = 0;
            for (String word : normal.split("[^a-z0-9]+")) {
                if (word.length() > 3 && text.contains(" " + word + " ")) score++;
            }
            if (score > bestScore) {
                bestScore = score;
                best = line;
            }
        }
        return best == null ? "<div class=\"none\">no results</div>"
                : "<span class=\"ILfuVd c3biWd\"><span class=\"hgKElc\">" + best + "</span></span>";
    }

    static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
