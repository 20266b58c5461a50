/*
 * Tests RaftEsbStore and its zipping wrapper ZipRaftEsbStore against an in-memory HTTP stub. One
 * stub on a free loopback port and one RaftEsbStore aimed at it are created before all tests and
 * shared by them; the stub is stopped after the last test. The tests check the store, get and
 * delete round trip, that the wrapper keeps ZIP data but still reads unzipped refs, and that
 * JmsMarshaler carries an attachment as a store ref.
 */
package ch.vd.technical.esb.store.raft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.EsbMessageTest;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.stubs.RaftStoreStub;
import ch.vd.technical.esb.util.handler.EsbDataHandler;
import ch.vd.technical.esb.util.handler.EsbStoreDataHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaftStoreTest {

	private static final byte[] CONTENT = "attached content".getBytes(StandardCharsets.UTF_8);

	private static RaftStoreStub raft;
	private static RaftEsbStore store;

	@BeforeAll
	static void startRaft() throws Exception {
		// Port 0 lets the system pick a free port, so the endpoint must be read back from the
		// stub.
		raft = RaftStoreStub.start(0);
		store = new RaftEsbStore();
		store.setEndpoint(raft.getEndpoint());
	}

	@AfterAll
	static void stopRaft() {
		raft.stop();
	}

	@Test
	void raftStoreStoresGetsAndDeletes() throws Exception {
		String ref = store.store("sales", "orders", "shop", new ByteArrayInputStream(CONTENT));
		// The stub's Location header is the endpoint plus "/" and a generated id, so every valid
		// ref extends the endpoint.
		assertTrue(ref.startsWith(raft.getEndpoint() + "/"), ref);
		assertArrayEquals(CONTENT, store.get(ref).readAllBytes());

		assertEquals(200, store.delete(ref));
		// After the delete, the stub answers 404 for the same ref, which the store must report as
		// FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> store.get(ref));

		// A ref outside the endpoint must be refused; any exception type passes.
		assertThrows(Exception.class, () -> store.get("file:///etc/hostname"));
		RaftEsbStore wrongEndpoint = new RaftEsbStore();
		// The extra "no" segment gives the stub a four-segment POST path instead of three, so it
		// answers 404 and store must throw.
		wrongEndpoint.setEndpoint(raft.getEndpoint() + "/no");
		assertThrows(Exception.class, () -> wrongEndpoint.store("sales", "orders", "shop", new ByteArrayInputStream(CONTENT)));
	}

	@Test
	void zipStoreZipsInMemoryAndWithTempFiles(@TempDir Path tmp) throws Exception {
		ZipRaftEsbStore inMemory = new ZipRaftEsbStore();
		inMemory.setStore(store);
		inMemory.setInMemory(true);
		ZipRaftEsbStore withFiles = new ZipRaftEsbStore();
		withFiles.setStore(store);
		withFiles.setTmpDir(tmp.toString());

		// Stored without zipping, to show the wrapper also reads plain content.
		String unzipped = store.store("sales", "orders", "shop", new ByteArrayInputStream(CONTENT));
		for (ZipRaftEsbStore zip : Arrays.asList(inMemory, withFiles)) {
			String ref = zip.store("sales", "orders", "shop", new ByteArrayInputStream(CONTENT));
			byte[] held = store.get(ref).readAllBytes();
			// The bytes 'P', 'K', 3, 4 are the ZIP local file header signature, so the raw store
			// holds zipped data.
			assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, Arrays.copyOf(held, 4));
			assertArrayEquals(CONTENT, zip.get(ref).readAllBytes());
			assertArrayEquals(CONTENT, zip.get(unzipped).readAllBytes());
			assertEquals(200, zip.delete(ref));
			assertThrows(FileNotFoundException.class, () -> store.get(ref));
		}

		// The store never wrote this file, so the check shows that destroy removes whatever lies
		// in the temp directory.
		File leftOver = tmp.resolve("raft-left-over").toFile();
		assertTrue(leftOver.createNewFile());
		withFiles.destroy();
		assertFalse(leftOver.exists());
	}

	@Test
	void attachmentTravelsAsItsRefThroughTheStore() throws Exception {
		ZipRaftEsbStore zip = new ZipRaftEsbStore();
		zip.setStore(store);
		zip.setInMemory(true);
		EsbMessageImpl m = EsbMessageTest.message("q", "R1");
		m.addAttachment("doc", new EsbDataHandler(CONTENT));

		Connection connection = new ActiveMQConnectionFactory("vm://attachments?broker.persistent=false&broker.useJmx=false").createConnection();
		try {
			TextMessage tm = JmsMarshaler.toJms(m, connection.createSession(false, Session.AUTO_ACKNOWLEDGE), zip);
			// The property "attachment_" plus the attachment name carries the store ref instead of
			// the bytes.
			String ref = tm.getStringProperty("attachment_doc");
			assertTrue(ref.startsWith(raft.getEndpoint() + "/"), ref);
			assertEquals("<order/>", tm.getText());

			EsbMessageImpl back = (EsbMessageImpl) JmsMarshaler.fromJms(tm, zip);
			assertTrue(back.getAttachment("doc") instanceof EsbStoreDataHandler);
			assertArrayEquals(CONTENT, back.getAttachmentAsStream("doc").readAllBytes());
		}
		finally {
			connection.close();
		}
	}

}
