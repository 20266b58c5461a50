package ch.vd.technical.esb.store.raft;

import ch.vd.technical.esb.springUtil.FileCopyUtils;
import ch.vd.technical.esb.store.EsbStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps another EsbStore, packing each payload into a single zip entry before delegating store and
 * unpacking it on get. delete passes straight through. Data is buffered either in a byte array or
 * in a temp file with the "raft-" prefix. On shutdown, destroy deletes leftover prefixed files.
 * Because setTmpDir switches disk mode back on, setInMemory(true) must be called after it to take
 * effect.
 */
public class ZipRaftEsbStore implements EsbStore {

	private static final Logger log = LoggerFactory.getLogger(ZipRaftEsbStore.class);

	private static final String ZIPENTRY_NAME = "raft-entry";
	private static final String TEMP_FILE_PREFIX = "raft-";

	private EsbStore store;
	private String tmpDir;

	/**
	 * Defaults to false, so temp files are used unless in-memory mode is chosen.
	 */
	private boolean inMemory = false;

	@Override
	public InputStream get(String reference) throws Exception {
		InputStream in = store.get(reference);

		if (inMemory) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			FileCopyUtils.copy(in, bOut);

			ZipInputStream zIn = new ZipInputStream(new ByteArrayInputStream(bOut.toByteArray()));

			if (log.isDebugEnabled()) log.debug("Création d'un buffer en mémoire de taille " + bOut.size());

			// No entry means the bytes are not a zip, so the raw buffer is returned and data
			// stored unzipped stays readable. Otherwise zIn is already positioned on the first
			// entry, so reading it yields the decompressed payload.
			if (zIn.getNextEntry() == null) {
				return new ByteArrayInputStream(bOut.toByteArray());
			}
			else {
				return zIn;
			}
		}
		else {
			// A null directory makes createTempFile use the java.io.tmpdir location.
			File file = File.createTempFile(TEMP_FILE_PREFIX, null, tmpDir == null ? null : new File(tmpDir));

			InputStream result = null;
			try {
				if (log.isDebugEnabled()) log.debug("Création du fichier temporaire : " + file.getName());

				FileOutputStream fOut = new FileOutputStream(file);
				FileCopyUtils.copy(in, fOut);

				ZipInputStream zIn = new ZipInputStream(new FileInputStream(file));
				ZipEntry entry = zIn.getNextEntry();
				// This mirrors the in-memory branch: a non-zip file is reopened and returned as
				// plain bytes.
				if (entry == null) {
					zIn.close();
					result = new FileInputStream(file);
				}
				else {
					result = zIn;
				}
			}
			finally {
				file.delete();
			}

			return result;
		}
	}

	@Override
	public int delete(String reference) throws Exception {
		return store.delete(reference);
	}

	@Override
	public String store(String domain, String context, String application, InputStream in) throws Exception {
		if (inMemory) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ZipOutputStream zOut = new ZipOutputStream(bOut);
			ZipEntry entry = new ZipEntry(ZIPENTRY_NAME);
			zOut.putNextEntry(entry);
			FileCopyUtils.copy(in, zOut);

			if (log.isDebugEnabled()) log.debug("Création d'un buffer en mémoire de taille " + bOut.size());

			return this.store.store(domain, context, application, new ByteArrayInputStream(bOut.toByteArray()));
		}
		else {
			File file = File.createTempFile(TEMP_FILE_PREFIX, null, tmpDir == null ? null : new File(tmpDir));

			String location = null;
			try {
				FileOutputStream fOut = new FileOutputStream(file);
				ZipOutputStream zOut = new ZipOutputStream(fOut);
				ZipEntry entry = new ZipEntry(ZIPENTRY_NAME);
				zOut.putNextEntry(entry);
				FileCopyUtils.copy(in, zOut);

				// The delegate receives a stream over the temp file, which is deleted in the
				// finally block once the delegate returns or throws.
				location = store.store(domain, context, application, new FileInputStream(file));
			}
			finally {
				file.delete();
			}

			return location;
		}
	}

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
		// Choosing a directory implies disk buffering, so in-memory mode is turned off.
		inMemory = false;
	}

	public void setInMemory(boolean inMemory) {
		this.inMemory = inMemory;
	}

	@PreDestroy
	public void destroy() throws Exception
	{
		if (!inMemory) {
			try {
				log.info("Cleaning temporary raft files ...");
				// Falls back to java.io.tmpdir, the same place createTempFile writes to when
				// tmpDir is null.
				String temporary = this.tmpDir == null ? System.getProperty("java.io.tmpdir") : this.tmpDir;
				File tmpDir = new File(temporary);
				// Matches every file starting with "raft-" in that directory, whichever instance
				// created it.
				String[] raftFile = tmpDir.list((dir,name) -> name.startsWith(TEMP_FILE_PREFIX));
				// list returns null when the path is not a directory or cannot be read.
				if(raftFile!=null){
					for (String filename : raftFile) {
						new File(tmpDir,filename).delete();
					}
				}
				log.info("Cleaning temporary raft files done.");
			} catch (Exception e) {
				log.warn("Cleaning temporary raft file failed.",e);
			}
		}
	}

	public void setStore(EsbStore store) {
		this.store = store;
	}

}
