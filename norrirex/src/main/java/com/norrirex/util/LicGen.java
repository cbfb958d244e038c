/*
 * Runs a console dialog that collects a product, license type, data sources and consumers,
 * version, dates, installation count and client details. It repeats the whole set of prompts until
 * the review passes validation and the operator answers y. Each prompt shows the current value in
 * brackets and keeps it on empty input, so later rounds start from the earlier answers. After
 * confirmation the values are copied into a K object, and periods become day counts through
 * getElapseDaysOfFuture. The result of K's _e() is then written as UTF-8 to Norrirex.key.
 */
package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver.K;
import com.norrirex.jdbc.JdbcDriver.K.C;
import com.norrirex.jdbc.JdbcDriver.K.P;
import com.norrirex.jdbc.JdbcDriver.K.S;
import com.norrirex.jdbc.JdbcDriver.K.T;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Interactive console tool that gathers license fields, re-asks every prompt until the summary is
 * confirmed without errors, then writes the encoded license to Norrirex.key.
 */
public class LicGen
{

	/**
	 * main declares Throwable, so a number or date that fails to parse ends the program with that
	 * exception instead of asking again.
	 */
	public static void main( String[] args ) throws Throwable
	{
		boolean confirm = false;
		StringBuilder err = null;
		StringBuilder warn = null;
		
		String input = "";
		
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		


		// kv is set to 1 for Analytics Connector and 2 for Migration Assistant alongside product
		// in the first prompt, and passed unchanged to license.kv.
		byte kv=1;
		T type = T.Trial; 
		List<S> sources = new ArrayList<S>();
		List<C> consumers = new ArrayList<C>();
		// jv and nv hold the major and minor version numbers, prompted for Analytics Connector
		// only; Byte.parseByte accepts -128 to 127.
		byte jv=5;
		byte nv=4;
		Date activationDate = new Date();
		short trialDays = 30; // 30 days for trial
		String subscriptionDurationType = ""; // 'd' for days, 'y' for years
		short subscriptionYears = 1; // subscription length when calculated in years
		short subscriptionDays = 1; // subscription length when calculated in days
		short maintainYears = 1; // 1 year of maintain for permanent license
		short installNum = 1; // #Installation
		String company = "";
		String email = "";
		P product = P.AnalyticsConnector;
		
		// Each pass asks every prompt again, rebuilds the summary and the error and warning text,
		// and the loop ends only when no error was found and the answer is y.
		do
		{
		
			System.out.println("\nSelect product:");
			input = ConsoleUtil.readLine(String.format("  Analytics Connector (A) or Migration Assistant (M): [%s] ", product.name().charAt(0))).trim();
			
			if (input.length() != 0)
			{
				// Only the first character counts, case-insensitively; any other non-empty answer
				// keeps the previous product and kv.
				if (input.toUpperCase().charAt(0) == 'A')
				{
					product = P.AnalyticsConnector;
					kv = 1;
				} else if (input.toUpperCase().charAt(0) == 'M')
				{
					product = P.MigrationAssistant;
					kv = 2;

				}
			}
	
			// This runs every round before the type prompt, so for Migration Assistant the
			// bracketed default is always S, even if Trial or Permanent was picked last time.
			if (product.equals(P.MigrationAssistant))
			{
				type = T.Subscription;
			}
			
			System.out.println("\nSelect license type:");
			input = ConsoleUtil.readLine(String.format("  Trial, Subscription or Permanent: [%s] ", type.name().charAt(0))).trim();
			
			if( input.length() != 0 )
			{
				// Unlike the product prompt this check is case-sensitive: only an uppercase P or S
				// selects Permanent or Subscription, and any other non-empty answer, lowercase p
				// included, gives Trial.
				type = input.charAt(0) == 'P' ? T.Permanent
					: input.charAt(0) == 'S' ? T.Subscription
					: T.Trial;
			}
			
			if (product == P.AnalyticsConnector)
			{
				System.out.println("Select supported data sources:");
				// Only Cognos and MicroStrategy are offered here, while consumers below come from
				// every C value; y adds the entry, any other non-empty answer removes it and empty
				// keeps the shown state.
				for (S source : new S[]{S.Cognos, S.MicroStrategy})
				{
					input = ConsoleUtil.readLine(String.format("  %s? [%s] ",  source.toString(), sources.contains(source) ? "y" : "n")).trim();
					
					if( input.length() != 0 )
					{
						if( input.equalsIgnoreCase("y"))
						{
							sources.add(source);
						}
						else
						{
							sources.remove(source);
						}
					}
				}
		
				System.out.println("\nSelect supported consumers:");
				for (C consumer : C.values())
				{
					input = ConsoleUtil.readLine(String.format("  %s? [%s] ",  consumer.toString(), consumers.contains(consumer) ? "y" : "n")).trim();
		
					if( input.length() != 0 )
					{
						if( input.equalsIgnoreCase("y"))
						{
							consumers.add(consumer);
						}
						else
						{
							consumers.remove(consumer);
						}
					}
				}
		
				System.out.println("\nSelect product version:");
		
				input = ConsoleUtil.readLine(String.format("  major version: [%d] ", jv)).trim();
				// Empty input keeps the shown value; a non-numeric or out-of-range answer throws
				// NumberFormatException.
				jv = input.length() == 0 ? jv : Byte.parseByte(input);
				
				input = ConsoleUtil.readLine(String.format("  minor version: [%d] ", nv)).trim();
				nv = input.length() == 0 ? nv : Byte.parseByte(input);
			}

			if( type.equals(T.Trial) )
			{
				String overrideActivationDate = "n";
				
				overrideActivationDate = ConsoleUtil.readLine(String.format("\nTrials start today. Override activation date of today? [%s] ", overrideActivationDate)).trim();
	
				// An empty answer or n resets the date to now on every round, so a Trial starts
				// today unless the override is chosen again.
				if( overrideActivationDate.length() == 0 || overrideActivationDate.equalsIgnoreCase("n") )
				{
					activationDate = new Date();
				}
				else
				{
					System.out.println("\nEnter activation date:");
					input = ConsoleUtil.readLine(String.format("  Activation Date: [%s] ", df.format(activationDate))).trim();
					// SimpleDateFormat is lenient by default, so an out-of-range month or day
					// rolls over into the next month or year instead of failing; text not matching
					// MM/dd/yyyy throws ParseException.
					activationDate = input.length() == 0 ? activationDate : df.parse(input);
				}
			}
			else
			{
				System.out.println("\nEnter activation date:");
				input = ConsoleUtil.readLine(String.format("  Activation Date: [%s] ", df.format(activationDate))).trim();
				activationDate = input.length() == 0 ? activationDate : df.parse(input);
			}

			
			if(type.equals(T.Trial))
			{
				System.out.println("\nTrial expiration:");
				input = ConsoleUtil.readLine(String.format("  Trial Expiration in Days: [%d] ", trialDays)).trim();
				trialDays = input.length() == 0 ? trialDays : Short.parseShort(input);
			}
			else if(type.equals(T.Subscription))
			{

				System.out.println("\nSubscription expiration:");

				// A blank answer is replaced by Y before the first letter is taken, so substring
				// never sees an empty string; any answer not starting with d or D selects years.
				subscriptionDurationType = ConsoleUtil.readLine(String.format("  Calculate subscription expiration in Days (D) or Years (Y): [Y]")).trim();
				
				if (subscriptionDurationType.length() == 0) {
					subscriptionDurationType = "Y";
				}
				
				subscriptionDurationType = subscriptionDurationType.trim().toLowerCase().substring(0, 1);				
				
				if(subscriptionDurationType.equals("d")) {

					input = ConsoleUtil.readLine(String.format("  Subscription Expiration in Days: [%d] ", subscriptionDays)).trim();						
					subscriptionDays = input.length() == 0 ? subscriptionDays : Short.parseShort(input);

				} else {

					input = ConsoleUtil.readLine(String.format("  Subscription Expiration in Years: [%d] ", subscriptionYears)).trim();						
					subscriptionYears = input.length() == 0 ? subscriptionYears : Short.parseShort(input);
				
				}
				
			}
			else if(type.equals(T.Permanent))
			{
				System.out.println("\nMaintenance expiration:");
				input = ConsoleUtil.readLine(String.format("  Maintenance Expiration in Years: [%d] ", maintainYears)).trim();
				maintainYears = input.length() == 0 ? maintainYears : Short.parseShort(input);
			}

			if( product.equals(P.AnalyticsConnector) )
			{
				System.out.println("\nBulk license:");
				input = ConsoleUtil.readLine(String.format("  Number of Allowed Installations: [%d] ", installNum)).trim();
				installNum = input.length() == 0 ? installNum : Short.parseShort(input);
			}

			System.out.println("\nClient information:");
			input = ConsoleUtil.readLine(String.format("  Company name: [%s] ", company)).trim();
			company = input.length() == 0 ? company : input;
			
			input = ConsoleUtil.readLine(String.format("  Contact email: [%s] ", email)).trim();
			email = input.length() == 0 ? email : input;

			System.out.println("\nReview License Information:");

			System.out.println(String.format("  Licensed Product: %s", product));
			System.out.println(String.format("  License Type: %s", type));
			if (product == P.AnalyticsConnector)
			{
				System.out.println(String.format("  Sources: %s", sources));
				System.out.println(String.format("  Consumers: %s", consumers));
				System.out.println(String.format("  Version: %d.%d", jv, nv));
			}

			// Trials print their start date in the expiry line below instead.
			if( ! type.equals(T.Trial) )
			{
				System.out.println(String.format("  Activation Date: %s", df.format(activationDate)));
			}

			if(type.equals(T.Trial))
			{
				System.out.println(String.format("  Trial starts on %s and expires in %d days", df.format(activationDate), trialDays));
			}
			else if(type.equals(T.Subscription))
			{
				
				String durationType = subscriptionDurationType.equals("d") ? "days" : "years";				
				short duration = (short)(subscriptionDurationType.equals("d") ? subscriptionDays : subscriptionYears);
				// The summary counts a year as 365 days, e.g. 2 years gives 730 days added with
				// Calendar.DATE; the cast to short assumes the product fits.
				short durationDays = (short)(subscriptionDurationType.equals("d") ? duration : (365*subscriptionYears));
				
				// addDate returns the start date itself when the count is zero.
				Date expirationDate = addDate(activationDate, Calendar.DATE, durationDays);
				
				System.out.println(String.format("  Subscription expires in %d %s: %s", duration, durationType, df.format(expirationDate)));
			}
			else if(type.equals(T.Permanent))
			{
				System.out.println(String.format("  Maintenance expires in %d years", maintainYears));
			}
			
			// Printed for every product, though only Analytics Connector asks for it; otherwise it
			// keeps its default or previous value.
			System.out.println(String.format("  Number of Allowed Installations: %d", installNum));
			System.out.println(String.format("  Company: %s", company));
			System.out.println(String.format("  Email: %s", email));
			
			// New builders each round, so messages from an earlier rejected round don't carry
			// over.
			err = new StringBuilder();
			warn = new StringBuilder();

			if (product == P.AnalyticsConnector)
			{
				if( sources.size() == 0 )
				{
					err.append("\nNo supported data sources selected.");
				}

				if( consumers.size() == 0 )
				{
					err.append("\nNo supported consumers selected.");
				}

				// A lone MicroStrategy source paired with a lone Power BI consumer leaves nothing
				// else and is an error; when other sources or consumers are also chosen the same
				// pair only warns.
				if (sources.size() == 1 && sources.get(0).equals(S.MicroStrategy)
					&& consumers.size() == 1 && consumers.get(0).equals(C.PowerBI))
				{
					err.append("\nMicroStrategy to Power BI connection is not supported.");
				}
				else if (sources.contains(S.MicroStrategy) && consumers.contains(C.PowerBI))
				{
					warn.append("\nMicroStrategy to Power BI connection is not supported.");
				}
			}

			// The day counts written to the key are measured from K.DAY0 by getElapseDaysOfFuture,
			// so an earlier activation date is rejected here.
			if(activationDate.before(K.DAY0))
			{
				err.append(String.format("\nInvalid activation date %s.", df.format(activationDate)));
			}

			// With errors the operator is not asked to confirm; confirm is false and the loop
			// repeats.
			if( err.length() > 0 )
			{
				System.out.println("\nError:" + err.toString() + "\nPlease edit this license.\n");
				confirm = false;
			}
			else
			{
				if( warn.length() > 0 )
				{
					System.out.println("\nWarning:" + warn.toString());
				}
				
				input = ConsoleUtil.readLine(String.format("\nIs this information correct? [y/n] ")).trim();
				// Any answer other than y or Y, blank included, counts as no and restarts the
				// prompts with the current values as defaults.
				confirm = input.equalsIgnoreCase("y");
				
				if( ! confirm )
				{
					System.out.println("\n\n");
				}
			}
		} while( ! confirm );

		// Reached only after a confirmed round; the values of that final round are copied into the
		// key object.
		K license = new K();

		license.kv(kv);
		license.t(type);
		
		// The lists are copied for any product, including Migration Assistant, whose rounds never
		// show these prompts.
		for (S source : sources)
		{
			license.s(source, true);
		}
		for (C consumer : consumers)
		{
			license.c(consumer, true);
		}
		license.jv(jv);
		license.nv(nv);
		

		// Only one of x or m is set, chosen by type; each receives the whole-day offset from
		// K.DAY0 of activationDate plus the chosen period.
		if(type.equals(T.Trial))
		{
			license.x(getElapseDaysOfFuture(activationDate, Calendar.DATE, trialDays));
		}
		else if(type.equals(T.Subscription))
		{
			if(subscriptionDurationType.equals("d")) {
			
				license.x(getElapseDaysOfFuture(activationDate, Calendar.DATE, subscriptionDays));
				
			} else {
				
				license.x(getElapseDaysOfFuture(activationDate, Calendar.YEAR, subscriptionYears));
				
			}
			
		}
		else if(type.equals(T.Permanent))
		{
			license.m(getElapseDaysOfFuture(activationDate, Calendar.YEAR, maintainYears));
		}
		license.n(installNum);
		license.l(company);
		license.e(email);
		license.p(product);		
		// A relative path resolved against the working directory; Files.write with no options
		// creates the file or truncates an existing one.
		Path path = Paths.get("Norrirex.key");
		Files.write(path, license._e().getBytes("UTF8"));
		
		System.out.println(String.format("\nKey file is saved at %s.", path.toAbsolutePath()));
	}

	/**
	 * Adds num units of calField to startDate, takes the milliseconds since K.DAY0, converts them
	 * to whole days truncating toward zero and narrows to short. Example: a start 100 days after
	 * K.DAY0 with a 30-day trial gives 130. A zero num returns 0, not the start date's own offset.
	 */
	private static short getElapseDaysOfFuture(Date startDate, int calField, short num)
	{
		if(num==0) return(0);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(calField, num);
		return((short)TimeUnit.DAYS.convert(calendar.getTimeInMillis() - K.DAY0.getTime(), TimeUnit.MILLISECONDS));
	}
	
	
	/**
	 * Same Calendar arithmetic as getElapseDaysOfFuture but returns the shifted Date; for zero it
	 * returns the given Date object itself.
	 */
	private static Date addDate(Date startDate, int calField, short num)
	{
		if(num==0) return(startDate);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(calField, num);
		return(calendar.getTime());
	}
	
	
}
