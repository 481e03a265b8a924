/*
 * Prints each message delivered for the group and topic resolved from the example.group and
 * example.topic properties, then releases one permit of a semaphore that starts empty, so the
 * application can count deliveries.
 */
package com.velberel.example;

import com.aliyun.openservices.ons.api.Message;
import com.velberel.MQConsumerListener;

import java.util.concurrent.Semaphore;

import org.springframework.stereotype.Component;

@Component
public class ExampleListener {

    final Semaphore printed = new Semaphore(0);

    @MQConsumerListener(groupId = "${example.group}", topicId = "${example.topic}")
    public void onMessage(Message message) {
        System.out.println("received " + new String(message.getBody()) + " (reconsume times " + message.getReconsumeTimes() + ")");
        printed.release();
    }
}
