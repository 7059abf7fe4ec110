/*
 * Starts and stops the consumer side. main optionally reloads the container configuration from its
 * first argument, then subscribes every configured subscribe entry through MfConsumerClient.
 * shutdown releases broker connections and empties the subscription registry so that main can run
 * again.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.mq.activemq.api.ActiveMQResources;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfServiceStartup {
	private static final ContainerModel CONTAINER = ContainerModel.getInstance();
	private static final Logger log = LoggerFactory.getLogger(MfServiceStartup.class);
	private static final MfConsumerClient mclient = new MfConsumerClient();
	
	public static void main(String... args) {
		// A missing or empty first argument keeps the configuration already loaded in the
		// container.
		if(args != null && args.length > 0 && !StringUtils.isEmpty(args[0])) {
			CONTAINER.updateConfig(args[0]);
		}
		for(Subscribes.Subscribe s : CONTAINER.getCfg().getSubscribes().getSubscribeArray()) {
			MfConsumerClient.subscribe(s.getSubDestination(), s.getTag(), s.getImplclassArray());
		}
	}
	
	public static void shutdown() throws MsgFrameException {
	    RocketMQResources.getInstance().clearConnResources();
	    KafkaResources.getInstance().clearConnResources();
        ActiveMQResources.getInstance().clearConnResources();
        // Clearing the registry lets a later main resubscribe the same topics without the overlap
        // check in MfConsumerClient rejecting them.
        MfConsumerClient.SUBSCRIBE_MAP.clear();
        System.out.println("停止成功" );
	}
}
