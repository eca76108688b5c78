/*
 * Stand-in for the retired online translation service that TranslateForm asks: a small HTTP
 * server on plain JDK that answers its request in the service's JSON shape and translates from a
 * small dictionary of its own. Not the real service. The program reaches it as an HTTP proxy:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Run: java stubs/TranslateServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TranslateServer {

    // Per language pair, word or phrase to translation.
    static final Map<String, String[]> DICTIONARY = new HashMap<>();

    static {
        DICTIONARY.put("en|ru", new String[] { "new game", "новая игра", "new", "новый", "game", "игра",
                "hello", "привет", "world", "мир", "class", "класс", "file", "файл", "method", "метод" });
        DICTIONARY.put("zh-CN|ru", new String[] { "你好", "привет", "世界", "мир", "游戏", "игра", "新", "новый" });
        DICTIONARY.put("ru|en", new String[] { "новая игра", "new game", "привет", "hello", "мир", "world",
                "игра", "game", "класс", "class", "файл", "file" });
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
            String text = translate(query.get("q"), DICTIONARY.get(query.get("langpair")));
            byte[] body = ("{\"responseData\": {\"translatedText\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\"}, \"responseDetails\": null, \"responseStatus\": 200}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    // Takes the longest known word or phrase at each word start; anything unknown passes through.
    static String translate(String text, String[] words) {
        StringBuilder result = new StringBuilder();
        String lower = text.toLowerCase();
        for (int i = 0; i < text.length();) {
            int best = -1;
            for (int j = 0; words != null && j < words.length; j += 2) {
                int end = i + words[j].length();
                if (lower.startsWith(words[j], i) && (i == 0 || !isWordChar(lower.charAt(i - 1)))
                        && (end == text.length() || !isWordChar(lower.charAt(end)))
                        && (best < 0 || words[j].length() > words[best].length())) {
                    best = j;
                }
            }
            if (best < 0) {
                result.append(text.charAt(i++));
            } else {
                // Words that the text wrote together (Chinese) are translated apart.
                if (result.length() > 0 && Character.isLetter(result.charAt(result.length() - 1))) {
                    result.append(' ');
                }
                result.append(words[best + 1]);
                i += words[best].length();
            }
        }
        return result.toString();
    }

    // Letters of alphabets that separate words by spaces; Chinese characters each stand alone.
    static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) && c < 0x2E80;
    }
}
