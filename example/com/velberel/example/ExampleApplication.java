/*
 * Starts a Spring context that imports ZRocketMQConfig and scans this package. It sends each
 * command-line argument as one message body to the topic in the example.topic property. It then
 * waits up to one minute for ExampleListener to report as many deliveries. The exit status is 0
 * only if they all arrived in time, and 1 on timeout or on any exception.
 */
package com.velberel.example;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.velberel.ZRocketMQConfig;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

@Configuration
@Import(ZRocketMQConfig.class)
@ComponentScan
@PropertySource("file:example/example.properties")
public class ExampleApplication {

    @Autowired
    private Producer mqProducer;

    /** Exits: the clients' threads keep the JVM running. */
    public static void main(String[] args) {
        boolean printed = false;
        try {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class);
            Producer producer = context.getBean(ExampleApplication.class).mqProducer;
            for (String body : args) {
                producer.send(new Message(context.getEnvironment().getProperty("example.topic"), "example", body.getBytes()));
            }
            // Each delivery releases one permit, so three arguments need three releases; with no
            // arguments tryAcquire(0, ...) succeeds at once.
            printed = context.getBean(ExampleListener.class).printed.tryAcquire(args.length, 1, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(printed ? 0 : 1);
    }
}
