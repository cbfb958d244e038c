/*
 * Keeps two in-memory maps for an HSQL table cache: the cache keys added for each database and
 * user pair, and one random id for each schema and table. createHsqlName, and createCacheKey,
 * which returns the same string, build names of the form schema_table_id and record the id.
 * isCachedTable needs both the key added through addToCache and its id still recorded, so a key
 * must come from createCacheKey before it can test as cached.
 */
package com.norrirex.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class HSQLCache {

    /**
     * Keyed by db and user joined with an underscore; clearCache empties a set but never removes
     * its key.
     */
    private HashMap<String, HashSet<String>> cachedTablesByDatabase;
    /**
     * Keyed by the raw schema_table; each value is a UUID string with its four dashes stripped, so
     * 32 alphanumeric characters.
     */
    private HashMap<String, String> idsByTable;
    private String dbKeyFormat = "%s_%s";

    public HSQLCache() {
        cachedTablesByDatabase = new HashMap();
        idsByTable = new HashMap();
    }

    public boolean isCachedTable(String db, String user, String cacheKey) {
        String uniqueId = extractUniqueId(cacheKey);

        if (uniqueId.equals("")) {
            return false;
        }

        boolean isCached = false;
        String dbKey = String.format(dbKeyFormat, db, user);


        if (cachedTablesByDatabase.containsKey(dbKey)) {
            HashSet tables = cachedTablesByDatabase.get(dbKey);
            isCached = tables.contains(cacheKey);
        }

        // containsValue scans every recorded id, so this check grows with the number of tables
        // named so far.
        return isCached && idsByTable.containsValue(uniqueId);
    }

    public void addToCache(String db, String user, String cacheKey) {
        String dbKey = String.format(dbKeyFormat, db, user);
        if (cachedTablesByDatabase.containsKey(dbKey)) {
            HashSet tables = cachedTablesByDatabase.get(dbKey);
            tables.add(cacheKey);
        } else {
            HashSet tables = new HashSet();
            tables.add(cacheKey);
            cachedTablesByDatabase.put(dbKey, tables);
        }
    }

    public String createHsqlName(String schema, String table) {
        String tableId = String.format("%s_%s", schema, table);
        String uniqueId = "";

        if (idsByTable.containsKey(tableId)) {
            uniqueId = idsByTable.get(tableId);
        } else {
            uniqueId = UUID.randomUUID().toString();
            uniqueId = cleanupForCache(uniqueId);
        }

        // A stored id is reused, so repeated calls for the same schema and table return the same
        // name.
        idsByTable.put(tableId, uniqueId);

        // Cleaning strips underscores from schema and table, so the last underscore in the result
        // is the one before the id, which extractUniqueId depends on.
        String cleanSchema = cleanupForCache(schema);
        String cleanTable = cleanupForCache(table);
        return String.format("%s_%s_%s", cleanSchema, cleanTable, uniqueId);
    }
    
    public String createCacheKey(String schema, String table) {
        return createHsqlName(schema, table);
    }

    public void clearCache(String db, String user) {
        String dbKey = String.format(dbKeyFormat, db, user);
        if (cachedTablesByDatabase.containsKey(dbKey)) {
            // Only a pair already present is reset; an unknown pair is left absent.
            cachedTablesByDatabase.put(dbKey, new HashSet());
        }
    }

    private String cleanupForCache(String text) {
        return text == null ? "" : text.replaceAll("[^a-zA-Z0-9]", "");
    }

    private String extractUniqueId(String cacheKey) {
        int uniqueIdLength = 32;
        int uniqueIdStartIndex = cacheKey.lastIndexOf("_");
        String uniqueId = "";
        // Example: "public_orders_" plus a 32-character id is longer than 32 and yields that id; a
        // key of 32 characters or fewer, or one with no underscore, yields "" and isCachedTable
        // returns false.
        boolean mightBeValid = (cacheKey.length() > uniqueIdLength && uniqueIdStartIndex != -1);
        if (mightBeValid) {
            uniqueId = cacheKey.substring(uniqueIdStartIndex + 1, cacheKey.length());
        }
        return uniqueId;
    }
}
