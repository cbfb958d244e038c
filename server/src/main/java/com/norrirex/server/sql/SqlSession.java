package com.norrirex.server.sql;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.cognos.CognosConnection;
import com.norrirex.jdbc.cognos.CognosConnectionSettings;
import com.norrirex.jdbc.cognos.CognosDataSourceConfiguration;
import com.norrirex.server.ASession;
import com.norrirex.server.AStatement;
import com.norrirex.server.CloseStatement;
import com.norrirex.server.DeallocateStatement;
import com.norrirex.server.DeclareStatement;
import com.norrirex.server.FetchStatement;
import com.norrirex.server.HSQLCache;
import com.norrirex.server.SelectStatement;
import com.norrirex.server.ShowStatement;
import com.norrirex.server.StatementParser;
import com.norrirex.server.UnsupportedStatement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;

import org.apache.log4j.Logger;

/**
 * One client connection speaking TDS 7.4: PRELOGIN and LOGIN7, then SQL batches, each statement
 * run on the metadata database or the BI connection.
 */
class SqlSession extends ASession {

	private static final Logger LOG = Logger.getLogger(SqlSession.class);

	enum State {
		INITIAL, LOGGED_IN, CLOSED
	}

	/** Packet types of requests. */
	static final int SQL_BATCH = 0x01, RPC = 0x03, ATTENTION = 0x06, LOGIN7 = 0x10, PRELOGIN = 0x12;

	static final int ENCRYPT_OFF = 0x00, ENCRYPT_ON = 0x01, ENCRYPT_NOT_SUP = 0x02, ENCRYPT_REQ = 0x03;

	final HSQLCache hsqlCache;
	private final SqlServer server;
	private final short spid;
	private final Socket socket;
	private volatile State state = State.INITIAL;

	private InputStream in;
	/** Kept while the session lives: closing it, as its finalizer does, would read the socket. */
	private SSLSocket ssl;
	private final TdsOutput out;
	private int msgType;

	private CognosConnection conn;
	private final StatementParser parser = new StatementParser();
	private final Map<String, ResultSet> cursors = new TreeMap<String, ResultSet>(String.CASE_INSENSITIVE_ORDER);
	private final ExecutorService worker;
	private volatile boolean attention = false;
	private volatile Statement running;
	private int doneToken = TdsOutput.DONE;
	private Map<String, JdbcDataType> paramTypes;
	private List<Object> paramValues;
	/** The statement text and parameter declarations that sp_prepexec brought, by handle. */
	private final Map<Long, String[]> prepared = new HashMap<Long, String[]>();
	private long lastHandle = 0;
	/** The handle that the running sp_prepexec returns, or null. */
	private Long preparedHandle;

	/** A parameter declaration of sp_executesql: its name without @ and its type. */
	private static final Pattern PARAM_P = Pattern.compile("@(\\w+)\\s+(\\w+(?:\\s*\\([^)]*\\))?)");
	/** The procedures served, by RPC id. */
	private static final Map<Integer, String> PROCS = Map.of(10, "sp_executesql", 12, "sp_execute", 13, "sp_prepexec",
			15, "sp_unprepare");
	/** How clients release a handle in a batch. */
	private static final Pattern UNPREPARE_P = Pattern.compile("exec(?:ute)?\\s+sp_unprepare\\s+(\\d+)",
			Pattern.CASE_INSENSITIVE);

	SqlSession(SqlServer server, short spid, Socket socket, HSQLCache hsqlCache) throws IOException {
		this.server = server;
		this.spid = spid;
		this.socket = socket;
		this.hsqlCache = hsqlCache;
		this.in = socket.getInputStream();
		this.out = new TdsOutput(new BufferedOutputStream(socket.getOutputStream()), spid);
		this.parser.setSelectStatementModifier(new SqlSelectStatementModifier(this));
		this.worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, String.format("SqlSession-%d", spid));
			t.setDaemon(true);
			return t;
		});
	}

	State getState() {
		return state;
	}

	short getSpid() {
		return spid;
	}

	/**
	 * Logs the client in on a thread of its own, then reads its requests. Each request runs on the
	 * worker thread, so that an attention can reach a running statement.
	 */
	void start() throws IOException {
		Thread t = new Thread(() -> {
			try {
				if (login()) {
					state = State.LOGGED_IN;
					byte[] msg;
					while ((msg = readMessage()) != null) {
						int type = msgType;
						byte[] request = msg;
						if (type == ATTENTION) {
							attention();
						} else {
							worker.execute(() -> request(type, request));
						}
					}
				}
			} catch (IOException e) {
				LOG.debug(String.format("Session %d: %s", spid, e.getMessage()));
			} finally {
				close();
			}
		}, String.format("SqlSession-%d-reader", spid));
		t.setDaemon(true);
		t.start();
	}

	synchronized void close() {
		if (state == State.CLOSED) {
			return;
		}
		state = State.CLOSED;
		closeCursors();
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			LOG.warn(String.format("Session %d: %s", spid, e.getMessage()));
		}
		try {
			socket.close();
		} catch (IOException e) {
			// Closed already.
		}
		worker.shutdown();
		server.removeSession(this);
	}

	String getDatabaseName() {
		return conn.getConnectionSettings().getDatabase().getName();
	}

	String getLoggedInUser() {
		return conn.getConnectionSettings().getUid();
	}

	@Override
	public AJdbcConnection getJdbcConnection() {
		return conn;
	}

	/**
	 * Reads one message, its packets up to the one with EOM status; msgType is its type. Null at
	 * the end of the stream.
	 */
	private byte[] readMessage() throws IOException {
		DataInputStream din = new DataInputStream(in);
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		byte[] header = new byte[TdsOutput.HEADER];
		while (true) {
			int first = din.read();
			if (first < 0) {
				return null;
			}
			header[0] = (byte) first;
			din.readFully(header, 1, header.length - 1);
			byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - TdsOutput.HEADER];
			din.readFully(data);
			msg.write(data);
			msgType = first;
			if ((header[1] & 0x01) != 0) {
				return msg.toByteArray();
			}
		}
	}

	/**
	 * PRELOGIN, then LOGIN7: builds the connection to the first Cognos server of the data source
	 * configuration. A failed login is answered with an error and ends the session.
	 */
	private boolean login() throws IOException {
		byte[] msg = readMessage();
		int encryption = ENCRYPT_NOT_SUP;
		if (msg != null && msgType == PRELOGIN) {
			encryption = preLogin(msg);
			if (encryption != ENCRYPT_NOT_SUP) {
				ssl = TdsTlsSocket.handshake(server.getSslSocketFactory(), socket, spid);
				in = ssl.getInputStream();
				out.setOut(new BufferedOutputStream(ssl.getOutputStream()));
			}
			msg = readMessage();
		}
		if (encryption == ENCRYPT_OFF) {
			// The client encrypts only its LOGIN7.
			in = socket.getInputStream();
			out.setOut(new BufferedOutputStream(socket.getOutputStream()));
		}
		if (msg == null || msgType != LOGIN7) {
			return false;
		}
		ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
		TreeMap<String, String> info = new TreeMap<String, String>();
		info.put("UID", string(b, 40));
		info.put("PWD", password(b));
		String db = string(b, 68);
		if (!db.isEmpty()) {
			info.put("Database", db);
		}
		try {
			if ((b.get(25) & 0x80) != 0 && SqlServer.getCredential() == null) {
				throw new SQLException("Windows authentication is not supported.");
			}
			CognosDataSourceConfiguration.Server cogServer = null;
			for (JdbcDataSourceConfiguration.Server s : JdbcDataSourceConfiguration.getInstance().getServers()) {
				if (s instanceof CognosDataSourceConfiguration.Server) {
					cogServer = (CognosDataSourceConfiguration.Server) s;
					break;
				}
			}
			if (cogServer == null) {
				throw new SQLException("No Cognos server is configured.");
			}
			conn = new CognosConnection(new CognosConnectionSettings(cogServer, info));
		} catch (SQLException | RuntimeException e) {
			LOG.warn(String.format("Session %d: login of '%s' failed: %s", spid, info.get("UID"), e.getMessage()));
			out.message(0xAA, 18456, 14, String.valueOf(e.getMessage()));
			out.done(TdsOutput.DONE, TdsOutput.DONE_ERROR, 0, 0).endMessage();
			return false;
		}
		int packetSize = b.getInt(8);
		packetSize = packetSize == 0 ? 4096 : Math.max(512, Math.min(32767, packetSize));
		out.envChange(1, getDatabaseName(), "master");
		out.message(0xAB, 5701, 0, String.format("Changed database context to '%s'.", getDatabaseName()));
		out.envChange(SqlServer.COLLATION.toBytes());
		String prog = SqlServer.PROG_NAME.getValue();
		int version = SqlServer.TDS_VERSION.getValue();
		out.u8(0xAD).u16(1 + 4 + 1 + 2 * prog.length() + 4).u8(1);
		out.u8(version >> 24).u8(version >> 16).u8(version >> 8).u8(version).bVarChar(prog);
		out.u8(SqlServer.MAJOR_VERSION.getValue()).u8(SqlServer.MINOR_VERSION.getValue());
		out.u8(SqlServer.BUILD.getValue() >> 8).u8(SqlServer.BUILD.getValue());
		out.envChange(4, String.valueOf(packetSize), String.valueOf(out.getPacketSize()));
		out.done(TdsOutput.DONE, TdsOutput.DONE_FINAL, 0, 0).endMessage();
		out.setPacketSize(packetSize);
		return true;
	}

	private static String string(ByteBuffer b, int at) {
		return new String(b.array(), b.getShort(at) & 0xFFFF, 2 * (b.getShort(at + 2) & 0xFFFF),
				StandardCharsets.UTF_16LE);
	}

	/** The password of LOGIN7: each byte has its nibbles swapped and then XOR 0xA5. */
	private static String password(ByteBuffer b) {
		byte[] p = new byte[2 * (b.getShort(46) & 0xFFFF)];
		for (int i = 0; i < p.length; i++) {
			int x = (b.get((b.getShort(44) & 0xFFFF) + i) ^ 0xA5) & 0xFF;
			p[i] = (byte) ((x << 4) | (x >> 4));
		}
		return new String(p, StandardCharsets.UTF_16LE);
	}

	/**
	 * Answers PRELOGIN with the server's version, its encryption and MARS off. With a key store the
	 * client's choice of encryption is taken, else encryption is not supported.
	 */
	private int preLogin(byte[] msg) throws IOException {
		int encryption = ENCRYPT_NOT_SUP;
		for (int i = 0; msg[i] != (byte) 0xFF; i += 5) {
			if (msg[i] == 1 && server.getSslSocketFactory() != null) {
				encryption = msg[((msg[i + 1] & 0xFF) << 8) | (msg[i + 2] & 0xFF)];
				encryption = encryption == ENCRYPT_REQ ? ENCRYPT_ON : encryption;
			}
		}
		out.u8(0).u16(0x1A00).u16(0x0600);
		out.u8(1).u16(0x2000).u16(0x0100);
		out.u8(2).u16(0x2100).u16(0x0100);
		out.u8(3).u16(0x2200).u16(0x0000);
		out.u8(4).u16(0x2200).u16(0x0100);
		out.u8(0xFF);
		out.u8(SqlServer.MAJOR_VERSION.getValue()).u8(SqlServer.MINOR_VERSION.getValue());
		out.u8(SqlServer.BUILD.getValue() >> 8).u8(SqlServer.BUILD.getValue());
		out.u16(SqlServer.SUB_BUILD.getValue());
		out.u8(encryption).u8(0).u8(SqlServer.MARS.getValue());
		out.endMessage();
		return encryption;
	}

	/**
	 * Cancels the running statement; the answer, DONE with the attention status, follows the
	 * response of the request that runs.
	 */
	private void attention() {
		attention = true;
		Statement stmt = running;
		if (stmt != null) {
			try {
				stmt.cancel();
			} catch (SQLException e) {
				LOG.debug(String.format("Session %d: %s", spid, e.getMessage()));
			}
		}
		worker.execute(() -> {
			try {
				out.done(TdsOutput.DONE, TdsOutput.DONE_ATTN, 0, 0).endMessage();
			} catch (IOException e) {
				close();
			}
			attention = false;
		});
	}

	/**
	 * Runs one request, an SQL batch or an RPC, and ends its response.
	 */
	private void request(int type, byte[] msg) {
		ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
		// ALL_HEADERS come first.
		b.position(b.getInt(0));
		boolean rpc = type == RPC;
		doneToken = rpc ? TdsOutput.DONEINPROC : TdsOutput.DONE;
		boolean ok = false;
		try {
			try {
				SqlMetadata.get(this);
				if (type == SQL_BATCH) {
					ok = batch(new String(msg, b.position(), b.remaining(), StandardCharsets.UTF_16LE));
				} else if (rpc) {
					ok = rpc(b);
				} else {
					throw new SQLException(String.format("Unsupported request type %d.", type));
				}
			} catch (SQLException | RuntimeException e) {
				error(e);
			} finally {
				paramTypes = null;
				paramValues = null;
			}
			if (rpc) {
				out.u8(0x79).u32(ok ? 0 : 1);
				if (preparedHandle != null) {
					// RETURNVALUE of the int output parameter @handle.
					out.u8(0xAC).u16(0).bVarChar("").u8(1).u32(0).u16(1).u8(TdsOutput.INTN).u8(4).u8(4)
							.u32(preparedHandle.intValue());
					preparedHandle = null;
				}
			}
			out.done(rpc ? 0xFE : TdsOutput.DONE, ok ? TdsOutput.DONE_FINAL : TdsOutput.DONE_ERROR, 0, 0).endMessage();
		} catch (IOException e) {
			LOG.debug(String.format("Session %d: %s", spid, e.getMessage()));
			close();
		}
	}

	private void error(Exception e) throws IOException {
		LOG.debug(String.format("Session %d: %s", spid, e.getMessage()), e);
		out.message(0xAA, 50000, 16, String.valueOf(e.getMessage()));
	}

	private void log(String query) {
		SqlServer.qtLog.println(String.format("%tF %<tT.%<tL [%d] %s@%s: %s", new Date(), spid, getLoggedInUser(),
				getDatabaseName(), query));
		SqlServer.qtLog.flush();
	}

	/**
	 * Parses the text and runs its statements in order; an error ends the batch. False after an
	 * error.
	 */
	private boolean batch(String sql) throws IOException {
		try {
			List<AStatement> stmts;
			try {
				stmts = parseStatements(parser, sql);
			} catch (SQLException e) {
				log(sql);
				throw e;
			}
			for (AStatement stmt : stmts) {
				log(stmt.getQuery());
				run(stmt);
			}
			return true;
		} catch (SQLException e) {
			error(e);
			return false;
		}
	}

	/**
	 * RPC sp_executesql: its statement, the declarations of its parameters, then their values.
	 * sp_prepexec: an output handle, the declarations, the statement, then the values; the session
	 * keeps the statement under a new handle for sp_execute (the handle, then the values) until
	 * sp_unprepare.
	 */
	private boolean rpc(ByteBuffer b) throws SQLException, IOException {
		int nameLength = b.getShort() & 0xFFFF;
		String proc;
		if (nameLength != 0xFFFF) {
			byte[] name = new byte[2 * nameLength];
			b.get(name);
			proc = new String(name, StandardCharsets.UTF_16LE).toLowerCase();
		} else {
			proc = PROCS.get((int) b.getShort());
		}
		if (!PROCS.containsValue(proc)) {
			throw new SQLException("Only the procedures sp_executesql, sp_prepexec, sp_execute and sp_unprepare are supported.");
		}
		b.getShort();
		List<Object> values = new ArrayList<Object>();
		while (b.hasRemaining()) {
			// The name, then the status flags.
			b.position(b.position() + 2 * (b.get() & 0xFF) + 2);
			values.add(TdsInput.value(b));
		}
		// The statement and its declarations.
		String[] stmt;
		switch (proc) {
		case "sp_unprepare":
			prepared.remove(values.get(0));
			return true;
		case "sp_execute":
			stmt = prepared.get(values.get(0));
			if (stmt == null) {
				throw new SQLException(String.format("Could not find prepared statement with handle %s.", values.get(0)));
			}
			values.remove(0);
			break;
		case "sp_prepexec":
			values.remove(0);
			stmt = new String[] { (String) values.remove(1), (String) values.remove(0) };
			preparedHandle = ++lastHandle;
			prepared.put(preparedHandle, stmt);
			break;
		default:
			stmt = new String[] { (String) values.remove(0), values.isEmpty() ? null : (String) values.remove(0) };
		}
		paramTypes = new TreeMap<String, JdbcDataType>(String.CASE_INSENSITIVE_ORDER);
		if (stmt[1] != null) {
			Matcher m = PARAM_P.matcher(stmt[1]);
			while (m.find()) {
				paramTypes.put(m.group(1), JdbcDataType.parse(m.group(2)));
			}
		}
		paramValues = values;
		return batch(stmt[0]);
	}

	/** The type of an sp_executesql parameter (without its @), or null. */
	JdbcDataType getParameterType(String name) {
		return paramTypes == null ? null : paramTypes.get(name);
	}

	private void run(AStatement stmt) throws SQLException, IOException {
		switch (stmt.getType()) {
		case EMPTY:
			return;
		case UNSUPPORTED:
			Matcher m = UNPREPARE_P.matcher(stmt.getQuery());
			if (m.matches()) {
				prepared.remove(Long.valueOf(m.group(1)));
				break;
			}
			throw new SQLException(String.format("%s is not supported.", ((UnsupportedStatement) stmt).getWhat()));
		case SELECT:
			ResultSet rs = execute((SelectStatement) stmt);
			try {
				result(rs, 0);
			} finally {
				close(rs);
			}
			return;
		case SHOW:
			String name = ((ShowStatement) stmt).getName();
			Expression value = SqlServer.SERVER_PROPS.get(name);
			if (value == null) {
				throw new SQLException(String.format("Unknown setting '%s'.", name));
			}
			out.stringResult(name, value instanceof StringValue ? ((StringValue) value).getValue() : value.toString());
			out.done(doneToken, TdsOutput.DONE_MORE | TdsOutput.DONE_COUNT, TdsOutput.CMD_SELECT, 1);
			return;
		case DECLARE:
		case OPEN:
			openCursor(((DeclareStatement) stmt).getCursorName(), ((DeclareStatement) stmt).getSelectStatement());
			break;
		case FETCH:
			result(cursor(((FetchStatement) stmt).getCursorName()), ((FetchStatement) stmt).getCount());
			return;
		case CLOSE:
			close(cursor(((CloseStatement) stmt).getName()));
			cursors.remove(((CloseStatement) stmt).getName());
			break;
		case DEALLOCATE:
			close(cursor(((DeallocateStatement) stmt).getName()));
			cursors.remove(((DeallocateStatement) stmt).getName());
			break;
		case DISCARD:
			closeCursors();
			break;
		default:
			// SET and the transaction statements are acknowledged: the connector is read-only.
			break;
		}
		out.done(doneToken, TdsOutput.DONE_MORE, 0, 0);
	}

	/**
	 * Runs a SELECT on the metadata database when it is a catalog query, else on the BI
	 * connection.
	 */
	private ResultSet execute(SelectStatement stmt) throws SQLException {
		PreparedStatement ps = stmt.isCatalogQuery() ? SqlMetadata.get(this).prepareStatement(stmt.getQuery())
				: conn.prepareStatement(stmt.getQuery());
		if (paramValues != null) {
			int n = 0;
			char quote = 0;
			for (char c : stmt.getQuery().toCharArray()) {
				quote = quote == 0 && (c == '\'' || c == '"') ? c : c == quote ? 0 : quote;
				n += quote == 0 && c == '?' ? 1 : 0;
			}
			if (n != paramValues.size()) {
				ps.close();
				throw new SQLException(String.format("The statement has %d parameters, but %d values were given.", n,
						paramValues.size()));
			}
			for (int i = 0; i < n; i++) {
				ps.setObject(i + 1, paramValues.get(i));
			}
		}
		running = ps;
		if (attention) {
			ps.cancel();
		}
		try {
			return ps.executeQuery();
		} catch (SQLException e) {
			ps.close();
			throw e;
		} finally {
			running = null;
		}
	}

	/** COLMETADATA, then the next rows of rs, at most max of them (0: all), then DONE. */
	private void result(ResultSet rs, int max) throws SQLException, IOException {
		out.colMetadata(rs.getMetaData());
		long n = 0;
		while ((max == 0 || n < max) && !attention && rs.next()) {
			out.row(rs);
			n++;
		}
		out.done(doneToken, TdsOutput.DONE_MORE | TdsOutput.DONE_COUNT, TdsOutput.CMD_SELECT, n);
	}

	private void openCursor(String name, SelectStatement select) throws SQLException {
		ResultSet rs = execute(select);
		close(cursors.put(name, rs));
	}

	private ResultSet cursor(String name) throws SQLException {
		ResultSet rs = cursors.get(name);
		if (rs == null) {
			throw new SQLException(String.format("Cursor '%s' does not exist.", name));
		}
		return rs;
	}

	private void closeCursors() {
		for (ResultSet rs : cursors.values()) {
			close(rs);
		}
		cursors.clear();
	}

	private void close(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement s = rs.getStatement();
			rs.close();
			if (s != null) {
				s.close();
			}
		} catch (SQLException e) {
			LOG.debug(String.format("Session %d: %s", spid, e.getMessage()));
		}
	}
}
