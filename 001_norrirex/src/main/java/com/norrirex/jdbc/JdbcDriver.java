package com.norrirex.jdbc;

import java.util.Date;

/**
 * Where the connector keeps its files, its release and its licence key format.
 */
public class JdbcDriver {

	/**
	 * The system property norrirex.home, else the working directory.
	 */
	public static final String DRIVER_HOME = System.getProperty("norrirex.home", System.getProperty("user.dir"));

	public static final Date RELEASE_DATE = null;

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

		public static final Date DAY0 = null;

		private static UnsupportedOperationException todo() {
			return new UnsupportedOperationException("Not implemented until issue #3.");
		}

		public static K _d(String text) {
			throw todo();
		}

		public String _e() {
			throw todo();
		}

		public void kv(byte v) {
			throw todo();
		}

		public void t(T v) {
			throw todo();
		}

		public T t() {
			throw todo();
		}

		public void s(S v, boolean on) {
			throw todo();
		}

		public Object s() {
			throw todo();
		}

		public void c(C v, boolean on) {
			throw todo();
		}

		public Object c() {
			throw todo();
		}

		public void jv(byte v) {
			throw todo();
		}

		public void nv(byte v) {
			throw todo();
		}

		public void x(short v) {
			throw todo();
		}

		public Date x1() {
			throw todo();
		}

		public void m(short v) {
			throw todo();
		}

		public Date m1() {
			throw todo();
		}

		public void n(short v) {
			throw todo();
		}

		public void l(String v) {
			throw todo();
		}

		public String l() {
			throw todo();
		}

		public void e(String v) {
			throw todo();
		}

		public String e() {
			throw todo();
		}

		public void p(P v) {
			throw todo();
		}
	}
}
