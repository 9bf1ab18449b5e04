package com.ixvatro.common.util.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Files shared by several owners (routes): each file keeps the ids of the owners linked to it,
 * and is deleted when its last owner lets go of it. A key names a file in the cache directory;
 * the owners of key K are kept in K.links, one id a line.
 */
public class LinkedCache {

	private static final String LINKS = ".links";

	protected final File dir;

	public LinkedCache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public synchronized boolean inCache(String key) {
		return file(key).exists();
	}

	/** Writes the file and links the owner to it. */
	public synchronized void writeFile(String ownerId, String key, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file(key));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		Set<String> owners = readLinks(key);
		owners.add(ownerId);
		writeLinks(key, owners);
	}

	/** Links the owner to each of the (cached) files. */
	public synchronized void increaseLinkCount(String ownerId, Set<String> keys) throws IOException {
		for (String key : keys) {
			Set<String> owners = readLinks(key);
			if (owners.add(ownerId))
				writeLinks(key, owners);
		}
	}

	/** Unlinks the owner; the file goes when no owner is left. */
	public synchronized void removeFile(String ownerId, String key) throws IOException {
		Set<String> owners = readLinks(key);
		owners.remove(ownerId);
		if (owners.isEmpty()) {
			file(key).delete();
			links(key).delete();
		} else {
			writeLinks(key, owners);
		}
	}

	public File file(String key) {
		return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	private File links(String key) {
		return new File(file(key).getPath() + LINKS);
	}

	private Set<String> readLinks(String key) throws IOException {
		Set<String> owners = new LinkedHashSet<String>();
		File f = links(key);
		if (f.exists())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (!line.isEmpty())
					owners.add(line);
		return owners;
	}

	private void writeLinks(String key, Set<String> owners) throws IOException {
		Files.write(links(key).toPath(), String.join("\n", owners).getBytes(StandardCharsets.UTF_8));
	}
}
