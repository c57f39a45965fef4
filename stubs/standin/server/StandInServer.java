// Stand-in for the bank's back-end server that the app talks to (transaction list and validation,
// server time, update check, response validation, online activation). It runs on this machine
// (127.0.0.1) and does the real work: it recomputes the OCRA responses of the stand-in SDK
// (DigipassWrapper) from token seeds.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import digipass.wrapper.core.api.DigipassWrapper;

/**
 * Stand-in server. Every request is an HTTP POST with an {@code application/x-www-form-urlencoded}
 * UTF-8 body; every answer is {@code text/plain} in {@link Properties} format (non-ASCII written as
 * Properties unicode escapes, so the answer is ASCII). An error answer carries {@code error=<reason>}.
 * <p>
 * OTPs are checked with {@link DigipassWrapper#ocra(byte[], String, long)} against the seed of the
 * token named by {@code serial}, at the server time (clock plus offset) and one 30-second step before
 * and after. Unknown serial: 403; missing parameter: 400; not POST: 405; unknown path: 404.
 * <table>
 * <tr><th>path</th><th>parameters</th><th>answer</th></tr>
 * <tr><td>/tds/list</td><td>serial, app, response (OCRA over the empty question)</td>
 * <td>{@code count}; for N = 0..count-1: {@code id.N}, {@code title.N}, {@code data.N},
 * {@code fields.N} ({@code index:value;index:value}); 403 when the response does not match</td></tr>
 * <tr><td>/tds/validate</td><td>serial, id, response</td><td>{@code status=OK} and {@code hostCode}
 * (OCRA over "H" + id) when the response matches the transaction, which is then removed;
 * {@code status=KO} otherwise</td></tr>
 * <tr><td>/tds/reject</td><td>serial, id</td><td>{@code status=OK} (transaction removed), KO when
 * unknown</td></tr>
 * <tr><td>/time</td><td>-</td><td>{@code time} (server epoch milliseconds)</td></tr>
 * <tr><td>/update</td><td>version</td><td>{@code update=true} when a latest version is set and differs,
 * else false</td></tr>
 * <tr><td>/validate</td><td>serial, app, content</td><td>{@code status=OK} when the content contains the
 * OCRA response over a pending challenge (consumed) or over the empty question, else KO</td></tr>
 * <tr><td>/activate</td><td>identifier, authorizationCode, activationPassword (each when asked)</td>
 * <td>{@code status=OK}, {@code serial} and {@code activationCode} when the codes are those registered
 * with the identifier, else {@code status=KO}</td></tr>
 * </table>
 * A transaction's response question is either its fields with index &gt; 0, values concatenated in
 * index order, or (a transaction signed from its message) the hex SHA-256 of its data. The
 * {@code app} parameters are accepted and not needed: the response does not depend on them.
 */
public class StandInServer
{
    private static final long TIME_STEP_MS = 30_000L;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, byte[]> seeds = new HashMap<>();
    private final Map<String, StoredTransaction> transactions = new LinkedHashMap<>();
    private final List<String> challenges = new ArrayList<>();
    private final Map<String, String[]> identifiers = new HashMap<>();
    private long clockOffset;
    private String latestVersion;

    /**
     * @param port the port to listen on, 0 for a free one (see {@link #getPort()})
     */
    public StandInServer(int port)
    {
        this.requestedPort = port;
    }

    /**
     * Runs the server: {@code StandInServer [port]}, port 8765 by default.
     */
    public static void main(String[] args) throws IOException
    {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getPort());
    }

    /** Starts listening on 127.0.0.1. */
    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Stops the server at once. */
    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** @return the port listened on (the bound one when constructed with 0) */
    public synchronized int getPort()
    {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** Registers a token: its seed is derived from serial and activation code as the SDK does. */
    public synchronized void registerToken(String serial, String activationCode)
    {
        seeds.put(serial, DigipassWrapper.deriveSeed(serial, activationCode));
    }

    /**
     * Registers an identifier for online activation: /activate answers its token's serial number and
     * activation code (the token is registered too) for its authorization code and activation password,
     * each null when not asked.
     */
    public synchronized void registerIdentifier(String identifier, String serial, String activationCode,
        String authorizationCode, String activationPassword)
    {
        registerToken(serial, activationCode);
        identifiers.put(identifier, new String[] { serial, activationCode, authorizationCode, activationPassword });
    }

    /**
     * Adds a transaction to the list.
     *
     * @param id     the transaction id
     * @param title  its title
     * @param data   its data (the transaction message)
     * @param fields its fields, by index (index &gt; 0 are the response's data fields)
     */
    public synchronized void addTransaction(String id, String title, String data, Map<Integer, String> fields)
    {
        transactions.put(id, new StoredTransaction(id, title, data,
            fields == null ? new TreeMap<>() : new TreeMap<>(fields)));
    }

    /** @return true while the transaction is in the list (not validated or rejected) */
    public synchronized boolean hasTransaction(String id)
    {
        return transactions.containsKey(id);
    }

    /** Adds a pending challenge for /validate. */
    public synchronized void addChallenge(String challenge)
    {
        challenges.add(challenge);
    }

    /** Sets the server clock's offset from this machine's clock. */
    public synchronized void setClockOffset(long offsetMs)
    {
        this.clockOffset = offsetMs;
    }

    /** Sets the latest app version that /update compares with (null: no update). */
    public synchronized void setLatestVersion(String version)
    {
        this.latestVersion = version;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                throw new HttpError(405, "POST expected");
            }
            Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
            Properties reply;
            synchronized (this)
            {
                switch (exchange.getRequestURI().getPath())
                {
                    case "/tds/list":
                        reply = list(params);
                        break;
                    case "/tds/validate":
                        reply = validateTransaction(params);
                        break;
                    case "/tds/reject":
                        reply = reject(params);
                        break;
                    case "/time":
                        reply = new Properties();
                        reply.setProperty("time", Long.toString(now()));
                        break;
                    case "/update":
                        reply = update(params);
                        break;
                    case "/validate":
                        reply = validateContent(params);
                        break;
                    case "/activate":
                        reply = activate(params);
                        break;
                    default:
                        throw new HttpError(404, "Unknown path");
                }
            }
            send(exchange, 200, reply);
        }
        catch (HttpError e)
        {
            Properties error = new Properties();
            error.setProperty("error", e.getMessage());
            send(exchange, e.status, error);
        }
        finally
        {
            exchange.close();
        }
    }

    private Properties list(Map<String, String> params) throws HttpError
    {
        byte[] seed = seed(params);
        if (matchTime(seed, "", required(params, "response")) == null)
        {
            throw new HttpError(403, "Response does not match");
        }
        Properties reply = new Properties();
        int n = 0;
        for (StoredTransaction t : transactions.values())
        {
            reply.setProperty("id." + n, t.id);
            reply.setProperty("title." + n, t.title);
            reply.setProperty("data." + n, t.data);
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<Integer, String> field : t.fields.entrySet())
            {
                if (fields.length() > 0)
                {
                    fields.append(';');
                }
                fields.append(field.getKey()).append(':').append(field.getValue());
            }
            reply.setProperty("fields." + n, fields.toString());
            n++;
        }
        reply.setProperty("count", Integer.toString(n));
        return reply;
    }

    private Properties validateTransaction(Map<String, String> params) throws HttpError
    {
        byte[] seed = seed(params);
        String response = required(params, "response");
        StoredTransaction t = transactions.get(required(params, "id"));
        Properties reply = new Properties();
        Long time = null;
        if (t != null)
        {
            StringBuilder fieldQuestion = new StringBuilder();
            for (Map.Entry<Integer, String> field : t.fields.entrySet())
            {
                if (field.getKey() > 0)
                {
                    fieldQuestion.append(field.getValue());
                }
            }
            time = matchTime(seed, fieldQuestion.toString(), response);
            if (time == null && !b_2.v(t.data))
            {
                time = matchTime(seed, b_2.e(sha256(t.data)), response);
            }
        }
        if (time != null)
        {
            transactions.remove(t.id);
            reply.setProperty("status", "OK");
            reply.setProperty("hostCode", DigipassWrapper.ocra(seed, "H" + t.id, time));
        }
        else
        {
            reply.setProperty("status", "KO");
        }
        return reply;
    }

    private Properties reject(Map<String, String> params) throws HttpError
    {
        seed(params);
        Properties reply = new Properties();
        reply.setProperty("status", transactions.remove(required(params, "id")) != null ? "OK" : "KO");
        return reply;
    }

    private Properties update(Map<String, String> params) throws HttpError
    {
        String version = required(params, "version");
        Properties reply = new Properties();
        reply.setProperty("update", Boolean.toString(latestVersion != null && !latestVersion.equals(version)));
        return reply;
    }

    private Properties validateContent(Map<String, String> params) throws HttpError
    {
        byte[] seed = seed(params);
        String content = required(params, "content");
        boolean ok = false;
        for (int i = 0; i < challenges.size() && !ok; i++)
        {
            if (contentMatches(seed, challenges.get(i), content))
            {
                challenges.remove(i);
                ok = true;
            }
        }
        if (!ok)
        {
            ok = contentMatches(seed, "", content);
        }
        Properties reply = new Properties();
        reply.setProperty("status", ok ? "OK" : "KO");
        return reply;
    }

    private Properties activate(Map<String, String> params) throws HttpError
    {
        String[] entry = identifiers.get(required(params, "identifier"));
        Properties reply = new Properties();
        if (entry != null && Objects.equals(entry[2], params.get("authorizationCode"))
            && Objects.equals(entry[3], params.get("activationPassword")))
        {
            reply.setProperty("status", "OK");
            reply.setProperty("serial", entry[0]);
            reply.setProperty("activationCode", entry[1]);
        }
        else
        {
            reply.setProperty("status", "KO");
        }
        return reply;
    }

    private boolean contentMatches(byte[] seed, String question, String content)
    {
        long now = now();
        for (long step = -1; step <= 1; step++)
        {
            if (content.contains(DigipassWrapper.ocra(seed, question, now + step * TIME_STEP_MS)))
            {
                return true;
            }
        }
        return false;
    }

    /** @return the server time (one step before, at or after now) whose response matches, or null */
    private Long matchTime(byte[] seed, String question, String response)
    {
        long now = now();
        for (long step = -1; step <= 1; step++)
        {
            long time = now + step * TIME_STEP_MS;
            if (DigipassWrapper.ocra(seed, question, time).equals(response))
            {
                return time;
            }
        }
        return null;
    }

    private long now()
    {
        return System.currentTimeMillis() + clockOffset;
    }

    private byte[] seed(Map<String, String> params) throws HttpError
    {
        byte[] seed = seeds.get(required(params, "serial"));
        if (seed == null)
        {
            throw new HttpError(403, "Unknown serial");
        }
        return seed;
    }

    private static String required(Map<String, String> params, String name) throws HttpError
    {
        String value = params.get(name);
        if (value == null)
        {
            throw new HttpError(400, "Missing parameter " + name);
        }
        return value;
    }

    private static Map<String, String> parseForm(String body) throws HttpError
    {
        Map<String, String> params = new HashMap<>();
        if (body.isEmpty())
        {
            return params;
        }
        try
        {
            for (String pair : body.split("&"))
            {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new HttpError(400, "Bad form body");
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, Properties reply) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        reply.store(body, null);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.size());
        try (OutputStream os = exchange.getResponseBody())
        {
            body.writeTo(os);
        }
    }

    private static byte[] sha256(String text)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A transaction held by the server. */
    private static final class StoredTransaction
    {
        final String id;
        final String title;
        final String data;
        final TreeMap<Integer, String> fields;

        StoredTransaction(String id, String title, String data, TreeMap<Integer, String> fields)
        {
            this.id = id;
            this.title = title;
            this.data = data;
            this.fields = fields;
        }
    }

    /** An HTTP error answer. */
    private static final class HttpError extends Exception
    {
        final int status;

        HttpError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }
}
