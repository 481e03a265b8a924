/*
 * Adds each message body from T_broadcast, consumed under the fixed group GID_broadcast in
 * broadcasting mode, to a per-instance concurrent set. Each context's instance therefore holds its
 * own record of what reached it, and test threads can read it while consumers write.
 */
package com.velberel.broadcast;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.velberel.MQConsumerListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class BroadcastListener {

    public final Set<String> received = ConcurrentHashMap.newKeySet();

    @MQConsumerListener(groupId = "GID_broadcast", topicId = "T_broadcast", messageModel = MessageModel.BROADCASTING)
    public void onMessage(Message message) {
        received.add(new String(message.getBody()));
    }
}
