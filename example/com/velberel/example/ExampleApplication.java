package com.velberel.example;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.velberel.ZRocketMQConfig;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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

    @Value("${example.topic}")
    private String topic;

    public static void main(String[] args) throws InterruptedException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class);
        ExampleApplication application = context.getBean(ExampleApplication.class);
        for (String body : args) {
            application.mqProducer.send(new Message(application.topic, "example", body.getBytes()));
        }
        boolean printed = context.getBean(ExampleListener.class).printed.tryAcquire(args.length, 1, TimeUnit.MINUTES);
        System.exit(printed ? 0 : 1);
    }
}
