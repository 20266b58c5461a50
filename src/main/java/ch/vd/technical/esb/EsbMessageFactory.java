package ch.vd.technical.esb;

import java.util.UUID;

public class EsbMessageFactory {

	/**
	 * A new message with a new message id.
	 */
	public static EsbMessage createMessage() {
		EsbMessageImpl message = new EsbMessageImpl();
		message.addHeaderInternal("messageId", UUID.randomUUID().toString());
		return message;
	}

	/**
	 * A new message that answers the original: a new message id and the original's body.
	 */
	public static EsbMessage createMessage(EsbMessage original) {
		EsbMessageImpl message = (EsbMessageImpl) createMessage();
		message.setBody(original.getBodyAsString());
		return message;
	}

}
