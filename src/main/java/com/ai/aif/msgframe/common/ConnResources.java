/*
 * Base of each broker kind's consumer registry. subscribe asks the subclass's open for a closeable
 * consumer and stores it under url + destination + tags. Any consumer that key already held is
 * closed, so subscribing twice replaces the consumer rather than adding a second one. unsubscribe
 * and clearConnResources close and drop entries, and a failure to close is only logged. Subclasses
 * use group for group names, loop for polling threads and deliver to hand each message to every
 * processor.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnResources {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private final Map<String, AutoCloseable> consumers = new ConcurrentHashMap<>();

	protected interface Poll {
		void run() throws Exception;
	}

	protected abstract AutoCloseable open(ConsumerModel model, String tags, boolean pull, IConsumerProcessor... processors) throws Exception;

	public void subscribe(ConsumerModel model, String tags, boolean pull, IConsumerProcessor... processors) throws MsgFrameException {
		try {
			// put returns the consumer this key held before, or null when it held none, and close
			// skips null. If open throws, put never runs and the old consumer stays registered.
			close(consumers.put(model.url + model.destination + tags, open(model, tags, pull, processors)));
		} catch (Exception e) {
			throw new MsgFrameException("消费者创建失败：" + model.destination, e);
		}
	}

	public void unsubscribe(ConsumerModel model, String tags) {
		close(consumers.remove(model.url + model.destination + tags));
	}

	public void clearConnResources() {
		consumers.values().forEach(this::close);
		consumers.clear();
	}

	private void close(AutoCloseable consumer) {
		try {
			if(consumer != null) {
				consumer.close();
			}
		} catch (Exception e) {
			log.error("消费者关闭失败", e);
		}
	}

	// RocketMQ refuses two consumers of one group in a process
	protected static String group(ConsumerModel model, String tags) {
		// \W turns every non-word character into an underscore: destination "q.x" with tags "a||b"
		// gives "q.x_a||b", then "q_x_a__b".
		return (model.destination + "_" + tags).replaceAll("\\W", "_");
	}

	// Polls on a thread of its own until the consumer is closed, then closes end there
	protected void loop(Poll poll, AutoCloseable end) {
		new Thread(() -> {
			try {
				while(true) {
					// Only an exception leaves this loop, so stopping works by making poll throw;
					// that is why the exit is logged at info level rather than error.
					poll.run();
				}
			} catch (Exception e) {
				log.info("停止拉取：" + e);
			}
			// end may be null, which close skips.
			close(end);
		}).start();
	}

	protected void deliver(IConsumerProcessor[] processors, String topic, String tag, String message) {
		// A processor that throws is logged, and the processors after it still get the message.
		for(IConsumerProcessor p : processors) {
			try {
				p.process(topic, tag, message);
			} catch (Exception e) {
				log.error("消息处理失败：" + topic, e);
			}
		}
	}
}
