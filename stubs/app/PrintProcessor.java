// An application's processor
package app;

import com.ai.aif.msgframe.common.IConsumerProcessor;

public class PrintProcessor implements IConsumerProcessor {
	public void process(String topic, String tag, String message) {
		System.out.println(topic + " " + tag + " " + message);
	}
}
