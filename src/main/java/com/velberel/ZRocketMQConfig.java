/*
 * Builds Aliyun ONS clients from Spring properties: one started producer bean, and one started
 * consumer per annotated listener method. After injection, scan reflects over @Component types
 * under the configured package prefix. For each annotated declared method, it fetches the class's
 * bean from the context and hands both to consumerActive. consumerActive merges the shared
 * credentials and tuning fields with the annotation's group, topic, model and retry count, and
 * subscribes the method reflectively. The method's outcome decides whether each message is
 * committed or redelivered.
 */
package com.velberel;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Configuration
public class ZRocketMQConfig {

    private final static Logger log = LoggerFactory.getLogger(ZRocketMQConfig.class);

    @Value("${aliyun.mq.console.access.key}")
    private String accessKey;

    @Value("${aliyun.mq.console.secret.key}")
    private String secretKey;

    @Value("${aliyun.mq.console.name.srv.address}")
    private String nameSrvAddress;

    /**
     * These settings are kept as text because they go straight into Properties; the retry limit
     * here is the fallback that an annotation's reconsumeTimes can replace.
     */
    @Value("${aliyun.mq.consumer.max.reconsume.times:3}")
    private String maxReconsumeTimes;

    @Value("${aliyun.mq.consumer.consume.thread.nums:5}")
    private String consumeThreadNums;

    @Value("${aliyun.mq.consumer.consume.timeout:3}")
    private String consumeTimeout;

    @Autowired
    private Environment environment;

    /**
     * Package prefix that bounds which classes scan inspects for listener methods.
     */
    @Value("${aliyun.mq.consumer.reflectionsPrefix}")
    private String reflectionsPrefix;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 创建生产者，提供给客户端
     *
     * @return 已启动的 Producer
     */
    @Bean("mqProducer")
    @Primary
    public Producer producer() {
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.AccessKey, accessKey);
        properties.put(PropertyKeyConst.SecretKey, secretKey);
        // 设置发送超时时间，单位毫秒
        properties.setProperty(PropertyKeyConst.SendMsgTimeoutMillis, "3000");
        // 设置 TCP 接入地址
        properties.put(PropertyKeyConst.NAMESRV_ADDR, nameSrvAddress);
        Producer producer = ONSFactory.createProducer(properties);
        // 在发送消息前，必须调用 start 方法来启动 Producer
        producer.start();
        // Returned already started, so injected callers can send at once; @Primary makes this bean
        // win when several Producer beans match.
        return producer;
    }


    /**
     * 扫描创建consumer
     */
    @PostConstruct
    private void scan() {
        //扫描带@Component注解的Class
        Reflections reflections = new Reflections(reflectionsPrefix);
        // Only methods declared directly on each class are checked, since getDeclaredMethods skips
        // inherited ones.
        Set<Class<?>> classSet = reflections.getTypesAnnotatedWith(Component.class);
        // peek runs only when a terminal operation pulls elements, so the two collect calls are
        // what actually trigger consumer creation; their lists are discarded.
        classSet.stream().peek(c -> {
            //过滤找出方法是否有@MQConsumerListener注解
            Method[] methods = c.getDeclaredMethods();
            Arrays.stream(methods).filter(m -> m.isAnnotationPresent(MQConsumerListener.class))
                    //构建consumer
                    .peek(m -> consumerActive(m, applicationContext.getBean(c)))
                    .collect(Collectors.toList());
        }).collect(Collectors.toList());
    }


    /**
     * 创建消费者
     *
     * @param method MQConsumerListener注解方法
     * @param obj    Component类实例
     */
    private void consumerActive(final Method method, final Object obj) {
        // Each call creates and starts its own consumer, so two annotated methods give two
        // independent subscriptions, even on the same bean.
        MQConsumerListener consumerListener = method.getAnnotation(MQConsumerListener.class);
        Properties properties = new Properties();
        // 注解中配置的 Group ID
        String groupId = environment.resolvePlaceholders(consumerListener.groupId());
        // Placeholders are resolved against the environment, e.g. "${mq.group}" becomes that
        // property's value, and plain text passes through unchanged.
        properties.put(PropertyKeyConst.GROUP_ID, groupId);
        // AccessKey 阿里云身份验证
        properties.put(PropertyKeyConst.AccessKey, accessKey);
        // SecretKey 阿里云身份验证
        properties.put(PropertyKeyConst.SecretKey, secretKey);
        // 设置 TCP 接入地址
        properties.put(PropertyKeyConst.NAMESRV_ADDR, nameSrvAddress);
        // 设置最大重试次数
        properties.put("maxReconsumeTimes", maxReconsumeTimes);
        // 消费者线程数量
        properties.put("ConsumeThreadNums", consumeThreadNums);
        // 设置消费超时时间
        properties.put("consumeTimeout", consumeTimeout);
        // 设置其他属性，消费模式
        if (consumerListener.messageModel() != null) {
            properties.put(PropertyKeyConst.MessageModel, consumerListener.messageModel());
        }
        // 注解中的最大重试次数覆盖全局配置
        if (!consumerListener.reconsumeTimes().isEmpty()) {
            // E.g. with the global default of 3 and reconsumeTimes "5", this consumer retries up
            // to 5 times.
            properties.put("maxReconsumeTimes", consumerListener.reconsumeTimes());
        }

        // 解析注解中配置的 topic
        final String topicId = environment.resolvePlaceholders(consumerListener.topicId());
        // 订阅该 topic 的所有 tag
        Consumer consumer = ONSFactory.createConsumer(properties);
        // "*" subscribes to every tag of the topic; the listener receives the message as its only
        // argument, and its return value is ignored.
        consumer.subscribe(topicId, "*", (message, consumeContext) -> {
            try {
                method.invoke(obj, message);
            } catch (IllegalAccessException e) {
                log.error("message [{}] has IllegalAccessException, reconsume times [{}], error :", message.getMsgID(), message.getReconsumeTimes(), e);
                // ReconsumeLater asks the broker to redeliver, which is bounded by
                // maxReconsumeTimes.
                return Action.ReconsumeLater;
            } catch (InvocationTargetException e) {
                log.error("message [{}] has InvocationTargetException, reconsume times [{}],error :", message.getMsgID(), message.getReconsumeTimes(), e);
                return Action.ReconsumeLater;
            } catch (Exception e) {
                log.error("message [{}] has Exception, reconsume times [{}], error :", message.getMsgID(), message.getReconsumeTimes(), e);
                return Action.ReconsumeLater;
            }
            // Reached only when the listener returns normally, so the message is acknowledged and
            // not redelivered.
            return Action.CommitMessage;
        });
        // Started after subscribe so that the subscription is registered before consumption
        // begins.
        consumer.start();
    }
}
