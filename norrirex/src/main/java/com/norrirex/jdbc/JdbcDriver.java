package com.norrirex.jdbc;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Where the connector keeps its files, its release and its licence key format.
 */
public class JdbcDriver {

	/**
	 * The system property norrirex.home, else the working directory.
	 */
	public static final String DRIVER_HOME = System.getProperty("norrirex.home", System.getProperty("user.dir"));

	/**
	 * The release date of this build (5.4); permanent licences need maintenance up to it.
	 */
	public static final Date RELEASE_DATE = new GregorianCalendar(2024, Calendar.JUNE, 1).getTime();

	/**
	 * The licence key. Its text is one name=value line per field; the day counts x and m are
	 * days from DAY0.
	 */
	public static class K {
		public enum T {
			Trial, Subscription, Permanent
		}

		public enum C {
			PowerBI
		}

		public enum P {
			AnalyticsConnector, MigrationAssistant
		}

		public enum S {
			Cognos, MicroStrategy
		}

		public static final Date DAY0 = new GregorianCalendar(2018, Calendar.JANUARY, 1).getTime();

		private byte kv, jv, nv;
		private T t;
		private final Set<S> s = EnumSet.noneOf(S.class);
		private final Set<C> c = EnumSet.noneOf(C.class);
		private short x, m, n;
		private String l = "", e = "";
		private P p;

		/**
		 * Reads the text of _e() back; throws on a line without a name, a repeated, missing,
		 * unknown or unparseable field.
		 */
		public static K _d(String text) {
			Map<String, String> f = new HashMap<>();
			for (String line : text.split("\\R")) {
				int i = line.indexOf('=');
				if (i < 1 || f.put(line.substring(0, i), line.substring(i + 1)) != null)
					throw new IllegalArgumentException("Not a key line: " + line);
			}
			K k = new K();
			k.kv = Byte.parseByte(field(f, "kv"));
			k.t = T.valueOf(field(f, "t"));
			for (String v : field(f, "s").split(","))
				if (!v.isEmpty()) k.s.add(S.valueOf(v));
			for (String v : field(f, "c").split(","))
				if (!v.isEmpty()) k.c.add(C.valueOf(v));
			k.jv = Byte.parseByte(field(f, "jv"));
			k.nv = Byte.parseByte(field(f, "nv"));
			k.x = Short.parseShort(field(f, "x"));
			k.m = Short.parseShort(field(f, "m"));
			k.n = Short.parseShort(field(f, "n"));
			k.l = field(f, "l");
			k.e = field(f, "e");
			k.p = P.valueOf(field(f, "p"));
			if (!f.isEmpty())
				throw new IllegalArgumentException("Unknown fields: " + f.keySet());
			return k;
		}

		private static String field(Map<String, String> f, String name) {
			String v = f.remove(name);
			if (v == null)
				throw new IllegalArgumentException("Missing field: " + name);
			return v;
		}

		private static String names(Set<? extends Enum<?>> v) {
			return v.stream().map(Enum::name).collect(Collectors.joining(","));
		}

		private static Date day(short days) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(DAY0);
			cal.add(Calendar.DATE, days);
			return cal.getTime();
		}

		public String _e() {
			return "kv=" + kv + "\nt=" + t + "\ns=" + names(s) + "\nc=" + names(c) + "\njv=" + jv + "\nnv=" + nv
				+ "\nx=" + x + "\nm=" + m + "\nn=" + n + "\nl=" + l + "\ne=" + e + "\np=" + p + "\n";
		}

		public void kv(byte v) {
			kv = v;
		}

		public void t(T v) {
			t = v;
		}

		public T t() {
			return t;
		}

		public void s(S v, boolean on) {
			if (on) s.add(v); else s.remove(v);
		}

		public Set<S> s() {
			return s;
		}

		public void c(C v, boolean on) {
			if (on) c.add(v); else c.remove(v);
		}

		public Set<C> c() {
			return c;
		}

		public void jv(byte v) {
			jv = v;
		}

		public void nv(byte v) {
			nv = v;
		}

		/** Expiry (trial, subscription) in days from DAY0. */
		public void x(short v) {
			x = v;
		}

		public Date x1() {
			return day(x);
		}

		/** Maintenance end (permanent) in days from DAY0. */
		public void m(short v) {
			m = v;
		}

		public Date m1() {
			return day(m);
		}

		public void n(short v) {
			n = v;
		}

		public void l(String v) {
			l = v;
		}

		public String l() {
			return l;
		}

		public void e(String v) {
			e = v;
		}

		public String e() {
			return e;
		}

		public void p(P v) {
			p = v;
		}
	}
}
