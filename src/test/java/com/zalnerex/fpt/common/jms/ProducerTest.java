/*
 * Boots an in-process name server and broker, points a Producer at the name server, and checks
 * that a real send returns true. It also checks that a blank topic, an empty tag or a null body
 * returns false. The group and address are set before init, and destroy runs in finally even when
 * an assertion fails.
 */
package com.zalnerex.fpt.common.jms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

/**
 * Producer against the real RocketMQ name server and broker, started in this JVM on free loopback
 * ports with their files in a new folder under target. The broker ends with the test JVM: its
 * shutdown is slow on newer JDKs.
 */
public class ProducerTest {

	/**
	 * The socket is closed before returning, so the caller can bind the chosen port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static String startRocketMQ() throws Exception {
		// Both properties are set before any RocketMQ object is created: the remoting version is
		// the current one, and client logging does not load its own configuration.
		System.setProperty(RemotingCommand.RemotingVersionKey, String.valueOf(MQVersion.CurrentVersion));
		System.setProperty("rocketmq.client.log.loadconfig", "false");
		// The folder is created inside target, which must already exist or createTempDirectory
		// throws.
		File dir = Files.createTempDirectory(Paths.get("target"), "rocketmq").toFile();

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(freePort());
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		assertTrue(namesrv.initialize());
		namesrv.start();
		// The producer is later given this host:port, the port the name server was just told to
		// listen on.
		String namesrvAddr = new StringBuilder("127.0.0.1:").append(namesrvServer.getListenPort()).toString();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setNamesrvAddr(namesrvAddr);
		brokerConfig.setBrokerIP1("127.0.0.1");
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(freePort());
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(dir.getPath());
		storeConfig.setStorePathCommitLog(new File(dir, "commitlog").getPath());
		// The commit log, consume queue, hash slots and index count are set well below the
		// defaults, so the mapped store files stay small, for example 4 × 1024 × 1024 bytes per
		// commit log file.
		storeConfig.setMapedFileSizeCommitLog(4 * 1024 * 1024);
		storeConfig.setMapedFileSizeConsumeQueue(20000);
		storeConfig.setMaxHashSlotNum(1000);
		storeConfig.setMaxIndexNum(4000);
		// The broker's high-availability listener also binds a port, so it gets its own free one.
		storeConfig.setHaListenPort(freePort());
		BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
		// initialize returns false when setup fails, and the assertion stops the test before
		// start.
		assertTrue(broker.initialize());
		broker.start();
		return namesrvAddr;
	}

	@Test
	public void sendsToTheBrokerAndRefusesBlankArguments() throws Exception {
		Producer producer = new Producer();
		producer.setProducerGroup("fpt-common-test");
		// The name server address must be set before init, so the brokers are started first to
		// obtain it.
		producer.setNamesrvAddr(startRocketMQ());
		producer.init();
		try {
			assertTrue(producer.sendMsg("FptCommonTopic", "tagA", "消息"));
			// A topic of only a space counts as blank.
			assertFalse(producer.sendMsg(" ", "tagA", "m"));
			assertFalse(producer.sendMsg("FptCommonTopic", "", "m"));
			assertFalse(producer.sendMsg("FptCommonTopic", "tagA", null));
		} finally {
			producer.destroy();
		}
	}
}
