/*
 * Receives each delivered message's topic, tag and text; a throw is only logged.
 */
package com.ai.aif.msgframe.common;

public interface IConsumerProcessor {
	void process(String topic, String tag, String message) throws Exception;
}
