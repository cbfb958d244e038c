/*
 * Validates a property map against a configured Cognos server and stores the resulting user,
 * password, namespace, statement timeout and target database in the inherited settings fields.
 * Supplying either a CAM passport or a norrirex_tsp token replaces the namespace and password
 * login. The namespace joins the inherited hash, while equals also compares the password bytes.
 * toString renders a masked, one-line, XML-like summary for logging.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcConnectionSettings;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CognosConnectionSettings extends
        JdbcConnectionSettings<CognosDataSourceConfiguration.Server, CognosDataSourceConfiguration.Database> {

    /**
     * Holds the server's namespace, in the server's own spelling, for UID + PWD logins. It is null
     * when a passport or token is supplied.
     */
    private String ns = null;

    /**
     * Builds and validates the connection settings for the given server.
     *
     * @param server
     *            the configured Cognos server.
     * @param info
     *            connection properties (UID, PWD, Namespace, Database, ...).
     * @throws SQLException
     *             If a property is missing or invalid.
     */
    public CognosConnectionSettings(CognosDataSourceConfiguration.Server server, TreeMap<String, String> info) throws SQLException {
        String tmpCamPass = null;
        String tmpNS = null;
        String tmpUid = null;
        String tmpPass = null;
        String tmpTsp = null;
        String tmpStmtTimeout = null;

        tmpUid = info.get("UID");
        // A blank or whitespace-only UID is rejected in every login mode. The UID is also needed
        // below to accept the user's own database.
        if (tmpUid == null || tmpUid.trim().length() == 0) {
            throw new SQLException(String.format("%s is empty.", "UID"));
        }

        tmpCamPass = info.get("cam_passport");
        tmpTsp = info.get("norrirex_tsp");

        // Namespace and PWD are validated only when neither cam_passport nor norrirex_tsp is
        // given; otherwise ns stays null.
        if (tmpCamPass == null && tmpTsp == null) {
            // No CAM passport or token given, use UID + PWD.
            tmpNS = info.get("Namespace");
            // Without a Namespace property, the server's namespace is used.
            if (tmpNS == null) {
                tmpNS = server.getNamespace();
            }

            // The comparison ignores case. With a server namespace of "Corp", the value "CORP"
            // passes and is then stored as "Corp"; any other name fails.
            if (!tmpNS.equalsIgnoreCase(server.getNamespace())) {
                throw new SQLException(String.format("Invalid namespace '%s'.", tmpNS));
            }

            // Use the namespace exactly as the server defines it.
            tmpNS = server.getNamespace();
            tmpPass = info.get("PWD");
            if (tmpPass == null || tmpPass.trim().length() == 0) {
                throw new SQLException(String.format("%s is empty.", "PWD"));
            }
        }

        // Extract statement timeout.
        tmpStmtTimeout = info.get("STATEMENT_TIMEOUT");
        if (tmpStmtTimeout != null && tmpStmtTimeout.trim().length() > 0) {
            // Validate that it is a valid number.
            tmpStmtTimeout = tmpStmtTimeout.trim();
            try {
                // The value is parsed here only to validate it and is stored at the end. For
                // example, " 30 " is trimmed to "30" and later becomes a stmtTimeout of 30.
                Long.parseLong(tmpStmtTimeout);
            } catch (NumberFormatException nfe) {
                throw new SQLException(String.format("%s is not a valid number for %s.", tmpStmtTimeout, "STATEMENT_TIMEOUT"));
            }
        }

        String tmpDbName = info.get("Database");
        if (tmpDbName == null) {
            // Without a Database property, the first configured database is used, so the server
            // must define at least one.
            tmpDbName = server.getDatabases().get(0).getName();
        }

        CognosDataSourceConfiguration.Database tmpDb = server.getDatabase(tmpDbName);
        if (tmpDb == null) {
            // A name the server does not configure is accepted only as the user's own database.
            // With UID "user1", the input "USER1" yields a new Database named "user1", since the
            // name is taken from the UID.
            if (tmpDbName.equalsIgnoreCase(tmpUid)) {
                tmpDb = new CognosDataSourceConfiguration.Database();
                tmpDb.setName(tmpUid);
            }
            else {
                // The message lists the UID first, then every configured database name.
                throw new SQLException(String.format("Invalid database name '%s', please select one from the following: %s, %s.",
                        tmpDbName,
                        tmpUid,
                        server.getDatabases().stream().map(d -> d.getName()).collect(Collectors.joining(", "))));
            }
        }

        // Fields are assigned only after every check above has passed.
        this.svr = server;
        this.ns = tmpNS;

        this.uid = tmpUid;
        if (tmpPass != null) {
            // The password is stored as bytes in the platform default charset. It stays unset for
            // passport or token logins.
            this.setPwd(tmpPass.getBytes());
        }
        if (tmpCamPass != null) {
            // The passport and token are kept in props, where toString reads them back.
            this.props.setProperty("cam_passport", tmpCamPass);
        }

        if (tmpTsp != null) {
            this.props.setProperty("norrirex_tsp", tmpTsp);
        }

        if (tmpStmtTimeout != null) {
            // Reparsed from the trimmed string that was validated above.
            this.stmtTimeout = Long.parseLong(tmpStmtTimeout);
        }

        this.db = tmpDb;

    }

    public String getNamespace() {
        return ns;
    }



    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Only the namespace is added to the inherited hash; the password that equals compares is
        // not hashed here.
        result = prime * result + ((ns == null) ? 0 : ns.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CognosConnectionSettings other = (CognosConnectionSettings) obj;
        if (ns == null) {
            if (other.ns != null)
                return false;
        } else if (!ns.equals(other.ns))
            return false;

        // Password arrays are compared by content. A failure reading either password makes the two
        // objects unequal.
        try {
            if (this.getPwd() == null) {
                if (other.getPwd() != null)
                    return false;
            } else if (!Arrays.equals(this.getPwd(), other.getPwd())) {
                return false;
            }

        } catch (SQLException ex) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {

        String password = "";
        try {
            // Only the presence of a password is shown: "****" when one is set, otherwise null.
            password = this.getPwd() != null ? "****" : null;
        } catch (SQLException exception) {
            password = "Error while retrieving";
        }

        final StringBuilder sb = new StringBuilder();
        // Double quotes are escaped as &quot; inside attribute values. The passport and the
        // norrirex_tsp token (shown as jwt) are cut to their first 8 characters followed by
        // "****".
        sb.append(String.format(
                "<connectionSettings server=\"%s\" serverType=\"%s\" namespace=\"%s\" UID=\"%s\" PWD=\"%s\" cam_passport=\"%s\" jwt=\"%s\" database=\"%s\" package=\"%s\" />",
                this.svr.getName().replaceAll("\"", "&quot;"),
                this.svr.getType().name().replaceAll("\"", "&quot;"),
                this.ns != null ? this.ns.replaceAll("\"", "&quot;") : null,
                this.uid.replaceAll("\"", "&quot;"),
                password,
                this.props.getProperty("cam_passport") != null ? this.props.getProperty("cam_passport").substring(0, 8) + "****" : null,
                this.props.getProperty("norrirex_tsp") != null ? this.props.getProperty("norrirex_tsp").substring(0, 8) + "****" : null,
                this.db.getName().replaceAll("\"", "&quot;"),
                this.db.getPackage() == null ? "null" : this.db.getPackage().replaceAll("\"", "&quot;")

        ));

        return sb.toString();
    }
}
