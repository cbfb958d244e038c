/*
 * Checks a license file named by the first argument: it reads the file, decodes it with K._d,
 * tests its dates according to the license type, prints a summary and exits with 0 on success or
 * -1 on any failure. Trial and Subscription licenses compare x1() with the current time, while
 * Permanent ones compare m1() with JdbcDriver.RELEASE_DATE.
 */
package com.norrirex.util;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcDriver.K;
import com.norrirex.jdbc.JdbcDriver.K.T;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;

public class LicVerForInstaller {
    public static void main(String[] args) {
        // Medium date style in the default locale, used only for the printed dates.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

        try {
            if (args.length == 0) {
                printUsage();
                System.exit(-1);
            }

            K license = null;

            try {
                // The bytes are decoded with the platform default charset. Any read or decode
                // failure is reported and exits with -1, so license is non-null after this block.
                String lic = new String(Files.readAllBytes(Paths.get(args[0])));
                license = K._d(lic);
            } catch (Exception e) {
                System.err.println("This is not a valid license.");
                e.printStackTrace();
                System.exit(-1);
            }

            // A type other than these three prints no validity line and goes straight to the
            // summary.
            if (license.t().equals(T.Trial) || license.t().equals(T.Subscription)) {
                if (license.x1().before(new Date())) {
                    System.err.println(String.format("This is a %s license and is expired on %s.", license.t().name().toLowerCase(), df.format(license.x1())));
                    System.exit(-1);
                } else {
                    System.out.println(String.format("This is a %s license and will expire on %s.", license.t().name().toLowerCase(), df.format(license.x1())));
                }
            } else if (license.t().equals(T.Permanent)) {
                // Permanent licenses are judged against the release date rather than today, so one
                // whose m1() date has already passed still succeeds if it is on or after that
                // date.
                if (license.m1().before(JdbcDriver.RELEASE_DATE)) {
                    System.err.println(String.format("This is a permanent license and maintenance is expired on %s.", df.format(license.m1())));
                    System.exit(-1);
                } else {
                    System.out.println(String.format("This is a permanent license, with maintenance expiring on %s.", df.format(license.m1())));
                }
            }


            System.out.println();

            System.out.println(String.format("License type: %s.", license.t().name()));
            System.out.println(String.format("Supported data sources: %s.", license.s()));
            System.out.println(String.format("Supported consumers: %s.", license.c()));

            System.out.println(String.format("Company: %s", license.l()));
            System.out.println(String.format("Contact email: %s", license.e()));

            System.exit(0);
        } catch (Throwable th) {
            System.err.println("Unexpected error.");
            th.printStackTrace();
            System.exit(-1);
        }
    }

    private static void printUsage() {
        System.err.println("LicVer verify NorrirexODBC key license.");
        System.err.println("Usage:  java -cp <class path> LicVer <licenseFile>");
    }
}
