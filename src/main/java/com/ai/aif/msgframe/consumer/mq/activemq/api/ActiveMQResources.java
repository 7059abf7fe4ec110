/*
 * Opens ActiveMQ consumers on queues and filters them with a JMS selector on the tag property.
 * Push mode registers a listener; pull mode blocks in receive on a loop thread. The connection is
 * what the registry gets back and closes.
 */
package com.ai.aif.msgframe.consumer.mq.activemq.api;

import com.ai.aif.msgframe.common.ConnResources;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMQResources extends ConnResources {
	private static final ActiveMQResources INSTANCE = new ActiveMQResources();

	public static ActiveMQResources getInstance() {
		return INSTANCE;
	}

	// Destinations are queues; the tag is the message's string property "tag"
	protected AutoCloseable open(ConsumerModel model, String tags, boolean pull, IConsumerProcessor... processors) throws Exception {
		Connection conn = new ActiveMQConnectionFactory(model.url).createConnection();
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(model.destination),
				"*".equals(tags) ? null : "tag IN ('" + String.join("','", tags.split("\\|\\|")) + "')");
		if(pull) {
			// end is null here because the connection, returned below, is what the registry
			// closes.
			loop(() -> receive(processors, model, consumer.receive()), null);
		} else {
			consumer.setMessageListener(m -> receive(processors, model, m));
		}
		// No message flows until start, which comes after the listener or polling loop is in
		// place.
		conn.start();
		return conn;
	}

	private void receive(IConsumerProcessor[] processors, ConsumerModel model, Message m) {
		try {
			// A null message, which receive can return, is skipped.
			if(m != null) {
				deliver(processors, model.destination, m.getStringProperty("tag"), ((TextMessage) m).getText());
			}
		} catch (JMSException e) {
			log.error("消息读取失败", e);
		}
	}
}
