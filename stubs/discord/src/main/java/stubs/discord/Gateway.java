// Stand-in for Discord's gateway (wss://gateway.discord.gg), written from what JDA sends and parses.
package stubs.discord;

import static stubs.discord.DiscordStub.obj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/** Plain JSON text frames (JDA reads text frames even when it asked for zlib-stream). */
class Gateway extends WebSocketServer {
    private final DiscordStub d;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    /** Per connection: sequence number and whether IDENTIFY succeeded. */
    private static final class Session {
        int seq;
        boolean ready;
    }

    Gateway(DiscordStub d, SSLContext ssl) {
        super(new InetSocketAddress("127.0.0.2", 443));
        this.d = d;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    void begin() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway did not start");
        if (failure != null) throw failure;
    }

    void end() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends a dispatch (op 0) to every identified session. */
    void dispatch(String type, JsonObject data) {
        for (WebSocket c : getConnections()) {
            Session s = c.getAttachment();
            if (s != null && s.ready) send(c, type, data);
        }
    }

    private void send(WebSocket c, String type, JsonObject data) {
        Session s = c.getAttachment();
        synchronized (s) {
            c.send(obj("op", 0, "s", ++s.seq, "t", type, "d", data).toString());
        }
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake handshake) {
        c.setAttachment(new Session());
        // A client that stops sending heartbeats is never closed here, whereas Discord closes a
        // connection that misses its heartbeats.
        c.send(obj("op", 10, "s", null, "t", null, "d", obj("heartbeat_interval", 41250)).toString());
    }

    @Override
    public void onMessage(WebSocket c, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        switch (msg.get("op").getAsInt()) {
            case 1 -> c.send("{\"op\":11,\"s\":null,\"t\":null,\"d\":null}");
            case 2 -> {
                // Only the token is checked: intents, shard and other IDENTIFY fields are ignored,
                // and dispatch sends every event to each ready session, whereas Discord filters
                // events by the intents sent here and closes on invalid ones.
                if (!d.token.equals(msg.getAsJsonObject("d").get("token").getAsString())) {
                    d.out.accept("gateway: IDENTIFY with a wrong token, closing 4004");
                    c.close(4004, "Authentication failed.");
                    return;
                }
                synchronized (d) {
                    send(c, "READY", d.ready(UUID.randomUUID().toString().replace("-", "")));
                    send(c, "GUILD_CREATE", d.guildCreate());
                    ((Session) c.getAttachment()).ready = true;
                }
                d.out.accept("gateway: bot identified, sent READY and GUILD_CREATE");
            }
            case 6 -> c.send("{\"op\":9,\"s\":null,\"t\":null,\"d\":false}"); // no resumable sessions: identify again
            default -> { }
        }
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) { }

    @Override
    public void onError(WebSocket c, Exception e) {
        if (c == null) {
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
