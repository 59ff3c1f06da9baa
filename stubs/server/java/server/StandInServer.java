// Stand-in for the app's JSON web service (WebServicesManager.WebServicesURL), with its image host
// and the billing service's payment page, served from data.json on loopback only.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Run alone with {@code java -cp <classes> server.StandInServer <port>}, or from a test with
 * {@link #start(int)}. The data file is the system property {@code standin.data}, else
 * {@code stubs/server/data.json}, else {@code data.json}, relative to the working directory.
 * Everything the app sends is kept in memory for the life of the JVM, across stop and restart.
 */
@SuppressWarnings("unchecked")
public final class StandInServer
{
    /** Changes are answered from this long before from_date, since from_date is the app's clock. */
    private static final long CHANGE_MARGIN_MS = 60 * 1000L;
    private static final Pattern RELATIVE_DATE = Pattern.compile("@(now|([+-]\\d+)([smhd]))");
    private static final Object LOCK = new Object();

    private static HttpServer http;
    private static ExecutorService executor;
    private static int port;
    private static Map<String, Object> data;
    private static final Map<String, Long> tokens = new HashMap<String, Long>();
    private static final Map<String, List<String>> recorded = new LinkedHashMap<String, List<String>>();
    private static final SecureRandom random = new SecureRandom();
    private static long nextId = 900001;

    private StandInServer()
    {
    }

    public static void main(String[] args) throws IOException
    {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Web service stand-in listening at " + url);
    }

    /**
     * Starts the server once per JVM and returns the base URL ("http://127.0.0.1:port/api/").
     * Port 0 takes any free port. After stop(), start() listens again on the same port.
     */
    public static synchronized String start(int wantedPort) throws IOException
    {
        if (http == null) {
            synchronized (LOCK) {
                if (data == null) {
                    load();
                }
            }
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port != 0 ? port : wantedPort), 0);
            http.createContext("/", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    serve(exchange);
                }
            });
            executor = Executors.newFixedThreadPool(4, new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread thread = new Thread(r, "stand-in-server");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            http.setExecutor(executor);
            http.start();
            port = http.getAddress().getPort();
        }
        return root() + "api/";
    }

    /** Stops listening, so that the app meets connection errors. Kept data stays. */
    public static synchronized void stop()
    {
        if (http != null) {
            http.stop(0);
            executor.shutdown();
            http = null;
        }
    }

    /** The request bodies (or, for GET, the query strings) received for an endpoint such as "metrics/" or "appusers/". */
    public static List<String> recorded(String endpoint)
    {
        synchronized (LOCK) {
            List<String> list = recorded.get(endpoint);
            return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
        }
    }

    /**
     * A table as JSON, as the server keeps it: a data.json table, "appusers" (profiles with their
     * "likes", "cart_items" and "push_tokens"), "shipping_addresses", "metrics", "payments" or "transactions".
     */
    public static String kept(String table)
    {
        synchronized (LOCK) {
            return Json.write(table(table));
        }
    }

    /** Sets a field of an item and stamps it modified now, as an edit on the real service would. */
    public static void update(String table, long id, String key, Object value)
    {
        synchronized (LOCK) {
            Map<String, Object> item = find(table, id);
            if (item == null) {
                throw new IllegalArgumentException("no " + table + " " + id);
            }
            item.put(key, value);
            if (item.containsKey("modified_date")) {
                item.put("modified_date", date(now()));
            }
        }
    }

    /** Deletes an item now: it leaves the lists and shows in deleted_items/. */
    public static void delete(String table, long id)
    {
        synchronized (LOCK) {
            Map<String, Object> item = find(table, id);
            if (item == null) {
                throw new IllegalArgumentException("no " + table + " " + id);
            }
            item.put("deleted_at", date(now()));
        }
    }

    /**
     * The billing service's confirmation, which only a test gives: marks the payment paid and
     * returns the success return URL that the payment page then leads to.
     */
    public static String pay(String processorReference)
    {
        synchronized (LOCK) {
            Map<String, Object> payment = findBy("payments", "processor_reference", processorReference);
            if (payment == null) {
                throw new IllegalArgumentException("no payment " + processorReference);
            }
            payment.put("paid", true);
            return root() + "google.com/return?PayUReference=" + processorReference;
        }
    }

    // ---- loading and time

    private static void load() throws IOException
    {
        String path = System.getProperty("standin.data");
        if (path == null) {
            path = new File("stubs/server/data.json").exists() ? "stubs/server/data.json" : "data.json";
        }
        data = (Map<String, Object>) resolveDates(Json.parse(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8")));
    }

    private static Object resolveDates(Object v)
    {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                e.setValue(resolveDates(e.getValue()));
            }
        } else if (v instanceof List) {
            List<Object> list = (List<Object>) v;
            for (int n = 0; n < list.size(); n++) {
                list.set(n, resolveDates(list.get(n)));
            }
        } else if (v instanceof String) {
            Matcher m = RELATIVE_DATE.matcher((String) v);
            if (m.matches()) {
                long offset = 0;
                if (m.group(2) != null) {
                    long unit = "s".equals(m.group(3)) ? 1000L : "m".equals(m.group(3)) ? 60000L : "h".equals(m.group(3)) ? 3600000L : 86400000L;
                    offset = Long.parseLong(m.group(2).replace("+", "")) * unit;
                }
                return date(now() + offset);
            }
        }
        return v;
    }

    private static long now()
    {
        return System.currentTimeMillis();
    }

    private static SimpleDateFormat format()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        return f;
    }

    /** The app reads dates as "yyyy-MM-dd HH:mm:ss" in Johannesburg time. */
    private static String date(long millis)
    {
        return format().format(new Date(millis));
    }

    private static long time(Object s)
    {
        try {
            return s == null ? 0 : format().parse(((String) s).substring(0, 19)).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    private static boolean passed(Map<String, Object> item, String key)
    {
        return item.get(key) != null && time(item.get(key)) <= now();
    }

    // ---- tables

    private static List<Map<String, Object>> table(String name)
    {
        List<Map<String, Object>> list = (List<Map<String, Object>>) data.get(name);
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            data.put(name, list);
        }
        return list;
    }

    private static Map<String, Object> find(String table, Object id)
    {
        for (Map<String, Object> item : table(table)) {
            if (id != null && number(item.get("id")) == number(id)) {
                return item;
            }
        }
        return null;
    }

    private static Map<String, Object> findBy(String table, String key, String value)
    {
        for (Map<String, Object> item : table(table)) {
            if (value != null && value.equalsIgnoreCase(String.valueOf(item.get(key)))) {
                return item;
            }
        }
        return null;
    }

    private static long number(Object v)
    {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    private static boolean deleted(Map<String, Object> item)
    {
        return passed(item, "deleted_at");
    }

    private static boolean withdrawn(Map<String, Object> item)
    {
        return Boolean.TRUE.equals(item.get("withdrawn")) || passed(item, "withdrawn_at");
    }

    private static long modified(Map<String, Object> item)
    {
        long t = time(item.get("modified_date"));
        return passed(item, "withdrawn_at") ? Math.max(t, time(item.get("withdrawn_at"))) : t;
    }

    /** On sale now: a product needs a live company, a sub-product a live product (the app's first sync relies on it). */
    private static boolean live(String table, Map<String, Object> item)
    {
        if (item == null || deleted(item) || withdrawn(item)) {
            return false;
        }
        if (table.equals("companies")) {
            return !Boolean.FALSE.equals(item.get("active"));
        }
        if (table.equals("products")) {
            return live("companies", find("companies", item.get("company")));
        }
        if (table.equals("sub_products")) {
            return live("products", find("products", item.get("parent_product")));
        }
        return true;
    }

    // ---- what goes out

    private static String root()
    {
        return "http://127.0.0.1:" + port + "/";
    }

    /** A copy for the app: control keys dropped, image paths made absolute, withdrawal applied. */
    private static Object out(Object v)
    {
        if (v instanceof Map) {
            Map<String, Object> src = (Map<String, Object>) v;
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : src.entrySet()) {
                if (e.getKey().equals("withdrawn_at") || e.getKey().equals("deleted_at")) {
                    continue;
                }
                Object value = out(e.getValue());
                if (e.getKey().equals("image") && value instanceof String && !((String) value).startsWith("http")) {
                    value = root() + value;
                }
                copy.put(e.getKey(), value);
            }
            if (passed(src, "withdrawn_at")) {
                copy.put("withdrawn", true);
                if (src.containsKey("modified_date")) {
                    copy.put("modified_date", date(modified(src)));
                }
            }
            return copy;
        }
        if (v instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object o : (List<Object>) v) {
                copy.add(out(o));
            }
            return copy;
        }
        return v;
    }

    /**
     * The app takes an address's city and state as bare ids on a first sync only; on
     * company_changes/ it needs them as objects (a bare id there breaks it).
     */
    private static Object company(Map<String, Object> company, boolean changes)
    {
        Map<String, Object> copy = (Map<String, Object>) out(company);
        if (changes && copy.get("addresses") instanceof List) {
            for (Map<String, Object> address : (List<Map<String, Object>>) copy.get("addresses")) {
                address.put("city", reference("cities", address.get("city")));
                address.put("state", reference("states", address.get("state")));
            }
        }
        return copy;
    }

    private static Map<String, Object> reference(String table, Object id)
    {
        Map<String, Object> item = find(table, id);
        return item == null ? null : object("id", item.get("id"), "name", item.get("name"));
    }

    private static List<Object> references(String table, Object ids)
    {
        List<Object> list = new ArrayList<Object>();
        if (ids instanceof List) {
            for (Object id : (List<Object>) ids) {
                Map<String, Object> item = reference(table, id);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    private static Map<String, Object> object(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int n = 0; n < keysAndValues.length; n += 2) {
            map.put((String) keysAndValues[n], keysAndValues[n + 1]);
        }
        return map;
    }

    /** A response, returned by an endpoint or thrown as an error. */
    private static final class Reply extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        Reply(int status, Object body)
        {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** The app takes the first string of an error body; field errors come as lists, as on the real service. */
    private static Reply error(int status, String field, String message)
    {
        return new Reply(status, field.equals("detail") ? object("detail", message) : object(field, Collections.singletonList(message)));
    }

    // ---- HTTP

    private static void serve(HttpExchange exchange) throws IOException
    {
        try {
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> query = query(rawQuery);
            String body = read(exchange.getRequestBody());
            Reply reply;
            synchronized (LOCK) {
                try {
                    if (path.startsWith("/api/")) {
                        String rel = path.substring(5);
                        record(rel.replaceAll("(^|/)\\d+/", "$1"), exchange.getRequestMethod().equals("GET") ? (rawQuery == null ? "" : rawQuery) : body);
                        reply = api(exchange, rel, query, body);
                    } else if (path.startsWith("/media/")) {
                        reply = image(path.substring(1));
                    } else if (path.equals("/rpp.do")) {
                        reply = paymentPage(query.get("PayUReference"));
                    } else if (path.startsWith("/google.com/")) {
                        reply = new Reply(200, "<html><body><p>" + (path.contains("return") ? "Payment complete." : "Payment not made.") + "</p></body></html>");
                    } else {
                        reply = error(404, "detail", "Not found.");
                    }
                } catch (Reply r) {
                    reply = r;
                }
            }
            send(exchange, reply);
        } catch (Exception e) {
            send(exchange, error(500, "detail", "Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private static void record(String endpoint, String text)
    {
        List<String> list = recorded.get(endpoint);
        if (list == null) {
            list = new ArrayList<String>();
            recorded.put(endpoint, list);
        }
        list.add(text);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException
    {
        byte[] bytes;
        if (reply.body instanceof byte[]) {
            bytes = (byte[]) reply.body;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else if (reply.body instanceof String && ((String) reply.body).startsWith("<html>")) {
            bytes = ((String) reply.body).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html;charset=utf-8");
        } else {
            bytes = Json.write(reply.body).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    // ---- the API

    private static Reply api(HttpExchange exchange, String path, Map<String, String> query, String text)
    {
        String method = exchange.getRequestMethod();
        // The app sends PATCH as PUT with this header; both are partial updates here.
        if (method.equals("PUT") || "PATCH".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
            method = "PATCH";
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        if (!text.trim().isEmpty()) {
            Object parsed;
            try {
                parsed = Json.parse(text);
            } catch (IllegalArgumentException e) {
                throw error(400, "detail", "JSON parse error - " + e.getMessage());
            }
            if (!(parsed instanceof Map)) {
                throw error(400, "detail", "Expected a JSON object.");
            }
            body = (Map<String, Object>) parsed;
        }

        if (path.equals("new_user/")) {
            expect(method, "POST");
            return newUser();
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long user = authorization != null && authorization.startsWith("Token ") ? tokens.get(authorization.substring(6)) : null;
        if (user == null) {
            throw error(401, "detail", authorization == null ? "Authentication credentials were not provided." : "Invalid token.");
        }

        if (path.startsWith("appusers/")) {
            expect(method, "PATCH");
            return updateUser(user, path.substring(9).replace("/", ""), body);
        }
        if (path.startsWith("appuser_shipping_address/")) {
            String id = path.substring(25).replace("/", "");
            expect(method, id.isEmpty() ? "POST" : "PATCH");
            return shippingAddress(user, id, body);
        }
        String[] posts = {"agent_login/", "agent_vouchers/", "payments_set/", "new_transaction/", "cart_items/", "metrics/", "user_likes/", "push_tokens/"};
        boolean post = Arrays.asList(posts).contains(path);
        expect(method, post ? "POST" : "GET");

        if (path.equals("system/") || path.equals("stacks/") || path.equals("promo_products/") || path.equals("rewards/")) {
            // Never paged: the app drops a second page of these.
            List<Object> all = items(path.replace("/", ""));
            return new Reply(200, object("count", all.size(), "next", null, "previous", null, "results", all));
        }
        if (path.equals("cities_states/")) {
            return new Reply(200, Arrays.asList(object("city", items("cities")), object("state", items("states"))));
        }
        if (path.equals("cities/") || path.equals("states/") || path.equals("adverts/") || path.equals("faq/")) {
            return page(path, query, items(path.replace("/", "")));
        }
        if (path.equals("v2/categories/")) {
            return page(path, query, items("categories"));
        }
        if (path.equals("v2/shipping_options/")) {
            return page(path, query, items("shipping_options"));
        }
        if (path.equals("companies/") || path.equals("products/") || path.equals("sub_products/")) {
            String table = path.replace("/", "");
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> item : table(table)) {
                if (live(table, item)) {
                    list.add(table.equals("companies") ? company(item, false) : out(item));
                }
            }
            return page(path, query, list);
        }
        if (path.equals("company_changes/") || path.equals("product_changes/") || path.equals("sub_product_changes/")) {
            String table = path.equals("company_changes/") ? "companies" : path.equals("product_changes/") ? "products" : "sub_products";
            long from = fromDate(query);
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> item : table(table)) {
                if (!deleted(item) && modified(item) >= from) {
                    list.add(table.equals("companies") ? company(item, true) : out(item));
                }
            }
            return page(path, query, list);
        }
        if (path.equals("deleted_items/")) {
            long from = fromDate(query);
            List<Object> list = new ArrayList<Object>();
            for (String table : new String[] {"companies", "products", "sub_products"}) {
                for (Map<String, Object> item : table(table)) {
                    if (deleted(item) && time(item.get("deleted_at")) >= from) {
                        list.add(object("item_id", item.get("id"), "is_company", table.equals("companies"),
                                "is_product", table.equals("products"), "is_sub_product", table.equals("sub_products")));
                    }
                }
            }
            return page(path, query, list);
        }
        if (path.equals("search/")) {
            return search(query.get("search"));
        }
        if (path.equals("stock_availability/")) {
            return new Reply(200, object("products", stock("products", query.get("product_ids")),
                    "sub_products", stock("sub_products", query.get("sub_product_ids"))));
        }
        if (path.equals("voucher_by_code/")) {
            String code = query.get("code");
            if (code == null || code.isEmpty()) {
                throw error(400, "code", "This field is required.");
            }
            Map<String, Object> voucher = findBy("vouchers", "code", code);
            List<Object> results = new ArrayList<Object>();
            if (voucher != null && !deleted(voucher)) {
                Map<String, Object> copy = (Map<String, Object>) out(voucher);
                copy.remove("agent");
                copy.put("companies", references("companies", voucher.get("companies")));
                results.add(copy);
            }
            return new Reply(200, object("results", results));
        }
        if (path.equals("agent_login/") || path.equals("agent_vouchers/")) {
            return agent(path.equals("agent_vouchers/"), body);
        }
        if (path.equals("payments_set/")) {
            return paymentsSet(user, body);
        }
        if (path.equals("new_transaction/")) {
            return newTransaction(user, body);
        }
        if (path.equals("cart_items/")) {
            // The app posts its whole cart each time: it replaces the copy.
            find("appusers", user).put("cart_items", list(body, "cart_items"));
            return new Reply(201, object("success", true));
        }
        if (path.equals("metrics/")) {
            for (Object metric : list(body, "metrics")) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>((Map<String, Object>) metric);
                copy.put("appuser", user);
                table("metrics").add(copy);
            }
            return new Reply(201, object("success", true));
        }
        if (path.equals("user_likes/")) {
            for (String key : body.keySet()) {
                list(body, key);
            }
            find("appusers", user).put("likes", body);
            return new Reply(201, body);
        }
        if (path.equals("push_tokens/")) {
            return pushToken(user, body);
        }
        throw error(404, "detail", "Not found.");
    }

    private static void expect(String method, String wanted)
    {
        if (!method.equals(wanted)) {
            throw error(405, "detail", "Method \"" + method + "\" not allowed.");
        }
    }

    private static List<Object> items(String table)
    {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> item : table(table)) {
            if (!deleted(item)) {
                list.add(out(item));
            }
        }
        return list;
    }

    /** Paged as the app follows it: absolute next and previous URLs, page size from data.json. */
    private static Reply page(String path, Map<String, String> query, List<Object> all)
    {
        int size = data.get("page_size") instanceof Number ? ((Number) data.get("page_size")).intValue() : 20;
        int page = query.containsKey("page") ? (int) number(query.get("page")) : 1;
        int from = (page - 1) * size;
        if (page < 1 || (page > 1 && from >= all.size())) {
            throw error(404, "detail", "Invalid page.");
        }
        List<Object> results = new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + size)));
        String next = from + size < all.size() ? pageUrl(path, query, page + 1) : null;
        String previous = page > 1 ? pageUrl(path, query, page - 1) : null;
        return new Reply(200, object("count", all.size(), "next", next, "previous", previous, "results", results));
    }

    private static String pageUrl(String path, Map<String, String> query, int page)
    {
        Map<String, String> params = new LinkedHashMap<String, String>(query);
        params.put("page", String.valueOf(page));
        StringBuilder sb = new StringBuilder(root() + "api/" + path);
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&');
            try {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException x) {
                throw new IllegalStateException(x);
            }
        }
        return sb.toString();
    }

    /** from_date is Unix seconds by the app's clock; a margin covers clock skew and a sync in progress. */
    private static long fromDate(Map<String, String> query)
    {
        long seconds = number(query.get("from_date"));
        if (seconds == Long.MIN_VALUE) {
            throw error(400, "from_date", "A Unix time in seconds is required.");
        }
        return seconds * 1000 - CHANGE_MARGIN_MS;
    }

    private static List<Object> list(Map<String, Object> body, String key)
    {
        if (!(body.get(key) instanceof List)) {
            throw error(400, key, "Expected a list of items.");
        }
        return (List<Object>) body.get(key);
    }

    private static String string(Map<String, Object> body, String key)
    {
        Object value = body.get(key);
        return value == null ? null : String.valueOf(value).trim();
    }

    private static Reply newUser()
    {
        long id = 0;
        for (Map<String, Object> user : table("appusers")) {
            id = Math.max(id, number(user.get("id")));
        }
        id++;
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        tokens.put(token.toString(), id);
        table("appusers").add(object("id", id, "created_date", date(now())));
        return new Reply(201, object("id", id, "token", token.toString()));
    }

    private static Reply updateUser(Long user, String id, Map<String, Object> body)
    {
        if (number(id) != user) {
            throw error(403, "detail", "You do not have permission to perform this action.");
        }
        if (body.containsKey("title") && (!(body.get("title") instanceof Long) || number(body.get("title")) < 0 || number(body.get("title")) > 5)) {
            throw error(400, "title", "\"" + body.get("title") + "\" is not a valid choice.");
        }
        String email = string(body, "alt_email");
        if (email != null && !email.isEmpty()) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw error(400, "alt_email", "Enter a valid email address.");
            }
            for (Map<String, Object> other : table("appusers")) {
                if (number(other.get("id")) != user && email.equalsIgnoreCase(String.valueOf(other.get("alt_email")))) {
                    throw error(400, "alt_email", "Appuser with this email already exists.");
                }
            }
        }
        Map<String, Object> profile = find("appusers", user);
        Map<String, Object> reply = object("id", user);
        for (String key : new String[] {"title", "first_name", "last_name", "alt_email", "telephone"}) {
            if (body.containsKey(key)) {
                profile.put(key, body.get(key));
            }
            reply.put(key, profile.get(key));
        }
        return new Reply(200, reply);
    }

    /** User addresses get ids from 900001, clear of the company address ids and the app's 999999 marker. */
    private static Reply shippingAddress(Long user, String id, Map<String, Object> body)
    {
        String appuser = string(body, "appuser");
        if (appuser != null && !appuser.isEmpty() && number(appuser) != user) {
            throw error(400, "appuser", "Invalid appuser.");
        }
        Map<String, Object> address;
        if (id.isEmpty()) {
            address = object("id", nextId++, "appuser", user);
            table("shipping_addresses").add(address);
        } else {
            address = find("shipping_addresses", number(id));
            if (address == null || number(address.get("appuser")) != user) {
                throw error(404, "detail", "Not found.");
            }
        }
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!e.getKey().equals("remoteID") && !e.getKey().equals("id") && !e.getKey().equals("appuser")) {
                address.put(e.getKey(), e.getValue());
            }
        }
        return new Reply(id.isEmpty() ? 201 : 200, address);
    }

    private static Reply pushToken(Long user, Map<String, Object> body)
    {
        String token = string(body, "token");
        if (token == null || token.isEmpty()) {
            throw error(400, "token", "This field is required.");
        }
        String appuser = string(body, "appuser");
        if (appuser != null && !appuser.isEmpty() && number(appuser) != user) {
            throw error(400, "appuser", "Invalid appuser.");
        }
        Map<String, Object> profile = find("appusers", user);
        if (!(profile.get("push_tokens") instanceof List)) {
            profile.put("push_tokens", new ArrayList<Object>());
        }
        List<Object> pushTokens = (List<Object>) profile.get("push_tokens");
        if (!pushTokens.contains(token)) {
            pushTokens.add(token);
        }
        return new Reply(201, object("token", token, "appuser", user, "platform", string(body, "platform")));
    }

    /** Names score higher than overviews, whole words higher than parts; _score is a double, _id a string. */
    private static Reply search(String text)
    {
        final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        String[] words = text == null ? new String[0] : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
        for (String table : new String[] {"companies", "products"}) {
            for (Map<String, Object> item : table(table)) {
                if (!live(table, item)) {
                    continue;
                }
                String name = String.valueOf(item.get("name")).toLowerCase(Locale.US);
                String overview = String.valueOf(item.get("overview")).replaceAll("<[^>]*>", " ").toLowerCase(Locale.US);
                double score = 0;
                for (String word : words) {
                    if (word.isEmpty()) {
                        continue;
                    }
                    if (name.matches(".*\\b" + Pattern.quote(word) + "\\b.*")) {
                        score += 2.0;
                    } else if (name.contains(word)) {
                        score += 1.0;
                    }
                    if (overview.contains(word)) {
                        score += 0.25;
                    }
                }
                if (score > 0) {
                    hits.add(object("_type", table.equals("companies") ? "company" : "product", "_id", String.valueOf(item.get("id")), "_score", score));
                }
            }
        }
        Collections.sort(hits, new Comparator<Map<String, Object>>()
        {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b)
            {
                return Double.compare((Double) b.get("_score"), (Double) a.get("_score"));
            }
        });
        return new Reply(200, object("hits", hits));
    }

    /** Unknown, withdrawn, deleted and out-of-stock items have no stock. */
    private static List<Object> stock(String table, String ids)
    {
        List<Object> list = new ArrayList<Object>();
        if (ids == null) {
            return list;
        }
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            long remoteId = number(id);
            if (remoteId == Long.MIN_VALUE) {
                throw error(400, table.equals("products") ? "product_ids" : "sub_product_ids", "A list of ids is required.");
            }
            Map<String, Object> item = find(table, remoteId);
            long level = live(table, item) && !Boolean.TRUE.equals(item.get("out_of_stock")) ? number(item.get("stock_level")) : 0;
            list.add(object("id", remoteId, "stock_level", level));
        }
        return list;
    }

    private static Reply agent(boolean createVouchers, Map<String, Object> body)
    {
        String email = string(body, "email");
        String pin = string(body, "pin");
        if (email == null || email.isEmpty() || pin == null || pin.isEmpty()) {
            throw error(400, "detail", "E-mail and PIN are required.");
        }
        Map<String, Object> agent = findBy("agents", "email", email);
        if (agent == null || !pin.equals(String.valueOf(agent.get("pin"))) || deleted(agent)) {
            return new Reply(200, object("success", false));
        }
        Map<String, Object> reply = object("success", true, "agent_id", agent.get("id"), "discount", agent.get("discount"),
                "companies", references("companies", agent.get("companies")));
        if (!createVouchers) {
            return new Reply(200, reply);
        }
        long quantity = body.get("quantity") instanceof Long ? (Long) body.get("quantity") : 0;
        if (quantity < 1 || quantity > 5) {
            throw error(400, "quantity", "Ensure this value is between 1 and 5.");
        }
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        List<Object> codes = new ArrayList<Object>();
        while (codes.size() < quantity) {
            StringBuilder code = new StringBuilder();
            for (int n = 0; n < 6; n++) {
                code.append(n == 3 ? "-" : "").append(letters.charAt(random.nextInt(letters.length())));
            }
            if (findBy("vouchers", "code", code.toString()) == null) {
                codes.add(code.toString());
                table("vouchers").add(object("id", nextId++, "code", code.toString(), "discount", agent.get("discount"),
                        "promo_product", null, "multi_use", false, "withdrawn", false, "redeemed_date", null,
                        "valid_from_date", date(now()), "valid_to_date", date(now() + 30 * 86400000L),
                        "companies", agent.get("companies"), "agent", agent.get("id")));
            }
        }
        reply.put("voucher_codes", codes);
        return new Reply(201, reply);
    }

    private static Reply paymentsSet(Long user, Map<String, Object> body)
    {
        String merchantReference = string(body, "merchant_reference");
        if (merchantReference == null || merchantReference.isEmpty()) {
            throw error(400, "merchant_reference", "This field is required.");
        }
        if (!(body.get("transaction_total") instanceof Number) || ((Number) body.get("transaction_total")).doubleValue() <= 0) {
            throw error(400, "transaction_total", "A positive amount is required.");
        }
        String reference = "PAY" + nextId++;
        table("payments").add(object("processor_reference", reference, "appuser", user, "paid", false,
                "transaction", null, "created_date", date(now()), "request", body));
        return new Reply(201, object("success", true, "processor_reference", reference));
    }

    /** Records a purchase once its payment is confirmed: redeems a single-use voucher and takes the stock. */
    private static Reply newTransaction(Long user, Map<String, Object> body)
    {
        String reference = string(body, "processor_reference");
        if (reference == null || reference.isEmpty()) {
            throw error(400, "processor_reference", "This field is required.");
        }
        Map<String, Object> payment = null;
        if (reference.equals("na-reward")) {
            if (!(body.get("transaction_total") instanceof Number) || ((Number) body.get("transaction_total")).doubleValue() > 0.005) {
                throw error(402, "detail", "Payment required.");
            }
        } else {
            payment = findBy("payments", "processor_reference", reference);
            if (payment == null || number(payment.get("appuser")) != user) {
                throw error(400, "processor_reference", "Unknown payment reference.");
            }
            if (!Boolean.TRUE.equals(payment.get("paid"))) {
                throw error(402, "detail", "Payment not completed.");
            }
            if (payment.get("transaction") != null) {
                throw error(400, "detail", "Transaction already recorded.");
            }
        }
        String code = string(body, "voucher_code");
        if (code != null && !code.isEmpty()) {
            Map<String, Object> voucher = findBy("vouchers", "code", code);
            if (voucher == null || deleted(voucher) || Boolean.TRUE.equals(voucher.get("withdrawn"))
                    || time(voucher.get("valid_from_date")) > now()
                    || (voucher.get("valid_to_date") != null && time(voucher.get("valid_to_date")) < now())) {
                throw error(400, "voucher_code", "Invalid voucher.");
            }
            if (voucher.get("redeemed_date") != null && !Boolean.TRUE.equals(voucher.get("multi_use"))) {
                throw error(400, "voucher_code", "This voucher has already been redeemed.");
            }
            if (!Boolean.TRUE.equals(voucher.get("multi_use"))) {
                voucher.put("redeemed_date", date(now()));
            }
        }
        if (body.get("transaction_items") instanceof List) {
            for (Object entry : (List<Object>) body.get("transaction_items")) {
                Map<String, Object> item = (Map<String, Object>) entry;
                Map<String, Object> sold = item.containsKey("product_id") ? find("products", item.get("product_id"))
                        : item.containsKey("sub_product_id") ? find("sub_products", item.get("sub_product_id")) : null;
                if (sold != null) {
                    sold.put("stock_level", Math.max(0, number(sold.get("stock_level")) - number(item.get("quantity"))));
                    sold.put("modified_date", date(now()));
                }
            }
        }
        Map<String, Object> transaction = object("id", nextId++, "appuser", user, "created_date", date(now()), "request", body);
        table("transactions").add(transaction);
        if (payment != null) {
            payment.put("transaction", transaction.get("id"));
        }
        return new Reply(201, object("success", true, "earned_points_reward_transactions", new ArrayList<Object>(),
                "redeemed_points_reward_transactions", new ArrayList<Object>()));
    }

    /**
     * The billing service's page: it answers unpaid, leading to the fail URL the app watches for
     * ("google.com/fail"), unless a test has confirmed the payment with pay().
     */
    private static Reply paymentPage(String reference)
    {
        Map<String, Object> payment = findBy("payments", "processor_reference", reference);
        boolean paid = payment != null && Boolean.TRUE.equals(payment.get("paid"));
        String target = root() + (paid ? "google.com/return" : "google.com/fail") + "?PayUReference=" + reference;
        return new Reply(200, "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + target + "\"></head><body><p>"
                + (paid ? "Payment received." : "Payment not made.") + "</p><a href=\"" + target + "\">Return to the shop</a></body></html>");
    }

    // ---- placeholder images

    /** Serves a solid-colour PNG of the image's size for every image path in the data, and a quarter-size "_thumbnail". */
    private static Reply image(String path)
    {
        boolean thumbnail = path.contains("_thumbnail.");
        String original = path.replace("_thumbnail.", ".");
        Map<String, Object> record = findImage(data, original);
        if (record == null) {
            throw error(404, "detail", "Not found.");
        }
        int width = Math.max(1, Math.min(1024, record.get("width") instanceof Number ? ((Number) record.get("width")).intValue() : 400));
        int height = Math.max(1, Math.min(1024, record.get("height") instanceof Number ? ((Number) record.get("height")).intValue() : 300));
        if (thumbnail) {
            width = Math.max(1, width / 4);
            height = Math.max(1, height / 4);
        }
        return new Reply(200, png(width, height, original.hashCode() & 0xffffff));
    }

    private static Map<String, Object> findImage(Object v, String path)
    {
        if (v instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) v;
            if (path.equals(map.get("image"))) {
                return map;
            }
            v = new ArrayList<Object>(map.values());
        }
        if (v instanceof List) {
            for (Object o : (List<Object>) v) {
                Map<String, Object> found = findImage(o, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] png(int width, int height, int rgb)
    {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, n = 0; y < height; y++) {
            raw[n++] = 0;
            for (int x = 0; x < width; x++) {
                raw[n++] = (byte) (rgb >> 16);
                raw[n++] = (byte) (rgb >> 8);
                raw[n++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content)
    {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        ByteBuffer buffer = ByteBuffer.allocate(12 + content.length);
        buffer.putInt(content.length).put(typeBytes).put(content).putInt((int) crc.getValue());
        out.write(buffer.array(), 0, buffer.capacity());
    }
}
