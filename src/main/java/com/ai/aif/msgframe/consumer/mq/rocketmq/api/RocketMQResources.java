/*
 * Opens RocketMQ consumers whose tag filtering is done through the subscribe expression. Pull mode
 * polls a lite pull consumer on a loop thread; push mode registers a concurrent listener. Both are
 * stopped by the shutdown returned to the registry.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.ConnResources;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

public class RocketMQResources extends ConnResources {
	private static final RocketMQResources INSTANCE = new RocketMQResources();

	public static RocketMQResources getInstance() {
		return INSTANCE;
	}

	protected AutoCloseable open(ConsumerModel model, String tags, boolean pull, IConsumerProcessor... processors) throws Exception {
		if(pull) {
			DefaultLitePullConsumer consumer = new DefaultLitePullConsumer(group(model, tags));
			consumer.setNamesrvAddr(model.url);
			// tags is passed as the subscription expression, so "a||b" and "*" reach RocketMQ
			// unchanged.
			consumer.subscribe(model.destination, tags);
			consumer.start();
			// Each poll waits up to 1000 ms and may return an empty list, which delivers nothing
			// before the loop polls again. end is null because shutdown, returned below, is what
			// the registry calls.
			loop(() -> deliver(processors, consumer.poll(1000)), null);
			return consumer::shutdown;
		}
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group(model, tags));
		consumer.setNamesrvAddr(model.url);
		consumer.subscribe(model.destination, tags);
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
			deliver(processors, msgs);
			// Success is returned even when a processor threw, since deliver only logs the
			// failure.
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		return consumer::shutdown;
	}

	private void deliver(IConsumerProcessor[] processors, List<MessageExt> msgs) {
		// Bodies are decoded as UTF-8, and the tag passed on is the message's own tag.
		msgs.forEach(m -> deliver(processors, m.getTopic(), m.getTags(), new String(m.getBody(), StandardCharsets.UTF_8)));
	}
}
