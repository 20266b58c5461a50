package ch.vd.technical.esb.core;

import ch.vd.technical.esb.EsbMessage;

/**
 * If an implementation throws, the inner listener of the manager skips its session commit.
 */
public abstract class CoreEsbMessageListener {

	/**
	 * Définition de la méthode à appelé pour un message (a redéfinir obliagtoirement)
	 * @param message
	 * @throws Exception
	 */
	public abstract void onEsbMessage(EsbMessage message) throws Exception;
	

}
