/*
 * Stand-in for Alibaba Cloud's message queue service: Apache RocketMQ's own name server and broker,
 * without ACL, run in this JVM and registered as 127.0.0.1 for the real ons-client.
 */
package com.velberel.stubs;

import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class LocalMessageService {

    /** The broker takes port + 1, port - 1 and port + 2. */
    public static void start(int port, String... topics) throws Exception {
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(port);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvServer);
        namesrv.initialize();
        namesrv.start();

        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:" + port);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(port + 1);
        MessageStoreConfig store = new MessageStoreConfig();
        // Each start stores messages in a new temporary directory, so nothing carries over between
        // runs.
        String root = Files.createTempDirectory("message-store").toString();
        store.setStorePathRootDir(root);
        store.setStorePathCommitLog(root + "/commitlog");
        store.setHaListenPort(port + 2);
        BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
        broker.initialize();
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        }
        broker.start();
    }

    /** Runs until stopped, on the servers' threads. */
    public static void main(String[] topics) throws Exception {
        int port = Integer.getInteger("port", 9876);
        start(port, topics);
        System.out.println("Message service stand-in on 127.0.0.1:" + port);
    }
}
