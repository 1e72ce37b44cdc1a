/*
 * Checks what a failed refreshTask hands to the caller's onError in four cases: a closed port, a
 * 200 reply whose results hold no task, a 503 carrying a message field, and a 403 carrying a
 * detail field. Each case points the API URL property at a local JDK HttpServer, or at a free port
 * left closed, then waits for the callback. setUp saves the property and tearDown restores it,
 * because it is process-wide.
 */
package io.dranetec.lib.transmitter.service;

import static io.dranetec.lib.transmitter.service.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import io.dranetec.lib.common.exception.NoConnectionException;
import io.dranetec.lib.common.exception.NoResponseException;
import io.dranetec.lib.common.exception.ServerException;
import io.dranetec.lib.common.model.HTTask;
import io.dranetec.lib.transmitter.model.callback.HTTaskStatusCallback;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ServiceHTTPClient.onError: what each kind of failed request hands the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHTTPClientTest {

    private static final String API_URL = "io.dranetec.lib.api_url";

    private Application app;
    private String apiUrl;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        apiUrl = System.getProperty(API_URL);
    }

    @After
    public void tearDown() {
        System.setProperty(API_URL, apiUrl);
    }

    @Test
    public void onErrorMapsEachFailureToItsException() throws Exception {
        // Status 0 with a null body selects the closed port; the status only shapes the task ID
        // "mapped-0".
        assertEquals(NoConnectionException.class, refreshTaskError(0, null).getClass());
        // A reply without a task is no response.
        assertEquals(NoResponseException.class, refreshTaskError(200, "{\"results\":[]}").getClass());
        // A 5xx becomes ServerException carrying the body's message field.
        Exception server = refreshTaskError(503, "{\"message\":\"Backend down\"}");
        assertEquals(ServerException.class, server.getClass());
        assertEquals("Backend down", server.getMessage());
        // A 403 becomes a plain Exception carrying the body's detail field.
        Exception other = refreshTaskError(403, "{\"detail\":\"Not allowed\"}");
        assertEquals(Exception.class, other.getClass());
        assertEquals("Not allowed", other.getMessage());
    }

    /**
     * Refreshes a task against a server answering status and body, or a closed port without a
     * body, and returns what reached onError.
     */
    private Exception refreshTaskError(int status, String body) throws Exception {
        HttpServer server = null;
        int port;
        if (body == null) {
            // Binding port 0 yields a free port, which is closed when the try ends, so the request
            // is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every path gets the same status and body; the length is given exactly to
            // sendResponseHeaders.
            server.createContext("/", exchange -> {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            port = server.getAddress().getPort();
        }
        try {
            System.setProperty(API_URL, "http://127.0.0.1:" + port + "/");
            AtomicReference<Exception> error = new AtomicReference<>();
            // The task ID includes the status, so each case requests a different task.
            HTTransmitterService.getInstance(app).refreshTask("mapped-" + status, new HTTaskStatusCallback() {
                @Override
                public void onSuccess(boolean resumed, HTTask task) {
                    // A success is recorded as an exception too, so the wait still finishes and
                    // the class assertion fails.
                    error.set(new IllegalStateException("success"));
                }

                @Override
                public void onError(Exception e) {
                    error.set(e);
                }
            });
            await("error", () -> error.get() != null);
            return error.get();
        } finally {
            // stop(0) shuts the server down at once, even when awaiting or asserting threw.
            if (server != null) server.stop(0);
        }
    }
}
