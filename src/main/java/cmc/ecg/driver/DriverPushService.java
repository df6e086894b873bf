/*
 * Forwards each Double[] item from a Flow publisher to the WebSocket destination
 * WebSocketConfig.SIGNAL. It requests one item at a time, so the publisher sends the next only
 * after the previous one has been passed on. Prototype scope gives each subscription its own
 * instance and subscription field.
 */
package cmc.ecg.driver;

import java9.util.concurrent.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class DriverPushService implements Flow.Subscriber<Double[]> {

    private static final Logger log = LoggerFactory.getLogger(DriverPushService.class);

    @Autowired
    private SimpMessagingTemplate template;

    private Flow.Subscription subscription;

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // The first request of one item starts the flow; without it the publisher sends nothing.
        subscription.request(1L);
    }

    @Override
    public void onNext(Double[] item) {
        template.convertAndSend(WebSocketConfig.SIGNAL, item);
        // Requesting only after sending keeps at most one item outstanding.
        subscription.request(1L);
    }

    @Override
    public void onError(Throwable throwable) {
        // Errors and completion are only logged, and no further items are requested after either.
        log.error("Error", throwable);
    }

    @Override
    public void onComplete() {
        log.info("Subscription complete");
    }
}
