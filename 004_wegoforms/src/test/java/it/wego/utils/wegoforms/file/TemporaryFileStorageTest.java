/*
 * Checks that TemporaryFileStorage keeps stored bytes for one day, answers null for unknown ids
 * and rejects malformed ones. Reflection reaches the Guava cache inside the storage and replaces
 * its ticker with a clock moved by hand, so expiry is tested without waiting.
 */
package it.wego.utils.wegoforms.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.common.base.Ticker;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TemporaryFileStorageTest {

	private static Object readField(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void anIdExpiresOneDayAfterWritingAndUnknownIdsGiveNullWhileMalformedOnesFail() throws Exception {
		// A one-element array, so the anonymous Ticker reads a value the test can change.
		final long[] now = { 0 };
		TemporaryFileStorage storage = new TemporaryFileStorage();
		// the cache's clock, moved by hand
		Object cache = readField(readField(storage, "storedFiles"), "localCache");
		// The private field names storedFiles, localCache and ticker must match the
		// implementation, or reflection throws NoSuchFieldException.
		Field ticker = cache.getClass().getDeclaredField("ticker");
		ticker.setAccessible(true);
		ticker.set(cache, new Ticker() {
			@Override
			public long read() {
				return now[0];
			}
		});
		String id = storage.storeData(new byte[] { 7 });
		// One nanosecond short of a day the data is still there; at exactly one day it is gone.
		now[0] = TimeUnit.DAYS.toNanos(1) - 1;
		assertArrayEquals(new byte[] { 7 }, storage.getData(id));
		now[0] = TimeUnit.DAYS.toNanos(1);
		assertNull(storage.getData(id));

		// A well-formed random UUID that was never stored gives null, while a path-like id throws
		// IllegalArgumentException.
		assertNull(storage.getData(UUID.randomUUID().toString()));
		try {
			storage.getData("../etc/passwd");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
