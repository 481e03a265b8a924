/*
 * Marks a method for reflective binding to a queue subscription, with its group, topic, retry
 * override and delivery model.
 */
package com.velberel;

import com.aliyun.openservices.shade.com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface MQConsumerListener {

    String groupId();

    String topicId();

    // Empty keeps the global retry limit; any other text replaces it.
    String reconsumeTimes() default "";

    MessageModel messageModel() default MessageModel.CLUSTERING;
}
