/*
 * Builds MicroStrategy connection settings by checking the caller's properties against a
 * configured server. The login mode, user ID, password and database are each validated in turn,
 * and the first bad value raises SQLException. A missing login mode or database name falls back to
 * the first one the server lists. toString renders the settings as an XML-like element with the
 * password masked.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.JdbcConnectionSettings;
import com.norrirex.jdbc.microstrategy.MicroStrategyDataSourceConfiguration.Server;
import com.norrirex.jdbc.microstrategy.MicroStrategyDriver.LoginMode;

import java.sql.SQLException;
import java.util.TreeMap;

public class MicroStrategyConnectionSettings
		extends JdbcConnectionSettings<Server, MicroStrategyDataSourceConfiguration.Database> {

	private LoginMode loginMode = null;

	public MicroStrategyConnectionSettings(Server server, TreeMap<String, String> info) throws SQLException {
		String tmpLMStr = info.get("LoginMode");

		// The fallback takes the first entry of the server's login-mode list, so that list must
		// not be empty.
		if (tmpLMStr == null) {
			tmpLMStr = server.getLoginModes().get(0).name();
		}

		LoginMode tmpLM = null;
		try {
			// Upper-casing lets input in any letter case match the enum constant, and an unknown
			// name is reported as SQLException.
			tmpLM = LoginMode.valueOf(tmpLMStr.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new SQLException(String.format("Invalid loginMode '%s'.", tmpLMStr));
		}

		// A valid mode is still rejected if this server does not allow it.
		if (!server.getLoginModes().contains(tmpLM)) {
			throw new SQLException(String.format("Invalid loginMode '%s'.", tmpLMStr));
		}

		String tmpUid = null;
		String tmpPwd = null;
		tmpUid = info.get("UID");
		tmpPwd = info.get("PWD");

		// Blank or whitespace-only values are rejected, but accepted values are stored untrimmed.
		if (tmpUid == null || tmpUid.trim().length() == 0) {
			throw new SQLException(String.format("%s is empty.", "UID"));
		}

		if (tmpPwd == null || tmpPwd.trim().length() == 0) {
			throw new SQLException(String.format("%s is empty.", "PWD"));
		}

		String tmpDbName = info.get("Database");
		if (tmpDbName == null) {
			tmpDbName = server.getDatabases().get(0).getName();
		}

		MicroStrategyDataSourceConfiguration.Database tmpDb = server.getDatabase(tmpDbName);
		if (tmpDb == null) {
			throw new SQLException(String.format("Invalid database name '%s'.", tmpDbName));
		}

		this.svr = server;
		this.loginMode = tmpLM;
		this.uid = tmpUid;
		// getBytes() encodes the password with the platform default charset.
		setPwd(tmpPwd.getBytes());

		this.db = tmpDb;
	}

	public LoginMode getLoginMode() {
		return loginMode;
	}

	@Override
	public String toString() {
		String password = "";
		try {
			// The output shows **** when a password is stored, the text null when none is, and an
			// error note if reading it fails.
			password = getPwd() == null ? null : "****";
		} catch (SQLException exception) {
			password = "Error while retrieving";
		}

		StringBuilder sb = new StringBuilder();
		// Double quotes in names and the UID are escaped as &quot; so the attribute values stay
		// well formed.
		sb.append(String.format(
				"<connectionSettings server=\"%s\" loginMode=\"%s\" UID=\"%s\" PWD=\"%s\" database=\"%s\">",
				svr.getName().replaceAll("\"", "&quot;"), loginMode.name().replaceAll("\"", "&quot;"),
				uid.replaceAll("\"", "&quot;"), password, db.getName().replaceAll("\"", "&quot;")));

		sb.append(svr.toString());

		sb.append("</connectionSettings>");
		return sb.toString();
	}
}
