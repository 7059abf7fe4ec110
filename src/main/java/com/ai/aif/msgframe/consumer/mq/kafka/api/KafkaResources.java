/*
 * Opens one Kafka consumer per subscription and polls it on a loop thread in both modes. Records
 * are filtered by key against the tag list.
 */
package com.ai.aif.msgframe.consumer.mq.kafka.api;

import com.ai.aif.msgframe.common.ConnResources;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaResources extends ConnResources {
	private static final KafkaResources INSTANCE = new KafkaResources();

	public static KafkaResources getInstance() {
		return INSTANCE;
	}

	// Push polls too; the tag is the record key
	protected AutoCloseable open(ConsumerModel model, String tags, boolean pull, IConsumerProcessor... processors) {
		KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.<String, Object>of("bootstrap.servers", model.url,
				"group.id", group(model, tags), "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer());
		consumer.subscribe(List.of(model.destination));
		List<String> keys = Arrays.asList(tags.split("\\|\\|"));
		loop(() -> consumer.poll(Duration.ofSeconds(1)).forEach(r -> {
			if(keys.contains("*") || keys.contains(r.key())) {
				deliver(processors, r.topic(), r.key(), r.value());
			}
		}), consumer);
		// wakeup may be called from another thread; it makes the blocked poll throw, ending the
		// loop, which then closes the consumer.
		return consumer::wakeup;
	}
}
