/*
 * Integration tests run the local message service in this JVM on PORT with topics T_test and
 * T_broadcast, build Spring contexts that import ZRocketMQConfig and point it at that service, and
 * check what the annotated listeners collect. One context, scanning the listener package, is built
 * before all tests and supplies the producer; the broadcasting test builds two more over the
 * broadcast package. Messages arrive on consumer threads, so each test polls with await instead of
 * reading once.
 */
package com.velberel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.velberel.broadcast.BroadcastListener;
import com.velberel.listener.Listener;
import com.velberel.stubs.LocalMessageService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;

class ZRocketMQConfigTest {

    private static final int PORT = 19876;

    /** Shared, as consumers outlive a closed context. */
    private static AnnotationConfigApplicationContext context;

    @Configuration
    @Import(ZRocketMQConfig.class)
    static class Caller {
    }

    @BeforeAll
    static void start() throws Exception {
        LocalMessageService.start(PORT, "T_test", "T_broadcast");
        context = context("com.velberel.listener");
    }

    private static AnnotationConfigApplicationContext context(String listenerPackage) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts these values ahead of the other property sources; max reconsume times 1
        // lets a failing message come back once, and test.group and test.topic fill the
        // placeholders in Listener's annotation.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "aliyun.mq.console.access.key", "test",
                "aliyun.mq.console.secret.key", "test",
                "aliyun.mq.console.name.srv.address", "127.0.0.1:" + PORT,
                "aliyun.mq.consumer.reflectionsPrefix", listenerPackage,
                "aliyun.mq.consumer.max.reconsume.times", "1",
                "test.group", "GID_test",
                "test.topic", "T_test")));
        context.register(Caller.class);
        context.scan(listenerPackage);
        context.refresh();
        return context;
    }

    private static void send(String topic, String body) {
        context.getBean("mqProducer", Producer.class).send(new Message(topic, "test", body.getBytes()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms for up to 120 seconds, and fails the test with "timed out" once the
        // deadline passes while the condition is still false.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }

    @Test
    void producerSendsToThePlaceholderTopicsListener() throws Exception {
        send("T_test", "first");
        send("T_test", "second");
        // The #0 suffix is the reconsume count that Listener appends, so this expects each body on
        // its first delivery.
        await(() -> Listener.received.containsAll(List.of("first#0", "second#0")));
    }

    @Test
    void throwingListenerGetsTheMessageAgainUpToTheMaxReconsumeTimes() throws Exception {
        send("T_test", "fail");
        await(() -> Listener.received.containsAll(List.of("fail#0", "fail#1")));
        // With max reconsume times 1, fail#0 and fail#1 are expected; the 40 s pause gives a third
        // delivery time to appear before checking that it did not.
        Thread.sleep(40_000);
        assertFalse(Listener.received.contains("fail#2"));
    }

    @Test
    void broadcastingHandsEveryMessageToEveryInstance() throws Exception {
        // Two separate contexts give two BroadcastListener instances in the same group, each with
        // its own set.
        Set<String> first = context("com.velberel.broadcast").getBean(BroadcastListener.class).received;
        Set<String> second = context("com.velberel.broadcast").getBean(BroadcastListener.class).received;
        // New broadcasting consumers start at the queues' end.
        await(() -> {
            // A probe goes out on every poll until both instances have seen one.
            send("T_broadcast", "probe");
            return first.contains("probe") && second.contains("probe");
        });
        Set<String> bodies = Set.of("a", "b", "c", "d");
        bodies.forEach(body -> send("T_broadcast", body));
        await(() -> first.containsAll(bodies) && second.containsAll(bodies));
    }
}
