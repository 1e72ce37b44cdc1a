package io.dranetec.stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The real moquette MQTT broker, started in-process for the tests and the example where
 * io.dranetec.lib.mqtt_url points. Anonymous clients are allowed, sessions live in memory only,
 * and every published message is recorded. The broker notifies the recorder on its own thread, so
 * a message can show up in messages() shortly after the publish is acknowledged.
 */
public final class Broker {

    /** One published message. */
    private record Message(String topic, String payload) {
    }

    private final Server server = new Server();
    private final List<Message> messages = new ArrayList<>();

    private Broker() {
    }

    /** Listens on the host and port of mqttUrl, e.g. "tcp://127.0.0.1:11883". */
    public static Broker start(String mqttUrl) throws IOException {
        URI uri = URI.create(mqttUrl);
        Properties properties = new Properties();
        properties.setProperty(IConfig.HOST_PROPERTY_NAME, uri.getHost());
        properties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(uri.getPort() == -1 ? 1883 : uri.getPort()));
        properties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        // In-memory store: no data/ folder is written.
        properties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        // Telemetry would try to reach an outside collector.
        properties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        // moquette's default limit is 8092 bytes; allow what MQTT allows, as a usual broker does.
        properties.setProperty(IConfig.NETTY_MAX_BYTES_PROPERTY_NAME, "268435455");

        Broker broker = new Broker();
        broker.server.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "recorder";
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                // The payload buffer is released after this returns, so it is read here.
                String payload = message.getPayload().toString(StandardCharsets.UTF_8);
                synchronized (broker.messages) {
                    broker.messages.add(new Message(message.getTopicName(), payload));
                }
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }));
        return broker;
    }

    /** The payloads published on topic so far, oldest first. */
    public List<String> messages(String topic) {
        synchronized (messages) {
            return messages.stream().filter(m -> m.topic().equals(topic)).map(Message::payload).toList();
        }
    }

    public void stop() {
        server.stopServer();
    }
}
