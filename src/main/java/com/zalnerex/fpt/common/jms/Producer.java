/*
 * Wraps a RocketMQ DefaultMQProducer so it can be set up through setters and then send UTF-8 text
 * messages by topic and tag. The setters only store values in fields. init copies them into a new
 * DefaultMQProducer and starts it, so setters must run before init to take effect. sendMsg and
 * destroy use the producer that init created, so the call order is setters, init, any number of
 * sendMsg calls, then destroy.
 */
package com.zalnerex.fpt.common.jms;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.remoting.exception.RemotingException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Producer {
	
	private final Logger log = Logger.getLogger(Producer.class);
	/**
	 * Null until init runs; each call to init replaces it with a freshly started producer.
	 */
	private DefaultMQProducer defaultMQProducer;
	private String producerGroup;
	private String namesrvAddr;              //name server地址
	/**
	 * Milliseconds each synchronous send may wait, passed to setSendMsgTimeout.
	 */
	private int timeOut = 10000;            //消息发送超时时长
	/**
	 * Message bodies larger than 4096 bytes (1024*4) are compressed by the client before sending.
	 */
	private int compressMsgBodyOverHowmuch = 1024*4;   //消息压缩阀值
	private boolean retryAnotherBrokerWhenNotStoreOK = false;  //消息存储失败是否重试其他broker
	private int retryTimesWhenSendFailed = 2;   //失败重试次数
	
	/**
	 * 启动
	 * @throws MQClientException 
	 */
	public void init() throws MQClientException {
		this.log.info("DefaultMQProducer initialize!");
		this.log.info(new StringBuilder("groupName:").append(this.producerGroup).append("\t")
		        .append("namesrvAddr:").append(this.namesrvAddr).toString());
		this.log.info(new StringBuilder("timeOut:").append(this.timeOut).append("\t")
		        .append("compressMsgBodyOverHowmuch:").append(this.compressMsgBodyOverHowmuch).toString());
		this.log.info(new StringBuilder("retryAnotherBrokerWhenNotStoreOK:").append(this.retryAnotherBrokerWhenNotStoreOK).append("\t")
		        .append("retryTimesWhenSendFailed:").append(this.retryTimesWhenSendFailed).toString());
		
		this.defaultMQProducer = new DefaultMQProducer(this.producerGroup);
        this.defaultMQProducer.setNamesrvAddr(this.namesrvAddr);
        // The instance name is the group followed by the current time in milliseconds, e.g. group
        // G at time 123 gives G123, so producers of one group created at different milliseconds
        // get separate client instances; a null group gives the prefix "null".
        this.defaultMQProducer.setInstanceName(new StringBuilder(String.valueOf(this.producerGroup)).append(System.currentTimeMillis()).toString());
        this.defaultMQProducer.setSendMsgTimeout(this.timeOut);
        this.defaultMQProducer.setCompressMsgBodyOverHowmuch(this.compressMsgBodyOverHowmuch);
        this.defaultMQProducer.setRetryTimesWhenSendFailed(this.retryTimesWhenSendFailed);
        this.defaultMQProducer.setRetryAnotherBrokerWhenNotStoreOK(this.retryAnotherBrokerWhenNotStoreOK);

        // start throws MQClientException on failure, in which case the success line is not logged
        // and the exception reaches the caller.
        this.defaultMQProducer.start();
        this.log.info("DefaultMQProudcer start success!");
	}
	
	/**
	 * 销毁
	 */
	public void destroy(){
		// Requires init to have been called, since the producer field is only set there.
		this.defaultMQProducer.shutdown();
	}
	
	public DefaultMQProducer getDefaultMQProducer() {
		return this.defaultMQProducer;
	}

	public void setProducerGroup(String producerGroup) {
		this.producerGroup = producerGroup;
	}
	
	public void setNamesrvAddr(String namesrvAddr) {
		this.namesrvAddr = namesrvAddr;
	}
	
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	
	public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
		this.compressMsgBodyOverHowmuch = compressMsgBodyOverHowmuch;
	}
	
	public void setRetryAnotherBrokerWhenNotStoreOK(boolean retryAnotherBrokerWhenNotStoreOK) {
		this.retryAnotherBrokerWhenNotStoreOK = retryAnotherBrokerWhenNotStoreOK;
	}
	
	public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
		this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
	}

	/**
	 * 发消息
	 * @param topicName
	 * @param tagName
	 * @param msg
	 * @return 发送状态为SEND_OK时返回true
	 * @throws UnsupportedEncodingException
	 * @throws MQClientException
	 * @throws InterruptedException 
	 * @throws MQBrokerException 
	 * @throws RemotingException 
	 */
	public boolean sendMsg(String topicName, String tagName, String msg)
			throws UnsupportedEncodingException, MQClientException, RemotingException, MQBrokerException, InterruptedException {
		// A blank topic, tag or message is rejected before any send with a warning and false
		// rather than an exception, so a caller sees false both for bad arguments and for a non-OK
		// status.
		if (StringUtils.isBlank(topicName) || StringUtils.isBlank(tagName) || StringUtils.isBlank(msg)){
			this.log.warn("mq发送消息必填参数为空");
			return false;
		}
		this.log.debug(new StringBuilder("发送topic:").append(topicName).append(";tag:").append(tagName).append(";msg:").append(msg).toString());
		// getBytes(String) must declare UnsupportedEncodingException, though every Java platform
		// supports UTF-8.
		Message message = new Message(topicName, tagName, msg.getBytes("UTF-8"));
		// Synchronous send that blocks for up to timeOut, with the client retrying failed sends
		// retryTimesWhenSendFailed times; network, broker and interrupt errors are thrown to the
		// caller, not turned into false.
		SendResult sr = this.defaultMQProducer.send(message);		
		// Only SEND_OK counts as success; statuses such as FLUSH_DISK_TIMEOUT or
		// SLAVE_NOT_AVAILABLE mean the broker answered without confirming storage, so they are
		// logged and reported as false.
		if (sr.getSendStatus().equals(SendStatus.SEND_OK))
			return true;
		else {
			this.log.error(new StringBuilder("发送mq消息返回：").append(sr.getSendStatus()).toString());
			return false;
		}
	}
}
