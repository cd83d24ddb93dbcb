/*
 * Stores bytes under a returned id. getData may return null.
 */
package it.wego.utils.wegoforms.file;

import javax.annotation.Nullable;

public interface TemporaryStorage {

  String storeData(byte[] data);

  @Nullable
  byte[] getData(String id);

}
