// Stand-in (test side) for the TMDB, Trakt and TVDB servers and TMDB's image host: see the class comment.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the three remote services of the app: TMDB (API v3), Trakt (API v2) and TheTVDB
 * (API v2), plus TMDB's image host. It is a small HTTP server on 127.0.0.1 (the JDK's HttpServer),
 * started in-process by the tests and by the start; the app's settings (res/values/settings.xml)
 * point at it. Not app code: it lives in the test sources only.
 *
 * It answers, from the made-up series of series.json (beside this class on the class path):
 * <ul>
 * <li>/tmdb/3/: configuration, genre/tv/list, tv/popular, search/tv, discover/tv, tv/changes,
 * tv/{id} (append_to_response images, credits, external_ids), tv/{id}/videos, tv/{id}/similar,
 * tv/{id}/season/{n}, person/{id}/tv_credits, find/{external id}. Each answer carries the
 * X-RateLimit-* headers; a request without api_key gets 401. language=xx (not en) answers the
 * data's translations, and a text missing there empty (a name falls back to English).</li>
 * <li>/trakt/: shows/trending, shows/anticipated with the X-Pagination-* headers; a request
 * without the trakt-api-key header gets 403.</li>
 * <li>/tvdb/: POST login ({"apikey"} gives a token), series/{tvdb id}/filter?keys=airsTime with
 * "Authorization: Bearer token".</li>
 * <li>/images/{size}/{file}: a small solid PNG for any path (the configuration's base_url).</li>
 * </ul>
 * Lists: popular by popularity, trending by Trakt watchers, anticipated by Trakt list count
 * (with the data's trakt_only shows, which come without a TMDB id);
 * search matches the query in any name; discover keeps the series with every given genre, on any
 * given network, first aired within the dates; similar shares a genre; changes are the series
 * changed since startDate (or start_date). Every TMDB list is paged with the data's page_size;
 * Trakt's lists are paged with the limit asked (10 by default), as Trakt does.
 *
 * From a test: {@code ReplacementServer.start()} (port 8089, or -Dstubs.server.port) returns the
 * running server, starting it only once per port; {@code stop()} ends it. requests() lists the
 * requests it answered.
 */
public final class ReplacementServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8089;

    private static final Map<Integer, ReplacementServer> running = new HashMap<>();
    private static final String GREETING = "Replacement server for TMDB, Trakt and TVDB\n";
    private static final Gson gson = new GsonBuilder().serializeNulls().create();

    private final int port;
    private final HttpServer server;
    private final int pageSize;
    private final Map<Long, JsonObject> series = new LinkedHashMap<>();
    private final Map<Long, JsonObject> genres = new LinkedHashMap<>();
    private final Map<Long, JsonObject> networks = new LinkedHashMap<>();
    private final Map<Long, JsonObject> people = new LinkedHashMap<>();
    private final Map<Long, JsonObject> traktOnly = new LinkedHashMap<>();
    private final Set<String> tvdbTokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    public static ReplacementServer start() throws IOException {
        return start(Integer.getInteger("stubs.server.port", DEFAULT_PORT));
    }

    /**
     * Starts the server on the port, or returns the one already running there. A port held by
     * this server started from another class loader or process is used as it is (its requests()
     * then stays empty here).
     */
    public static synchronized ReplacementServer start(int port) throws IOException {
        ReplacementServer s = running.get(port);
        if (s == null) {
            HttpServer httpServer;
            try {
                httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (!isAnswering(port)) {
                    throw e;
                }
                httpServer = null;
            }
            s = new ReplacementServer(port, httpServer);
            running.put(port, s);
        }
        return s;
    }

    /**
     * Runs the server on its own: java stubs.server.ReplacementServer [port].
     */
    public static void main(String[] args) throws Exception {
        ReplacementServer s = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
        System.out.println(GREETING.trim() + " on " + s.baseUrl());
        Thread.currentThread().join();
    }

    private ReplacementServer(int port, HttpServer httpServer) throws IOException {
        this.port = port;
        this.server = httpServer;
        InputStream in = ReplacementServer.class.getResourceAsStream("series.json");
        if (in == null) {
            throw new IOException("stubs/server/series.json is not on the class path");
        }
        JsonObject data;
        try {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        pageSize = data.get("page_size").getAsInt();
        index(data, "series", series);
        index(data, "genres", genres);
        index(data, "networks", networks);
        index(data, "people", people);
        index(data, "trakt_only", traktOnly);
        if (server != null) {
            server.createContext("/", this);
            server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "replacement-server");
                    t.setDaemon(true);
                    return t;
                }
            }));
            server.start();
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * http://127.0.0.1:port/ ; the services are under tmdb/3/, trakt/, tvdb/ and images/.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The requests answered so far, oldest first, as "METHOD /path?query".
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * The next requests (as many as times) to that path, e.g. "/tmdb/3/tv/5008", answer 500 as a
     * failing server would. Only a server started in this process hears it.
     */
    public void failNext(String path, int times) {
        failures.put(path, times);
    }

    public void stop() {
        synchronized (ReplacementServer.class) {
            if (running.get(port) == this) {
                running.remove(port);
            }
        }
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    private static boolean isAnswering(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[GREETING.length()];
                int n = in.read(buf);
                return n > 0 && GREETING.startsWith(new String(buf, 0, n, StandardCharsets.UTF_8));
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static void index(JsonObject data, String key, Map<Long, JsonObject> into) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            into.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath();
            Integer failing = failures.get(path);
            if (failing != null && failing > 0) {
                failures.put(path, failing - 1);
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            Map<String, List<String>> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/tmdb/3/")) {
                tmdb(ex, path.substring("/tmdb/3/".length()).split("/"), q);
            } else if (path.startsWith("/trakt/")) {
                trakt(ex, path.substring("/trakt/".length()), q);
            } else if (path.startsWith("/tvdb/")) {
                tvdb(ex, path.substring("/tvdb/".length()).split("/"), q);
            } else if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", image(path));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8", GREETING.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!q.containsKey(k)) {
                    q.put(k, new ArrayList<String>());
                }
                q.get(k).add(v);
            }
        }
        return q;
    }

    private static String param(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intParam(Map<String, List<String>> q, String key, int def) {
        String v = param(q, key);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json;charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------
    // TMDB

    private void tmdb(HttpExchange ex, String[] p, Map<String, List<String>> q) throws IOException {
        // TMDB's request budget, never exhausted here.
        ex.getResponseHeaders().set("X-RateLimit-Limit", "40");
        ex.getResponseHeaders().set("X-RateLimit-Remaining", "40");
        ex.getResponseHeaders().set("X-RateLimit-Reset", String.valueOf(System.currentTimeMillis() / 1000 + 10));
        String apiKey = param(q, "api_key");
        // Any non-empty api_key is accepted here. TMDB itself also answers 401 for a key it does
        // not know, not only for a missing one.
        if (apiKey == null || apiKey.isEmpty()) {
            sendJson(ex, 401, tmdbError(7, "Invalid API key: You must be granted a valid key."));
            return;
        }
        String lang = param(q, "language");
        if (lang != null) {
            lang = lang.split("-")[0].toLowerCase();
            if (lang.isEmpty() || lang.equals("en")) {
                lang = null;
            }
        }
        LocalDate today = LocalDate.now();
        JsonElement answer = null;
        String route = p[0] + (p.length > 1 ? "/" + p[1] : "");
        if (p.length == 1 && p[0].equals("configuration")) {
            answer = configuration();
        } else if (p.length == 3 && route.equals("genre/tv") && p[2].equals("list")) {
            answer = genreList();
        } else if (p.length == 2 && route.equals("tv/popular")) {
            answer = page(sorted(new ArrayList<>(series.values()), "popularity"), intParam(q, "page", 1), lang, today);
        } else if (p.length == 2 && route.equals("search/tv")) {
            answer = page(search(param(q, "query")), intParam(q, "page", 1), lang, today);
        } else if (p.length == 2 && route.equals("discover/tv")) {
            answer = page(discover(q, today), intParam(q, "page", 1), lang, today);
        } else if (p.length == 2 && route.equals("tv/changes")) {
            answer = changes(q, today);
        } else if (p[0].equals("tv") && p.length >= 2) {
            JsonObject s = series.get(parseId(p[1]));
            if (s != null) {
                if (p.length == 2) {
                    answer = serie(s, q, lang, today);
                } else if (p.length == 3 && p[2].equals("videos")) {
                    answer = videos(s);
                } else if (p.length == 3 && p[2].equals("similar")) {
                    answer = page(similar(s), intParam(q, "page", 1), lang, today);
                } else if (p.length == 4 && p[2].equals("season")) {
                    answer = season(s, Integer.parseInt(p[3]), lang, today);
                }
            }
        } else if (p.length == 3 && p[0].equals("person") && p[2].equals("tv_credits")) {
            answer = credits(parseId(p[1]), today);
        } else if (p.length == 2 && p[0].equals("find")) {
            answer = find(p[1], param(q, "external_source"), lang, today);
        }
        if (answer == null) {
            sendJson(ex, 404, tmdbError(34, "The resource you requested could not be found."));
        } else {
            sendJson(ex, 200, answer);
        }
    }

    private static JsonObject tmdbError(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("status_message", message);
        o.addProperty("success", false);
        return o;
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JsonObject configuration() {
        JsonObject images = new JsonObject();
        images.addProperty("base_url", baseUrl() + "images/");
        images.addProperty("secure_base_url", baseUrl() + "images/");
        images.add("backdrop_sizes", strings("w300", "w780", "w1280", "original"));
        images.add("logo_sizes", strings("w45", "w92", "w154", "w185", "w300", "w500", "original"));
        images.add("poster_sizes", strings("w92", "w154", "w185", "w342", "w500", "w780", "original"));
        images.add("profile_sizes", strings("w45", "w185", "h632", "original"));
        images.add("still_sizes", strings("w92", "w185", "w300", "original"));
        JsonObject o = new JsonObject();
        o.add("images", images);
        o.add("change_keys", new JsonArray());
        return o;
    }

    private JsonObject genreList() {
        JsonArray list = new JsonArray();
        for (JsonObject g : genres.values()) {
            list.add(g.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("genres", list);
        return o;
    }

    /**
     * The series ordered by a number of the data, highest first.
     */
    private static List<JsonObject> sorted(List<JsonObject> list, final String key) {
        List<JsonObject> res = new ArrayList<>(list);
        Collections.sort(res, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(num(b, key), num(a, key));
            }
        });
        return res;
    }

    private List<JsonObject> search(String query) {
        List<JsonObject> res = new ArrayList<>();
        String needle = query == null ? "" : query.trim().toLowerCase();
        if (needle.isEmpty()) {
            return res;
        }
        for (JsonObject s : series.values()) {
            List<String> names = new ArrayList<>();
            names.add(str(s, "name"));
            names.add(str(s, "original_name"));
            if (s.has("translations")) {
                for (Map.Entry<String, JsonElement> t : s.getAsJsonObject("translations").entrySet()) {
                    names.add(str(t.getValue().getAsJsonObject(), "name"));
                }
            }
            for (String name : names) {
                if (name != null && name.toLowerCase().contains(needle)) {
                    res.add(s);
                    break;
                }
            }
        }
        return sorted(res, "popularity");
    }

    /**
     * Every with_genres value is required (a value may also hold "a,b" = both, "a|b" = either);
     * the with_networks values are alternatives, as a serie airs on one network.
     */
    private List<JsonObject> discover(Map<String, List<String>> q, LocalDate today) {
        List<Set<Long>> genreGroups = new ArrayList<>();
        if (q.containsKey("with_genres")) {
            for (String v : q.get("with_genres")) {
                for (String and : v.split(",")) {
                    if (!and.trim().isEmpty()) {
                        genreGroups.add(ids(and.split("\\|")));
                    }
                }
            }
        }
        Set<Long> networkIds = new HashSet<>();
        if (q.containsKey("with_networks")) {
            for (String v : q.get("with_networks")) {
                networkIds.addAll(ids(v.split("[,|]")));
            }
        }
        String gte = param(q, "first_air_date.gte");
        String lte = param(q, "first_air_date.lte");
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject s : series.values()) {
            Set<Long> serieGenres = ids(s.getAsJsonArray("genre_ids"));
            boolean keep = true;
            for (Set<Long> group : genreGroups) {
                keep &= !Collections.disjoint(group, serieGenres);
            }
            if (!networkIds.isEmpty()) {
                keep &= !Collections.disjoint(networkIds, ids(s.getAsJsonArray("network_ids")));
            }
            String first = date(s.get("first_air_date"), today);
            if (gte != null && !gte.isEmpty()) {
                keep &= first != null && first.compareTo(gte) >= 0;
            }
            if (lte != null && !lte.isEmpty()) {
                keep &= first != null && first.compareTo(lte) <= 0;
            }
            if (keep) {
                res.add(s);
            }
        }
        return sorted(res, "popularity");
    }

    /**
     * The series sharing a genre with s, the most shared first, then by popularity.
     */
    private List<JsonObject> similar(JsonObject s) {
        final Set<Long> own = ids(s.getAsJsonArray("genre_ids"));
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject other : series.values()) {
            if (other != s && !Collections.disjoint(own, ids(other.getAsJsonArray("genre_ids")))) {
                res.add(other);
            }
        }
        Collections.sort(res, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = Integer.compare(shared(own, b), shared(own, a));
                return c != 0 ? c : Double.compare(num(b, "popularity"), num(a, "popularity"));
            }
        });
        return res;
    }

    private static int shared(Set<Long> own, JsonObject s) {
        Set<Long> g = ids(s.getAsJsonArray("genre_ids"));
        g.retainAll(own);
        return g.size();
    }

    private JsonObject changes(Map<String, List<String>> q, LocalDate today) {
        String since = param(q, "startDate");
        if (since == null) {
            since = param(q, "start_date");
        }
        if (since == null) {
            since = today.minusDays(1).toString();
        }
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject s : series.values()) {
            if (date(s.get("changed"), today).compareTo(since) >= 0) {
                changed.add(s);
            }
        }
        int page = intParam(q, "page", 1);
        JsonArray results = new JsonArray();
        for (JsonObject s : slice(changed, page)) {
            JsonObject o = new JsonObject();
            o.add("id", s.get("id"));
            o.addProperty("adult", false);
            results.add(o);
        }
        return paged(results, page, changed.size());
    }

    private JsonObject page(List<JsonObject> list, int page, String lang, LocalDate today) {
        JsonArray results = new JsonArray();
        for (JsonObject s : slice(list, page)) {
            results.add(listItem(s, lang, today));
        }
        return paged(results, page, list.size());
    }

    private List<JsonObject> slice(List<JsonObject> list, int page) {
        int from = Math.max(0, (page - 1) * pageSize);
        return list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size()));
    }

    private JsonObject paged(JsonArray results, int page, int total) {
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.add("results", results);
        o.addProperty("total_pages", Math.max(1, (total + pageSize - 1) / pageSize));
        o.addProperty("total_results", total);
        return o;
    }

    /**
     * A serie as TMDB lists it: genre ids, no genres.
     */
    private JsonObject listItem(JsonObject s, String lang, LocalDate today) {
        JsonObject o = new JsonObject();
        o.add("id", s.get("id"));
        o.addProperty("name", name(s, lang));
        o.add("original_name", s.get("original_name"));
        o.addProperty("overview", text(s, "overview", lang));
        o.addProperty("first_air_date", date(s.get("first_air_date"), today));
        o.addProperty("backdrop_path", path(s, "backdrop_path", s.get("id") + "-backdrop"));
        o.addProperty("poster_path", path(s, "poster_path", s.get("id") + "-poster"));
        o.add("genre_ids", s.get("genre_ids"));
        o.add("original_language", s.get("original_language"));
        o.add("origin_country", s.get("origin_country"));
        o.add("popularity", s.get("popularity"));
        o.add("vote_average", s.get("vote_average"));
        o.add("vote_count", s.get("vote_count"));
        return o;
    }

    private JsonObject serie(JsonObject s, Map<String, List<String>> q, String lang, LocalDate today) {
        long id = s.get("id").getAsLong();
        JsonObject o = listItem(s, lang, today);
        o.remove("genre_ids");
        JsonArray serieGenres = new JsonArray();
        for (JsonElement g : s.getAsJsonArray("genre_ids")) {
            serieGenres.add(genres.get(g.getAsLong()).deepCopy());
        }
        o.add("genres", serieGenres);
        JsonArray serieNetworks = new JsonArray();
        for (JsonElement n : s.getAsJsonArray("network_ids")) {
            serieNetworks.add(networks.get(n.getAsLong()).deepCopy());
        }
        o.add("networks", serieNetworks);
        o.add("languages", s.get("languages"));
        o.add("episode_run_time", s.get("episode_run_time"));
        o.add("status", s.get("status"));
        String last = null;
        int episodes = 0;
        JsonArray seasons = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("seasons")) {
            JsonObject season = e.getAsJsonObject();
            int number = season.get("season_number").getAsInt();
            JsonArray eps = season.getAsJsonArray("episodes");
            for (JsonElement ep : eps) {
                String air = date(ep.getAsJsonObject().get("air_date"), today);
                if (air != null && air.compareTo(today.toString()) <= 0 && (last == null || air.compareTo(last) > 0)) {
                    last = air;
                }
            }
            if (number > 0) {
                episodes += eps.size();
            }
            JsonObject light = new JsonObject();
            light.addProperty("id", id * 100 + number);
            light.addProperty("season_number", number);
            light.addProperty("episode_count", eps.size());
            light.add("name", season.get("name"));
            light.addProperty("air_date", eps.size() > 0 ? date(eps.get(0).getAsJsonObject().get("air_date"), today) : null);
            light.addProperty("poster_path", "/" + (id * 100 + number) + "-poster.png");
            seasons.add(light);
        }
        o.addProperty("last_air_date", last);
        o.addProperty("number_of_seasons", seasons.size() - (hasSpecials(s) ? 1 : 0));
        o.addProperty("number_of_episodes", episodes);
        o.add("seasons", seasons);

        Set<String> append = new HashSet<>();
        String appendParam = param(q, "append_to_response");
        if (appendParam != null) {
            Collections.addAll(append, appendParam.split(","));
        }
        if (append.contains("external_ids")) {
            JsonObject ids = new JsonObject();
            ids.add("imdb_id", s.get("imdb_id"));
            ids.add("tvdb_id", s.has("tvdb_id") ? s.get("tvdb_id") : JsonNull.INSTANCE);
            o.add("external_ids", ids);
        }
        if (append.contains("credits")) {
            JsonArray cast = new JsonArray();
            int order = 0;
            for (JsonElement e : s.getAsJsonArray("cast")) {
                long person = e.getAsJsonObject().get("person").getAsLong();
                JsonObject c = new JsonObject();
                c.addProperty("credit_id", "c" + id + "p" + person);
                c.addProperty("id", person);
                c.add("name", people.get(person).get("name"));
                c.add("character", e.getAsJsonObject().get("character"));
                c.addProperty("order", order++);
                c.addProperty("profile_path", "/person-" + person + ".png");
                cast.add(c);
            }
            JsonObject credits = new JsonObject();
            credits.add("cast", cast);
            credits.add("crew", new JsonArray());
            o.add("credits", credits);
        }
        if (append.contains("images")) {
            Set<String> languages = null;
            String include = param(q, "include_image_language");
            if (include != null) {
                languages = new HashSet<>();
                Collections.addAll(languages, include.split(","));
            }
            JsonObject images = new JsonObject();
            images.add("backdrops", images(s, "backdrops", o.get("backdrop_path").getAsString(), languages));
            images.add("posters", images(s, "posters", o.get("poster_path").getAsString(), languages));
            o.add("images", images);
        }
        return o;
    }

    private static boolean hasSpecials(JsonObject s) {
        for (JsonElement e : s.getAsJsonArray("seasons")) {
            if (e.getAsJsonObject().get("season_number").getAsInt() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The data's images of that kind, or the serie's own one; only the languages asked for
     * ("null" standing for images without a language).
     */
    private static JsonArray images(JsonObject s, String kind, String defaultPath, Set<String> languages) {
        JsonArray all;
        if (s.has("images")) {
            all = s.getAsJsonObject("images").getAsJsonArray(kind);
        } else {
            JsonObject one = new JsonObject();
            one.addProperty("file_path", defaultPath);
            one.addProperty("iso_639_1", "en");
            one.addProperty("vote_average", 5.0);
            one.addProperty("vote_count", 1);
            all = new JsonArray();
            all.add(one);
        }
        JsonArray res = new JsonArray();
        for (JsonElement e : all) {
            JsonObject image = e.getAsJsonObject().deepCopy();
            String language = str(image, "iso_639_1");
            if (languages == null || languages.contains(language == null ? "null" : language)) {
                boolean landscape = kind.equals("backdrops");
                image.addProperty("width", landscape ? 1280 : 500);
                image.addProperty("height", landscape ? 720 : 750);
                image.addProperty("aspect_ratio", landscape ? 1.778 : 0.667);
                res.add(image);
            }
        }
        return res;
    }

    private static JsonObject videos(JsonObject s) {
        JsonArray results = new JsonArray();
        int i = 0;
        if (s.has("videos")) {
            for (JsonElement e : s.getAsJsonArray("videos")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                v.addProperty("id", "v" + s.get("id") + "-" + (++i));
                v.addProperty("iso_639_1", "en");
                v.addProperty("size", 1080);
                results.add(v);
            }
        }
        JsonObject o = new JsonObject();
        o.add("id", s.get("id"));
        o.add("results", results);
        return o;
    }

    private JsonObject season(JsonObject s, int number, String lang, LocalDate today) {
        long id = s.get("id").getAsLong();
        for (JsonElement e : s.getAsJsonArray("seasons")) {
            JsonObject season = e.getAsJsonObject();
            if (season.get("season_number").getAsInt() != number) {
                continue;
            }
            long seasonId = id * 100 + number;
            JsonArray episodes = new JsonArray();
            int n = 0;
            for (JsonElement ep : season.getAsJsonArray("episodes")) {
                JsonObject d = ep.getAsJsonObject();
                // An episode is numbered by its place in the season unless the data numbers it.
                int episodeNumber = d.has("episode_number") ? d.get("episode_number").getAsInt() : ++n;
                JsonObject o = new JsonObject();
                o.addProperty("id", seasonId * 100 + episodeNumber);
                o.addProperty("name", text(d, "name", lang));
                o.addProperty("overview", text(d, "overview", lang));
                o.addProperty("air_date", date(d.get("air_date"), today));
                o.addProperty("still_path", "/" + (seasonId * 100 + episodeNumber) + "-still.png");
                o.addProperty("episode_number", episodeNumber);
                o.addProperty("season_number", number);
                o.add("crew", d.has("crew") ? d.get("crew") : new JsonArray());
                o.add("guest_stars", d.has("guest_stars") ? d.get("guest_stars") : new JsonArray());
                o.addProperty("vote_average", num(d, "vote_average"));
                o.addProperty("vote_count", (int) num(d, "vote_count"));
                episodes.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", seasonId);
            o.add("name", season.get("name"));
            o.addProperty("season_number", number);
            o.addProperty("air_date", episodes.size() > 0 ? str(episodes.get(0).getAsJsonObject(), "air_date") : null);
            o.addProperty("poster_path", "/" + seasonId + "-poster.png");
            o.add("episodes", episodes);
            return o;
        }
        return null;
    }

    private JsonObject credits(long person, LocalDate today) {
        if (!people.containsKey(person)) {
            return null;
        }
        JsonArray cast = new JsonArray();
        for (JsonObject s : series.values()) {
            for (JsonElement e : s.getAsJsonArray("cast")) {
                if (e.getAsJsonObject().get("person").getAsLong() == person) {
                    JsonObject c = new JsonObject();
                    c.add("id", s.get("id"));
                    c.addProperty("credit_id", "c" + s.get("id") + "p" + person);
                    c.add("name", s.get("name"));
                    c.add("character", e.getAsJsonObject().get("character"));
                    c.addProperty("first_air_date", date(s.get("first_air_date"), today));
                    cast.add(c);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", person);
        o.add("cast", cast);
        o.add("crew", new JsonArray());
        return o;
    }

    private JsonObject find(String externalId, String source, String lang, LocalDate today) {
        // Only tvdb_id and imdb_id are searched. Any other external_source gives empty tv_results
        // here, whereas TMDB's find also matches the other external sources it supports.
        String key = "tvdb_id".equals(source) ? "tvdb_id" : "imdb_id".equals(source) ? "imdb_id" : null;
        JsonArray tv = new JsonArray();
        for (JsonObject s : series.values()) {
            if (key != null && externalId.equals(str(s, key))) {
                tv.add(listItem(s, lang, today));
            }
        }
        JsonObject o = new JsonObject();
        o.add("movie_results", new JsonArray());
        o.add("person_results", new JsonArray());
        o.add("tv_results", tv);
        o.add("tv_episode_results", new JsonArray());
        o.add("tv_season_results", new JsonArray());
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Trakt

    private void trakt(HttpExchange ex, String path, Map<String, List<String>> q) throws IOException {
        String key = ex.getRequestHeaders().getFirst("trakt-api-key");
        // Any non-empty trakt-api-key passes here, unlike Trakt, which also answers 403 for a key
        // that is not a registered client id.
        if (key == null || key.isEmpty()) {
            send(ex, 403, "application/json", new byte[0]);
            return;
        }
        String counter;
        if (path.equals("shows/trending")) {
            counter = "watchers";
        } else if (path.equals("shows/anticipated")) {
            counter = "list_count";
        } else {
            send(ex, 404, "application/json", new byte[0]);
            return;
        }
        // A show is in the list when its counter is above 0.
        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> shows = new ArrayList<>(series.values());
        shows.addAll(traktOnly.values());
        for (JsonObject s : sorted(shows, "trakt_" + counter)) {
            if (num(s, "trakt_" + counter) > 0) {
                list.add(s);
            }
        }
        int limit = intParam(q, "limit", 10);
        int page = intParam(q, "page", 1);
        int from = Math.min(Math.max(0, (page - 1) * limit), list.size());
        JsonArray body = new JsonArray();
        for (JsonObject s : list.subList(from, Math.min(from + limit, list.size()))) {
            JsonObject ids = new JsonObject();
            ids.addProperty("trakt", 100000 + s.get("id").getAsLong());
            ids.addProperty("slug", str(s, "name").toLowerCase().replaceAll("[^a-z0-9]+", "-"));
            ids.add("tvdb", s.has("tvdb_id") ? s.get("tvdb_id") : JsonNull.INSTANCE);
            ids.add("imdb", s.get("imdb_id"));
            ids.add("tmdb", traktOnly.containsValue(s) ? JsonNull.INSTANCE : s.get("id"));
            String first = date(s.get("first_air_date"), LocalDate.now());
            JsonObject show = new JsonObject();
            show.add("title", s.get("name"));
            show.addProperty("year", first == null ? null : Integer.valueOf(first.substring(0, 4)));
            show.add("ids", ids);
            JsonObject item = new JsonObject();
            item.add(counter, s.get("trakt_" + counter));
            item.add("show", show);
            body.add(item);
        }
        ex.getResponseHeaders().set("X-Pagination-Page", String.valueOf(page));
        ex.getResponseHeaders().set("X-Pagination-Limit", String.valueOf(limit));
        ex.getResponseHeaders().set("X-Pagination-Page-Count", String.valueOf((list.size() + limit - 1) / limit));
        ex.getResponseHeaders().set("X-Pagination-Item-Count", String.valueOf(list.size()));
        sendJson(ex, 200, body);
    }

    // ---------------------------------------------------------------------------------------
    // TVDB

    private void tvdb(HttpExchange ex, String[] p, Map<String, List<String>> q) throws IOException {
        if (p.length == 1 && p[0].equals("login") && ex.getRequestMethod().equals("POST")) {
            JsonElement body = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            String apiKey = body.isJsonObject() ? str(body.getAsJsonObject(), "apikey") : null;
            // Any non-empty apikey gets a token here, whatever its value. TheTVDB's login answers
            // 401 for a key it does not know.
            if (apiKey == null || apiKey.isEmpty()) {
                sendJson(ex, 401, tvdbError("API Key Required"));
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens stay valid for the life of the server and never expire. TheTVDB's API v2
            // tokens last a limited time and must be refreshed.
            tvdbTokens.add(token);
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            sendJson(ex, 200, o);
        } else if (p.length == 3 && p[0].equals("series") && p[2].equals("filter")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tvdbTokens.contains(auth.substring(7))) {
                sendJson(ex, 401, tvdbError("Not authorized"));
                return;
            }
            JsonObject s = null;
            for (JsonObject candidate : series.values()) {
                if (p[1].equals(str(candidate, "tvdb_id"))) {
                    s = candidate;
                }
            }
            if (s == null) {
                sendJson(ex, 404, tvdbError("ID: " + p[1] + " not found"));
                return;
            }
            JsonObject data = new JsonObject();
            String keys = param(q, "keys");
            for (String k : (keys == null ? "" : keys).split(",")) {
                // Only airsTime and seriesName are answered, and any other key asked for is left
                // out silently. TheTVDB's filter returns each series field named in keys.
                if (k.equals("airsTime")) {
                    String time = str(s, "airs_time");
                    data.addProperty("airsTime", time == null ? "" : time);
                } else if (k.equals("seriesName")) {
                    data.add("seriesName", s.get("name"));
                }
            }
            JsonObject o = new JsonObject();
            o.add("data", data);
            sendJson(ex, 200, o);
        } else {
            sendJson(ex, 404, tvdbError("Not found"));
        }
    }

    private static JsonObject tvdbError(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Error", message);
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Images: a solid PNG, its colour taken from the path, landscape for backdrops and stills; a
    // portrait (person-*) is darker, so its palette has a dark muted swatch as a face photo's has.

    private byte[] image(String path) throws IOException {
        // Every path under /images/ gets a generated solid PNG: the size segment is ignored and
        // unknown file names are answered too. TMDB's image host serves the stored picture at the
        // asked size and has nothing for an unknown file.
        byte[] png = images.get(path);
        if (png == null) {
            boolean landscape = path.contains("backdrop") || path.contains("still");
            int rgb = 0x404040 | (path.hashCode() & 0x7f7f7f);
            png = png(landscape ? 160 : 100, landscape ? 90 : 150, path.contains("person") ? (rgb >> 1) & 0x7f7f7f : rgb);
            images.put(path, png);
        }
        return png;
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        for (int y = 0; y < height; y++) {
            z.write(row);
        }
        z.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------------------------------
    // Data

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static Set<Long> ids(String[] values) {
        Set<Long> res = new HashSet<>();
        for (String v : values) {
            if (!v.trim().isEmpty()) {
                res.add(Long.parseLong(v.trim()));
            }
        }
        return res;
    }

    private static Set<Long> ids(JsonArray values) {
        Set<Long> res = new HashSet<>();
        for (JsonElement v : values) {
            res.add(v.getAsLong());
        }
        return res;
    }

    /**
     * A number of days from today as yyyy-MM-dd; null stays null.
     */
    private static String date(JsonElement offset, LocalDate today) {
        return offset == null || offset.isJsonNull() ? null : today.plusDays(offset.getAsLong()).toString();
    }

    private static String path(JsonObject s, String key, String defaultName) {
        String p = str(s, key);
        return p != null ? p : "/" + defaultName + ".png";
    }

    /**
     * The name in the language, or the English one.
     */
    private static String name(JsonObject s, String lang) {
        String translated = lang == null ? null : translation(s, lang, "name");
        return translated != null ? translated : str(s, "name");
    }

    /**
     * English text, or the translation in the language ("" when there is none).
     */
    private static String text(JsonObject o, String key, String lang) {
        String t = lang == null ? str(o, key) : translation(o, lang, key);
        return t == null ? "" : t;
    }

    private static String translation(JsonObject o, String lang, String key) {
        if (!o.has("translations") || !o.getAsJsonObject("translations").has(lang)) {
            return null;
        }
        return str(o.getAsJsonObject("translations").getAsJsonObject(lang), key);
    }
}
