/*
 * Checks how HandlerUtils.safeHandler rethrows what the handler it wraps throws. The helper builds
 * a handler that throws a given exception, calls it through safeHandler and returns the
 * RuntimeException that escapes.
 */
package it.wego.utils.wegoforms.handling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class HandlerUtilsTest {

	private static Throwable thrownBySafeHandler(final Exception ex) {
		try {
			HandlerUtils.safeHandler(new WgfHandlerRepository.Handler<Object>() {
				@Override
				public Object handle() throws Exception {
					throw ex;
				}
			}).handle();
		} catch (RuntimeException thrown) {
			return thrown;
		}
		fail();
		// fail() always throws, so this return only satisfies the compiler.
		return null;
	}

	@Test
	public void safeHandlerUnwrapsInvocationTargetAndWrapsCheckedExceptions() {
		IllegalArgumentException validation = new IllegalArgumentException("$wgf.error.missingMandatoryField");
		// An unchecked exception comes out as the same instance, whether it is thrown directly or
		// inside an InvocationTargetException.
		assertSame(validation, thrownBySafeHandler(new InvocationTargetException(validation)));
		assertSame(validation, thrownBySafeHandler(validation));
		IOException checked = new IOException();
		// A checked exception surfaces as the cause of a RuntimeException whose class is exactly
		// RuntimeException, not a subclass.
		assertSame(checked, thrownBySafeHandler(checked).getCause());
		assertEquals(RuntimeException.class, thrownBySafeHandler(new InvocationTargetException(checked)).getClass());
	}
}
