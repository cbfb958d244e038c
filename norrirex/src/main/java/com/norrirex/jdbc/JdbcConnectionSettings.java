/*
 * Holds the settings for a JDBC connection, generic over server and database types, and keeps the
 * password only in encrypted form. The constructor makes a fresh random AES key and IV for each
 * instance and sets up a matching pair of ciphers. setPwd encrypts with one of them on every
 * write, and getPwd decrypts with the other on every read. Equality and hashing use the server,
 * the user ID without regard to case, and the database; password, timeout and properties are not
 * compared.
 */
package com.norrirex.jdbc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class JdbcConnectionSettings<S extends JdbcDataSourceConfiguration.Server, D extends JdbcDataSourceConfiguration.Database> {

    protected S svr = null;
    protected String uid = null;
    /**
     * Starts at -1 until setStatementTimeout is called.
     */
    protected long stmtTimeout = -1l;

    protected D db = null;

    /**
     * getProps returns this object itself, so callers change these properties directly.
     */
    protected final Properties props = new Properties();

    private transient byte[] pwd = null; // Kept encrypted; transient so it is not serialized.
    /**
     * Both ciphers share the key and IV made in the constructor, which are kept nowhere else, so
     * only this instance can decrypt its pwd.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    
    private final Logger LOG = Logger.getLogger(JdbcConnectionSettings.class);

    protected JdbcConnectionSettings() throws SQLException {
        try {
            // Any failure to create the IV, key or ciphers is rethrown as SQLException carrying
            // only the message text.
            IvParameterSpec cipherIv = generateIV();
            Key cipherKey = generateKey();
            encryptCipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, cipherKey, cipherIv);

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, cipherKey, cipherIv);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException exception) {
            String error = String.format("Error while creating connection settings: %s", exception.getMessage());
            throw new SQLException(error);
        }
    }

    public S getServer() {
        return svr;
    }

    public String getUid() {
        return uid;
    }

    /*
     * The password is stored encrypted with a key generated per instance
     * and decrypted on every read.
     */
    public void setPwd(byte[] pwd) throws SQLException {
        try {
            // doFinal encrypts the whole array in one step and returns the cipher to its
            // initialized state, so the password can be set again later.
            this.pwd = encryptCipher.doFinal(pwd);
        } catch (IllegalBlockSizeException | BadPaddingException exception) {
            String error = String.format("Error while encrypting password: %s", exception.getMessage());
            throw new SQLException(error);
        }
    }

    public byte[] getPwd() throws SQLException {
        // null means no password has been set.
        if (pwd == null)
            return null;
        try {
            // Each call decrypts again and returns a new array.
            return decryptCipher.doFinal(pwd);
        } catch (IllegalBlockSizeException | BadPaddingException exception) {
            String error = String.format("Error while decrypting password: %s", exception.getMessage());
            throw new SQLException(error);
        }
    }

    public Properties getProps() {
        return props;
    }

    public long getStatementTimeout() {
        return stmtTimeout;
    }

    public void setStatementTimeout(long stmtTimeout) {
        this.stmtTimeout = stmtTimeout;
    }

    public D getDatabase() {
        return db;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((svr == null) ? 0 : svr.hashCode());
        // Upper-casing with Locale.ROOT goes with the case-insensitive uid test in equals, so sa
        // and SA hash alike.
        result = prime * result + ((uid == null) ? 0 : uid.toUpperCase(Locale.ROOT).hashCode());

        result = prime * result + ((db == null) ? 0 : db.hashCode());
        return result;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass())
            return false;

        JdbcConnectionSettings other = (JdbcConnectionSettings) obj;

        if (svr == null) {
            if (other.svr != null)
                return false;
        } else if (!svr.equals(other.svr))
            return false;

        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equalsIgnoreCase(other.uid)) // Ignore case for user ID.
            return false;

        if (db == null) {
            if (other.db != null)
                return false;
        } else if (!db.equals(other.db))
            return false;

        return true;
    }
    
    private SecretKey generateKey() throws NoSuchAlgorithmException {
        // Generate a 128-bit key
        final int outputKeyLength = 128;
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(outputKeyLength);

        return keyGenerator.generateKey();
    }
    public IvParameterSpec generateIV() throws NoSuchAlgorithmException, NoSuchPaddingException {
        SecureRandom random = SecureRandom.getInstanceStrong();
        // The IV is one AES block, 16 bytes, filled from the platform's strong SecureRandom.
        byte[] iv = new byte[javax.crypto.Cipher.getInstance("AES").getBlockSize()];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
        
    }
}
