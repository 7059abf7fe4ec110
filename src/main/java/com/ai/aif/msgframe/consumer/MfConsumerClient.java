/*
 * Subscribes message consumers to topics and tracks which tags each topic already has. A subscribe
 * call first registers its tags in SUBSCRIBE_MAP through checkSubscribe. It then looks up the
 * topic's consumer models in the shared container and takes the first subscribe entry in the
 * configuration whose destination matches the topic. That entry's consume type decides between a
 * pull and a push subscription. unsubscribe releases the consumers and drops the topic's registry
 * entry, and MfServiceStartup.shutdown clears the whole registry.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.asiainfo.msgframe.Subscribes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfConsumerClient {
	private static final Logger log = LoggerFactory.getLogger(MfConsumerClient.class);
	private static final ContainerModel CONTAINER = ContainerModel.getInstance();
	/**
	 * Maps a topic name to the tags already subscribed on it; only the first insertion for a topic
	 * is synchronized.
	 */
	static final Map<String, Set<String>> SUBSCRIBE_MAP = new HashMap<>();
	
	public static void subscribe(String topicName, String tags, String... subclass) {
	    ContainerModel.setConsumer(true);
		// An empty tag filter means all tags, so it becomes "*", which then conflicts with any
		// other subscription on the same topic.
		if(StringUtils.isEmpty(tags)){ 
			tags = "*"; 
		}
		log.info("开始订阅主题，主题名称：" + topicName + " 主题标记" + tags);
		List<ConsumerModel> models = null;
		try {
			checkSubscribe(topicName, tags);
			SubjectModel subjectModel = CONTAINER.findDestination(topicName);
			// Tags are a "||"-separated list, so "A||B" asks for the consumer models of both A and
			// B.
			models = subjectModel.findConsumerModel(tags.split("\\|\\|"));
			if(!models.isEmpty()) {
				boolean adaptFlag = false;
				Subscribes.Subscribe scribe = null;
				for(Subscribes.Subscribe s : CONTAINER.getCfg().getSubscribes().getSubscribeArray()) {
					if(s.getSubDestination().equals(topicName)) {
						adaptFlag = true;
						scribe = s;
						break;
					}
				}
				if(adaptFlag) {
					// A consume type of "pull" uses pullSubscribe and any other value uses
					// pushSubscribe, for every model found.
					if(scribe.getConsumeType().toString().equals("pull")){
						for(ConsumerModel model : models) {
							model.pullSubscribe(tags, scribe, subclass);
						}
					} else {
						for(ConsumerModel model : models) {
							model.pushSubscribe(tags,scribe,subclass);
						}
					}
					log.info("订阅主题成功，主题名称：" + topicName + " 主题标记" + tags);
				}else{
					log.warn("警告：找不到主题的订阅信息，主题名称：" + topicName + " 主题标记" + tags);
				}
			}else {
				log.warn("警告：找不到主题的订阅信息，主题名称：" + topicName + " 主题标记" + tags);
			}
			log.info("订阅主题成功，主题名称：" + topicName + " 主题标记" + tags);
		} catch (MsgFrameException e) {
			log.error("订阅主题失败，主题名称：" + topicName + " 主题标记" + tags, e);
		}
	}
	
	/**
	 * Follows the same flow as the string overload but takes processor instances; when no
	 * subscribe entry matches the topic, it takes the push branch instead of logging a warning.
	 */
	public static void subscribe(String topicName, String tags, IConsumerProcessor... subclass) {
	    ContainerModel.setConsumer(true);
        if(StringUtils.isEmpty(tags)){ 
            tags = "*"; 
        }
        log.info("开始订阅主题，主题名称：" + topicName + " 主题标记" + tags);
        List<ConsumerModel> models = null;
        try {
            checkSubscribe(topicName, tags);
            SubjectModel subjectModel = CONTAINER.findDestination(topicName);
            models = subjectModel.findConsumerModel(tags.split("\\|\\|"));
            if(!models.isEmpty()) {
                boolean adaptFlag = false;
                Subscribes.Subscribe scribe = null;
                for(Subscribes.Subscribe s : CONTAINER.getCfg().getSubscribes().getSubscribeArray()) {
                    if(s.getSubDestination().equals(topicName)) {
                        adaptFlag = true;
                        scribe = s;
                        break;
                    }
                }
                if(adaptFlag && scribe.getConsumeType().toString().equals("pull")){
                    for(ConsumerModel model : models) {
                        model.pullSubscribe(tags, scribe, subclass);
                    }
                } else {
                    for(ConsumerModel model : models) {
                        model.pushSubscribe(tags,scribe,subclass);
                    }
                }
            }else {
                log.warn("警告：找不到主题的订阅信息，主题名称：" + topicName + " 主题标记" + tags);
            }
            log.info("订阅主题成功，主题名称：" + topicName + " 主题标记" + tags);
        } catch (MsgFrameException e) {
            log.error("订阅主题失败，主题名称：" + topicName + " 主题标记" + tags, e);
        }
    }
	
	// Registers the tags for the topic, rejecting any that overlap an existing subscription
	private static void checkSubscribe(String topicName, String tags) throws MsgFrameException {
		// Double-checked insertion: the first subscription of a topic stores its whole tag string
		// and returns without any overlap check.
		if(!SUBSCRIBE_MAP.containsKey(topicName)) {
			synchronized(SUBSCRIBE_MAP) {
				if(!SUBSCRIBE_MAP.containsKey(topicName)) {
					Set<String> s = new HashSet<>();
					s.add(tags);
					SUBSCRIBE_MAP.put(topicName, s);
					return;
				}
			}
		}
		// Every stored tag is compared with every requested tag after trimming; with "A||B"
		// stored, a request for "B" or "*" throws, while "C" passes and is added.
		for(String existTags : SUBSCRIBE_MAP.get(topicName)){
			for(String t1 : existTags.split("\\|\\|")) {
				for(String t2 : tags.split("\\|\\|")) {
					if(t1.trim().equals(t2.trim()) || "*".equals(t1.trim()) || "*".equals(t2.trim())) {
						throw new MsgFrameException("存在互斥的订阅关系，队列名称：" + topicName + " 请求的订阅关系:" + tags + " 存在的订阅关系:" + existTags);
					}
				}
			}
		}
		for(String t2 : tags.split("\\|\\|")) {
			SUBSCRIBE_MAP.get(topicName).add(t2);
		}
	}
	
	/**
	 * Asks each consumer model found for the tags to unsubscribe, but removes the topic's whole
	 * registry entry, not only these tags; any exception is logged and swallowed.
	 */
	public static void unsubscribe(String topicName, String tags) {
		try {
			SubjectModel subjectModel = CONTAINER.findDestination(topicName);
			List<ConsumerModel> models = subjectModel.findConsumerModel(tags.split("\\|\\|"));
			for(ConsumerModel model : models) {
				  model.unsubscribe(topicName,tags);
			}
			// This clears the registry for this topic, so any of its tags may be subscribed again.
			SUBSCRIBE_MAP.remove(topicName);
		} catch (Exception e) {
			log.error("消费者停止出现异常", e);
		}

	}
}
