/*
 * Reads attachment content lazily from an EsbStore: each getInputStream call asks the store for
 * the ref given at construction.
 */
package ch.vd.technical.esb.util.handler;

import ch.vd.technical.esb.store.EsbStore;

import java.io.InputStream;

/**
 * Content kept in an EsbStore under its ref.
 */
public class EsbStoreDataHandler extends EsbDataHandler {

	private final EsbStore store;

	public EsbStoreDataHandler(String ref, EsbStore store) {
		super(ref);
		this.store = store;
	}

	@Override
	public InputStream getInputStream() throws Exception {
		return store.get(getRef());
	}

}
