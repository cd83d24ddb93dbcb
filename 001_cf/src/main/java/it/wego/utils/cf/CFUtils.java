/*
 * Builds and validates a 16-character code made of three surname letters, three name letters, two
 * year digits, a month code, a day number raised by 40 for females, an uppercased place code and a
 * control letter. A static block loads five property maps from the classpath resources map1 to
 * map5 before any method runs. Both building and checking use those maps. testCf checks the shape
 * against CF_REGEXP, then recomputes the control letter from the first fifteen characters and
 * compares it with the last.
 */
package it.wego.utils.cf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class CFUtils
{
	private static final int mapsCount = 5;
	/**
	 * Index 0 and 1 weigh characters by position, 2 turns the remainder into the control letter,
	 * and 4 turns a month number into its code.
	 */
	private static final Properties maps[] = new Properties[mapsCount];
	public static final String CF_REGEXP = "[a-zA-Z]{6}[0-9]{2}[a-zA-Z][0-9]{2}[a-zA-Z][0-9]{3}[a-zA-Z]";
	private static final String vowelPattern = "[AEIOU]";

	static
	{
		for (int i = 0; i < mapsCount; i++)
		{
			maps[i] = new Properties();
			try
			{
				InputStream in = CFUtils.class
						.getResourceAsStream("map" + (i + 1) + ".properties");
				try
				{
					maps[i].load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException ex)
			{
				// Any load failure aborts class initialization, so no method here can be used
				// unless all five resources load.
				throw new RuntimeException(ex);
			}

		}
	}

	public static boolean testCf(String codiceFiscale)
	{
		codiceFiscale = codiceFiscale.toUpperCase();
		// The regex runs first and short-circuits, so the control check only sees 16-character
		// strings.
		return testRegext(codiceFiscale) && testControlCode(codiceFiscale);
	}
	public static boolean testRegext(String codiceFiscale)
	{
		return codiceFiscale.matches(CF_REGEXP);
	}
	public static boolean testControlCode(String codiceFiscale)
	{
		String expectedCode = buildControlCode(codiceFiscale);
		String actualCode = codiceFiscale.substring(codiceFiscale.length() - 1);
		return expectedCode.equals(actualCode);
	}

	// Characters in even and odd positions are weighted with different maps;
	// the sum modulo 26 is mapped to the control letter.
	public static String buildControlCode(String partialCf)
	{
		int sum = 0;
		// Only the first 15 characters are summed, so a partial code and a full code give the same
		// result. A character missing from the map makes parseInt throw.
		for (int i = 0; i < 15; i++)
		{
			String character = partialCf.substring(i, i + 1);
			Properties map = (i % 2 == 0) ? maps[0] : maps[1];
			int value = Integer.parseInt(map.getProperty(character));
			sum += value;
		}

		return maps[2].getProperty(Integer.toString(sum % 26));
	}

	public static String buildCf(String nome, String cognome,
			Date dataDiNascita, String codCom, boolean isFemmina)
	{
		// getYear counts from 1900, so 85 becomes 1985.
		return buildCf(nome, cognome, 1900 + dataDiNascita.getYear(),
				dataDiNascita.getMonth(), dataDiNascita.getDate(), codCom,
				isFemmina);
	}

	public static String buildCf(String nome, String cognome,
			int annoNascita, int meseNascita, int giornoNascita, String codCom,
			boolean isFemmina)
	{
		String nomePart = getThreeConsForName(nome);
		String cognomePart = getThreeConsForSurname(cognome);
		// Keeps the third and fourth digits, so 1985 gives "85".
		String annoPart = Integer.toString(annoNascita).substring(2, 4);
		String mesePart = maps[4].getProperty(Integer.toString(meseNascita));
		// For example, day 5 gives 45 for a female; for a male it gives 5, which is padded to "05"
		// below.
		String giornoAndSesso = Integer.toString(giornoNascita
				+ (isFemmina ? 40 : 0));
		if (giornoAndSesso.length() == 1)
			giornoAndSesso = "0" + giornoAndSesso;
		String partialCf = cognomePart + nomePart + annoPart + mesePart
				+ giornoAndSesso + codCom.toUpperCase();
		return partialCf + buildControlCode(partialCf);
	}

	private static String getThreeConsForSurname(String name)
	{
		name = name.toUpperCase();
		String res = "";
		int i;
		// Consonants are taken first, then vowels, then X padding, so "ROSSI" gives "RSS" and "FO"
		// gives "FOX".
		for (i = 0; (i < name.length()) && (res.length() < 3); i++)
		{
			String letter = name.substring(i, i + 1);
			if (!letter.matches(vowelPattern))
			{
				res += letter;
			}
		}
		for (i = 0; (i < name.length()) && (res.length() < 3); i++)
		{
			String letter = name.substring(i, i + 1);
			if (letter.matches(vowelPattern))
			{
				res += letter;
			}
		}
		while (res.length() < 3)
			res += "X";
		return res;
	}

	private static String getThreeConsForName(String name)
	{
		name = name.toUpperCase();
		String res = "";
		int i;
		// Up to four consonants are gathered here, so "FRANCESCO" yields FRNC, which is cut to
		// "FNC".
		for (i = 0; (i < name.length()) && (res.length() < 4); i++)
		{
			String letter = name.substring(i, i + 1);
			if (!letter.matches(vowelPattern))
			{
				res += letter;
			}
		}
		// With four or more consonants the first, third and fourth are used
		if (res.length() == 4)
			res = res.substring(0, 1) + res.substring(2, 4);
		for (i = 0; (i < name.length()) && (res.length() < 3); i++)
		{
			String letter = name.substring(i, i + 1);
			if (letter.matches(vowelPattern))
			{
				res += letter;
			}
		}
		while (res.length() < 3)
			res += "X";
		return res;
	}

	public static void main(String[] args)
	{
		for (String arg : args)
		{
			System.out.print("testing " + arg);
			boolean res = testCf(arg);
			System.out.println(" : " + (res ? "valid" : "invalid"));
		}
	}
}
