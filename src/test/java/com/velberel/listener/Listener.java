/*
 * Records each delivery as body#reconsumeTimes in a static list that the tests read directly. It
 * throws on the body fail, so that message fails and, as the retry test expects, comes back with a
 * higher reconsume count.
 */
package com.velberel.listener;

import com.aliyun.openservices.ons.api.Message;
import com.velberel.MQConsumerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

@Component
public class Listener {

    public static final List<String> received = new CopyOnWriteArrayList<>();

    @MQConsumerListener(groupId = "${test.group}", topicId = "${test.topic}")
    public void onMessage(Message message) {
        String body = new String(message.getBody());
        received.add(body + "#" + message.getReconsumeTimes());
        if (body.equals("fail")) {
            throw new IllegalStateException("fails");
        }
    }
}
