/*
 * Holds one configured destination entry (name, broker url, optional tags) and binds it, by the
 * entry's type, to the shared registry of that broker kind. Subscribe calls take either processor
 * instances or class names; create turns class names into instances by reflection. Each call then
 * passes this model, the tags and a pull flag to the registry. The registry keys consumers by this
 * model's url and destination plus the tags, so these fields decide which subscriptions replace
 * each other.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.consumer.mq.activemq.api.ActiveMQResources;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.CfgDocument;
import com.asiainfo.msgframe.Subscribes;

// One broker of one destination
public class ConsumerModel {
	public final String destination, url, tags;
	private final ConnResources resources;

	public ConsumerModel(CfgDocument.Cfg.Destination d) throws MsgFrameException {
		destination = d.getName();
		url = d.getUrl();
		tags = d.getTags();
		// Any type other than these three fails construction, and with it the whole updateConfig
		// call that builds this model.
		resources = switch(d.getType()) {
			case "rocketmq" -> RocketMQResources.getInstance();
			case "kafka" -> KafkaResources.getInstance();
			case "activemq" -> ActiveMQResources.getInstance();
			default -> throw new MsgFrameException("未知的队列类型：" + d.getType());
		};
	}

	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) throws MsgFrameException {
		pushSubscribe(tags, scribe, create(subclass));
	}

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) throws MsgFrameException {
		pullSubscribe(tags, scribe, create(subclass));
	}

	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) throws MsgFrameException {
		// false selects push delivery in the registry, and the pull overload passes true.
		resources.subscribe(this, tags, false, subclass);
	}

	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... subclass) throws MsgFrameException {
		resources.subscribe(this, tags, true, subclass);
	}

	public void unsubscribe(String topicName, String tags) {
		// Closes whatever consumer the registry holds under this url, destination and tags;
		// nothing happens when none was subscribed.
		resources.unsubscribe(this, tags);
	}

	private static IConsumerProcessor[] create(String... subclass) throws MsgFrameException {
		IConsumerProcessor[] p = new IConsumerProcessor[subclass.length];
		for(int i = 0; i < p.length; i++) {
			try {
				// Each class needs a public no-argument constructor and must implement
				// IConsumerProcessor. The first class that fails stops creation with an exception
				// naming it.
				p[i] = (IConsumerProcessor) Class.forName(subclass[i]).getConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new MsgFrameException("处理类创建失败：" + subclass[i], e);
			}
		}
		return p;
	}
}
