/*
 * Exercises CFUtils through its command line and through buildCf, checking whole codes and the
 * first six letters against fixed expected strings. The command-line test captures standard
 * output, so it restores System.out even when main throws.
 */
package it.wego.utils.cf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CFUtilsTest
{
	@Test
	public void commandLinePrintsOneVerdictPerArgument() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try
		{
			CFUtils.main(new String[] { "RSSMRA85T10A562S", "rssmra85t10a562a", "abc" });
		}
		finally
		{
			System.setOut(out);
		}
		// The expected text uses the platform line separator rather than a literal newline, so the
		// test holds on any platform.
		String n = System.getProperty("line.separator");
		assertEquals("testing RSSMRA85T10A562S : valid" + n + "testing rssmra85t10a562a : invalid" + n
				+ "testing abc : invalid" + n, buffer.toString("UTF-8"));
	}

	@Test
	public void buildCfGivesTheSameCodeFromNumbersAndFromADate()
	{
		// The month is zero-based: 11 here and in the GregorianCalendar both mean December, so the
		// two overloads must agree.
		assertEquals("RSSMRA85T10A562S", CFUtils.buildCf("Mario", "Rossi", 1985, 11, 10, "A562", false));
		assertEquals("RSSMRA85T10A562S",
				CFUtils.buildCf("Mario", "Rossi", new GregorianCalendar(1985, 11, 10).getTime(), "A562", false));
	}

	@Test
	public void namesWithFewConsonantsTakeVowelsThenXAndFourConsonantNamesKeepFirstThirdFourth()
	{
		// Surname Fo gives F, O, then X; name Ua has no consonants, so U, A, then X.
		assertEquals("FOXUAX", CFUtils.buildCf("Ua", "Fo", 1980, 5, 5, "H501", false).substring(0, 6));
		// Alessandro has consonants L, S, S, N, D, R; keeping the first, third and fourth gives
		// LSN.
		assertEquals("REXLSN", CFUtils.buildCf("Alessandro", "Re", 1999, 1, 28, "F205", false).substring(0, 6));
	}

	@Test
	public void womanDayGetsFortyAdded()
	{
		// Day 1 plus 40 for a woman gives 41.
		assertEquals("BNCGNN80A41H501X", CFUtils.buildCf("Giovanna", "Bianchi", 1980, 0, 1, "H501", true));
	}
}
