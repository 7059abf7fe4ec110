/*
 * Runs the consumer end to end against an in-memory ActiveMQ broker, starting from
 * src/test/resources/msgframe.xml. Each step sends a tagged text message and checks what this
 * class, acting as the processor, received within three seconds. A null result means nothing
 * arrived in that time.
 */
package com.ai.aif.msgframe.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.callback.consumer.AmberConfigCallBack;
import com.ai.aif.msgframe.common.IConsumerProcessor;

import jakarta.jms.Message;
import jakarta.jms.Session;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

// Also the processor that msgframe.xml names
public class MfConsumerClientTest implements IConsumerProcessor {
	/**
	 * Each message arrives as topic + tag + body in one string: queue q, tag a and body 1 give
	 * "qa1".
	 */
	static final LinkedBlockingQueue<String> GOT = new LinkedBlockingQueue<>();
	Session session;

	public void process(String topic, String tag, String message) {
		GOT.add(topic + tag + message);
	}

	/**
	 * session must be set before this is called; it returns null when nothing is processed within
	 * three seconds.
	 */
	String sendAndTake(String queue, String tag, String body) throws Exception {
		Message m = session.createTextMessage(body);
		m.setStringProperty("tag", tag);
		session.createProducer(session.createQueue(queue)).send(m);
		return GOT.poll(3, TimeUnit.SECONDS);
	}

	@Test
	public void consumesRefusesOverlapsReloadsAndStops() throws Exception {
		// The vm transport with persistence off runs an embedded broker inside this JVM.
		session = new ActiveMQConnectionFactory("vm://t?broker.persistent=false").createConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		MfServiceStartup.main("src/test/resources/msgframe.xml");
		assertEquals("qa1", sendAndTake("q", "a", "1"));
		// A null here means a message tagged c reached no processor.
		assertNull(sendAndTake("q", "c", "2"));
		assertEquals("pz3", sendAndTake("p", "z", "3"));
		MfConsumerClient.subscribe("q", "b", this);
		// The test expects the added tag b to be joined to q's existing a as "a||b".
		assertEquals("[a||b]", MfConsumerClient.SUBSCRIBE_MAP.get("q").toString());
		// The reload gets an empty stream, and a message tagged b must still arrive afterwards.
		new AmberConfigCallBack().reload(InputStream.nullInputStream());
		assertEquals("qb4", sendAndTake("q", "b", "4"));
		MfConsumerClient.unsubscribe("q", "a||b");
		assertNull(sendAndTake("q", "a", "5"));
		MfServiceStartup.shutdown();
		// After shutdown, nothing sent to p may be processed.
		assertNull(sendAndTake("p", "z", "6"));
	}
}
