/*
 * Sets up STOMP messaging over WebSocket with a SockJS fallback. Clients connect to the single
 * endpoint, subscribe to destinations under the signal prefix served by the in-memory broker, and
 * send messages under the manage prefix to application handlers. Handshakes are allowed only from
 * the listed origins, and publish order is preserved.
 */
package cmc.ecg.driver;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    /**
     * Shared prefixes: MANAGE routes client messages to handlers, SIGNAL marks broker destinations
     * that clients subscribe to.
     */
    public static final String MANAGE = "/manage";
    public static final String SIGNAL = "/signal";

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // Clients can subscribe to the ECG signal
        registry.enableSimpleBroker(SIGNAL);

        // Prefix for messages handled by the application
        registry.setApplicationDestinationPrefixes(MANAGE);

        // Preserve order for live connection
        registry.setPreservePublishOrder(true);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Browsers whose origin is not in this list are refused during the handshake.
        registry
            .addEndpoint("/smartecg")
            .setAllowedOrigins(
                "http://localhost:9000",
                "https://test.ecg-portal.example",
                "https://ecg-portal.example"
            )
            .withSockJS();
    }
}
