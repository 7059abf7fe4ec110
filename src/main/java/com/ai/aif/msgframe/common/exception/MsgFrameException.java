/*
 * Checked exception for configuration, subscription and processor-creation failures across the
 * framework.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameException extends Exception {
	public MsgFrameException(String message) {
		super(message);
	}

	public MsgFrameException(String message, Throwable cause) {
		super(message, cause);
	}
}
