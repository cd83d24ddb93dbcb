/*
 * Keeps byte arrays in temporary files on disk, indexed by random UUID strings in a Guava cache.
 * storeData writes the file and then records it. getData checks the id, looks it up and reads the
 * file back. The cache's removal listener deletes the file once an entry leaves the cache.
 */
package it.wego.utils.wegoforms.file;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * Data is written to disk. The id stays readable for one day after writing. The file is deleted
 * when its id expires, or when the JVM exits.
 */
public class TemporaryFileStorage implements TemporaryStorage {

  /**
   * Guava expires entries lazily, during later cache operations. So the listener, and the file
   * deletion, runs only when the cache is next used, not exactly one day after writing.
   */
  private final Cache<String, File> storedFiles = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).removalListener(new RemovalListener<String, File>() {
    @Override
    public void onRemoval(RemovalNotification<String, File> notification) {
      FileUtils.deleteQuietly(notification.getValue());
    }
  }).<String, File>build();

  @Override
  public String storeData(byte[] data) {
    try {
      String id = UUID.randomUUID().toString();
      // A null suffix gives the default ".tmp". The file is created in the JVM's default temporary
      // directory.
      File tempFile = File.createTempFile("wsocrm_" + id, null);
      tempFile.deleteOnExit();
      FileUtils.writeByteArrayToFile(tempFile, data);
      // The entry is added only after the write succeeds, so a returned id always points to a
      // fully written file.
      storedFiles.put(id, tempFile);
      return id;
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  @Nullable
  public byte[] getData(String id) {
    try {
      // A malformed id throws IllegalArgumentException here instead of returning null. A null id
      // throws NullPointerException.
      UUID.fromString(id);
      File file = storedFiles.getIfPresent(id);
      if (file == null) {
        // Unknown or already expired ids give null rather than an exception.
        return null;
      }
      return FileUtils.readFileToByteArray(file);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
}
