/*
 * Singleton listener that accepts client connections and keeps one session per spid. Class
 * initialization opens the query log, fills SERVER_PROPS, sets Kerberos and login-config system
 * properties when absent, then resolves the GSS credential and default realm, in that textual
 * order. start runs an accept loop on its own thread, giving each connection a random spid not in
 * sessionMap and the shared HSQLCache. stop sets the flag, closes the listener to end accept, and
 * closes and drops every session; sessions otherwise leave the map through removeSession.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.server.HSQLCache;
import com.norrirex.server.Server;
import com.norrirex.server.sql.lang.Collation;
import com.norrirex.server.sql.lang.GenBVarChar;
import com.norrirex.server.sql.lang.GenUByte;
import com.norrirex.server.sql.lang.GenUShort;
import com.norrirex.server.sql.lang.LCID;
import com.norrirex.server.sql.lang.SortId;
import com.norrirex.server.sql.lang.TdsVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SqlServer {

	private static final Logger LOG = Logger.getLogger(SqlServer.class);

	/**
	 * Opened in the static block below; if the file cannot be created the FileNotFoundException
	 * becomes ExceptionInInitializerError and the class fails to load.
	 */
	static PrintStream qtLog;

	public static final GenUByte MAJOR_VERSION = new GenUByte((byte) 14);
	public static final GenUByte MINOR_VERSION = new GenUByte((byte) 0);
	public static final GenUShort BUILD = new GenUShort((short) 2027);
	public static final GenUShort SUB_BUILD = new GenUShort((short) 0);
	public static final TdsVersion TDS_VERSION = TdsVersion.TDS74;
	public static final GenBVarChar PROG_NAME = new GenBVarChar("Microsoft SQL Server");
	public static final Collation COLLATION = initCollation();
	/**
	 * One cache built by the constructor and handed to every session the listener creates.
	 */
	private final HSQLCache hsqlCache;

	/**
	 * Keys match without regard to case, and StringValue texts carry their own single quotes.
	 */
	public static final Map<String, Expression> SERVER_PROPS = new TreeMap<String, Expression>(
			String.CASE_INSENSITIVE_ORDER);
	static {
		try {
			qtLog = new PrintStream(Paths.get(JdbcDriver.DRIVER_HOME, "Log", "queries.txt").toFile());
		} catch (FileNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}

		// The format yields 'Norrirex Analytics Connector 5.4.' including the trailing dot.
		SERVER_PROPS.put("version", new StringValue(
				String.format("'Norrirex Analytics Connector %d.%d.'", //
						5, //
						4)));
		SERVER_PROPS.put("EngineEdition", new LongValue("3"));
		SERVER_PROPS.put("SQLCHARSET", new LongValue(1));
		SERVER_PROPS.put("Edition", new StringValue("'Enterprise Edition'"));
	}

	static final GenUByte MARS = new GenUByte((byte) 0x00);

	/**
	 * Schema names SqlSelectStatementModifier treats as catalog; it renames INFORMATION_SCHEMA
	 * tables to SQL_INFORMATION.
	 */
	static final String sys = "sys";
	static final String SQL_INFORMATION = "SQL_INFORMATION";
	static final String INFORMATION_SCHEMA = "INFORMATION_SCHEMA";

	private static Collation initCollation() {
		Collation collation = new Collation();
		collation.setLcid(LCID.English);
		collation.setIgnoreCase(true);
		collation.setIgnoreWidth(true);
		collation.setIgnoreKana(true);
		collation.setSortId(SortId.SQL_Latin1_General_Cp1_CI_AS);
		return collation;
	}

	/**
	 * Built during class initialization after the first static block and before RANDOM and the
	 * Kerberos block; the constructor uses none of those later statics.
	 */
	private static SqlServer singleton = new SqlServer();

	public static SqlServer getInstance() {
		return singleton;
	}

	/**
	 * Seeded from the clock and used only by the listener thread to draw spids.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());
	private static final TimeZone TIME_ZONE = TimeZone.getDefault();

	private static final String TIME_ZONE_ID = TIME_ZONE.getID();

	static {
		// This block runs before CREDENTIAL and DEFAULT_REALM are initialized, so those lookups
		// see these paths; a value already set, for example on the command line, is kept.
		if (System.getProperty("java.security.krb5.conf") == null) {
			System.setProperty("java.security.krb5.conf",
					Paths.get(JdbcDriver.DRIVER_HOME, "Lib", "krb5.conf").toString());
		}
		if (System.getProperty("java.security.auth.login.config") == null) {
			System.setProperty("java.security.auth.login.config",
					Paths.get(JdbcDriver.DRIVER_HOME, "Lib", "ServiceLogin.conf").toString());
		}
		if (System.getProperty("javax.security.auth.useSubjectCredsOnly") == null) {
			// With false, the GSS mechanism may obtain credentials on its own instead of only from
			// the current Subject.
			System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		}
	}

	/**
	 * initCredential reads this before building a credential, so it must be declared above
	 * CREDENTIAL; a null subject makes initCredential return null.
	 */
	private static final Subject SUBJECT = null;
	private static final GSSCredential CREDENTIAL = initCredential();
	private static final String DEFAULT_REALM = initDefaultRealm();

	/**
	 * Logs in through the ConnectorServiceLogin entry of the configured JAAS file and returns the
	 * resulting subject; a missing or unreadable file or a LoginException is logged and yields
	 * null.
	 */
	private static Subject initSubject() {
		final String login = "ConnectorServiceLogin";

		File f = new File(System.getProperty("java.security.auth.login.config"));
		try {
			if (!f.exists() || !f.canRead()) {
				LOG.info(String.format(
						"System property 'java.security.auth.login.config' not set or specified file '%s' is not accessible. Windows authentication is disabled.", //
						f));
				return null;
			}

			LoginContext lc = new LoginContext(login);
			lc.login();
			Subject subject = lc.getSubject();
			LOG.info(String.format("Successfully created subject '%s', using '%s' defined in '%s'.", //
					subject.getPrincipals().iterator().next().getName(), //
					login, //
					f));
			return subject;
		} catch (LoginException e) {
			LOG.error(String.format(
					"Failed to create subject, using '%s' defined in '%s'. Windows authentication is disabled. %s", //
					login, //
					f, //
					e.getMessage()));
			return null;
		}
	}

	/**
	 * Runs as SUBJECT to build an accept-only credential for its first principal under the SPNEGO
	 * mechanism, then adds the Kerberos mechanism to the same credential, both with indefinite
	 * lifetime. Any failure inside the action arrives as PrivilegedActionException, is logged and
	 * yields null.
	 */
	private static GSSCredential initCredential() {

		if (SUBJECT == null) {
			return null;
		}

		final String principalName = SUBJECT.getPrincipals().iterator().next().getName();

		try {
			return Subject.doAs(SUBJECT, new PrivilegedExceptionAction<GSSCredential>() {
				@Override
				public GSSCredential run() throws Exception {
					GSSManager gssManager = GSSManager.getInstance();
					GSSName serviceName = gssManager.createName(principalName, GSSName.NT_USER_NAME);
					Oid spnegoOid = new Oid("1.3.6.1.5.5.2");
					Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");
					GSSCredential cred = gssManager.createCredential(serviceName, //
							GSSCredential.INDEFINITE_LIFETIME, //
							spnegoOid, //
							GSSCredential.ACCEPT_ONLY);
					cred.add(serviceName, //
							GSSCredential.INDEFINITE_LIFETIME, //
							GSSCredential.INDEFINITE_LIFETIME, //
							krb5Oid, //
							GSSCredential.ACCEPT_ONLY);
					LOG.info(String.format("Successfully got credentials of '%s'. Windows authentication is enabled.", //
							principalName));
					return cred;
				}
			});
		} catch (PrivilegedActionException e) {
			LOG.error(String.format(
					"Failed to get credentials of '%s'. Windows authentication is disabled. %s", //
					principalName, //
					e.getMessage()));
			return null;
		}
	}

	/**
	 * Reflects on the JDK's internal Kerberos Config class, chosen by java.vendor, calling its
	 * static getInstance and then getDefaultRealm; each listed reflection failure is logged and
	 * gives null.
	 */
	private static String initDefaultRealm() {
		try {
			Class<?> classRef;

			if (System.getProperty("java.vendor").contains("IBM")) {
				classRef = Class.forName("com.ibm.security.krb5.internal.Config");
			} else {
				classRef = Class.forName("sun.security.krb5.Config");
			}
			Method getInstanceMethod = classRef.getMethod("getInstance");
			// getInstance is static, so the receiver passed here is ignored.
			Object kerbConf = getInstanceMethod.invoke(classRef);
			Method getDefaultRealmMethod = classRef.getDeclaredMethod("getDefaultRealm");
			return (String) getDefaultRealmMethod.invoke(kerbConf);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | //
				IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOG.error("Failed to get default realm.", e);
			return null;
		}
	}

	/**
	 * Read once at class load; null binds the listener to every address.
	 */
	private static final String BIND = System.getProperty("norrirex.bind");

	/**
	 * Written by stop on the caller's thread and read by the accept loop on the listener thread.
	 */
	private volatile boolean stopped = false;
	/**
	 * The listener of the running server, closed by stop.
	 */
	private volatile ServerSocket listener;
	/**
	 * removeSession frees the spid, so it can be handed out again. Session threads remove their
	 * entries while the server reads the map.
	 */
	private final Map<Short, SqlSession> sessionMap = new ConcurrentHashMap<Short, SqlSession>();

	private final GenBVarChar name;
	private final GenUShort spid;

	/**
	 * The host name falls back from the canonical local name to the COMPUTERNAME and then HOSTNAME
	 * variables, and finally to unknown.
	 */
	private SqlServer() {
		this.hsqlCache = new HSQLCache();
		String hostName = null;
		
		try {
			hostName = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			LOG.error("Cannot get server's localhost name.");
		}
		if (hostName == null) {
			hostName = System.getenv().get("COMPUTERNAME"); // Windows
		}
		if (hostName == null) {
			hostName = System.getenv().get("HOSTNAME"); // Linux
		}
		if (hostName == null) {
			hostName = "unknown";
		}
		this.name = new GenBVarChar(hostName);

		String pName = ManagementFactory.getRuntimeMXBean().getName(); // pid@hostname
		if (pName.matches("^\\d+@.*")) {
			String pidText = pName.substring(0, pName.indexOf('@'));
			// Integer.parseInt followed by the short cast keeps the low 16 bits, so pid 40000
			// becomes -25536.
			this.spid = new GenUShort((short) Integer.parseInt(pidText));
		} else {
			// Used when no pid can be read.
			this.spid = new GenUShort(Short.MAX_VALUE);
		}
	}

	/**
	 * Returns at once; the socket is bound on the new SqlServer-main thread, so a bind failure is
	 * only logged there. Resetting stopped lets a stopped server be started again.
	 */
	public void start(int port) {
		this.stopped = false;

		new Thread(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName(String.format("%s-main", SqlServer.class.getSimpleName()));
				try {
					// Accept backlog of 128 pending connections. Every address is served unless the
					// norrirex.bind property names one.
					ServerSocket listener = SqlServer.this.listener = new ServerSocket(port, 128,
							BIND == null ? null : InetAddress.getByName(BIND));

					try {
						String msg = String.format(//
								"Norrirex Analytics Connector SQL server is listening on port %d.", //
								port);
						System.out.println(msg);
						LOG.info(msg);
						// stop closes the listener, which ends a blocked accept.
						while (!stopped) {
							short spid = 0;
							// Spids fall in 0..32766. The loop retries until the key is absent.
							do {
								spid = (short) RANDOM.nextInt(Short.MAX_VALUE);
							} while (sessionMap.containsKey(new Short(spid)));

							// accept blocks until a client connects; the spid drawn above is only
							// taken when the new session is still INITIAL, otherwise the session
							// is neither stored nor started.
							SqlSession session = new SqlSession(SqlServer.this, spid, listener.accept(),SqlServer.this.hsqlCache);
							if (session.getState().equals(SqlSession.State.INITIAL)) {
								sessionMap.put(new Short(spid), session);
								session.start();
							}
						}
					} finally {
						// Runs when the loop ends or accept throws, so the socket is released on
						// every exit.
						listener.close();
					}
				} catch (IOException e) {
					// After stop closes the listener, the blocked accept throws an IOException;
					// the flag keeps that expected exception out of the error log.
					if (!stopped) {
						LOG.error(e.getMessage(), e);
					}
				}
			}
		}).start();
	}

	/**
	 * The flag is set before the listener is closed so the accept loop treats the resulting
	 * exception as a shutdown. A failure closing one session is logged and the rest are still
	 * closed; the map is cleared afterwards.
	 */
	public void stop() {
		this.stopped = true;
		try {
			if (listener != null) {
				listener.close();
			}
		} catch (IOException e) {
			LOG.warn(e.getMessage(), e);
		}
		// ConcurrentHashMap iteration tolerates sessions removing themselves while this loop runs.
		for (SqlSession s : this.sessionMap.values()) {
			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
				LOG.warn(String.format(//
						"%s: Failed to close %s.", //
						this.getClass().getSimpleName(), //
						s), e);
			}
		}
		this.sessionMap.clear();
	}

	public GenBVarChar getName() {
		return name;
	}

	static TimeZone getTimeZone() {
		return TIME_ZONE;
	}

	static String getTimeZoneID() {
		return TIME_ZONE_ID;
	}

	static Subject getSubject() {
		return SUBJECT;
	}

	static GSSCredential getCredential() {
		return CREDENTIAL;
	}

	static String getDefaultRealm() {
		return DEFAULT_REALM;
	}

	/**
	 * The server's own spid taken from the process id, not a session's.
	 */
	GenUShort getSpid() {
		return spid;
	}

	/**
	 * Returns null when no session holds the spid.
	 */
	SqlSession getSession(short spid) {
		return this.sessionMap.get(new Short(spid));
	}

	void removeSession(SqlSession session) {
		// The two-argument remove deletes the entry only while the spid still maps to this very
		// session, after which the spid can be drawn again.
		this.sessionMap.remove(session.getSpid(), session);
	}

	/**
	 * Delegates to the Server singleton.
	 */
	SSLSocketFactory getSslSocketFactory() {
		return Server.getInstance().getSslSocketFactory();
	}

}
