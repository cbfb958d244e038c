/*
 * Tracks, per DatabaseUserKey, a catalog waiting to be wiped, kept separately for Pg and Sql
 * servers, plus the modification date recorded when a waiting entry is cleared. addModelToWipe
 * registers a catalog for both server types, and each type later clears its own entry through
 * removeModelToWipe, which stores that catalog's date. isUpdatedCatalog compares a catalog against
 * that stored date. getInstance hands out one shared instance, and every method synchronizes on
 * the instance, although the public constructor allows separate instances with their own maps.
 */
package com.norrirex.util;

import com.norrirex.jdbc.cognos.CognosCatalog;
import com.norrirex.util.ConcurrentCacheFactory.DatabaseUserKey;

import java.util.Date;
import java.util.HashMap;

public final class ModelManager {
  public static enum ServerType {
    Pg,
    Sql
  }

  private static final ModelManager singleton = new ModelManager();

  private HashMap<DatabaseUserKey, Date> lastModifiedModels;

  private HashMap<DatabaseUserKey, CognosCatalog> sqlModelsToWipe;

  private HashMap<DatabaseUserKey, CognosCatalog> pgModelsToWipe;


  public static ModelManager getInstance() {
    return singleton;
  }

  public ModelManager() {
    lastModifiedModels = new HashMap<DatabaseUserKey, Date>();
    sqlModelsToWipe = new HashMap<DatabaseUserKey, CognosCatalog>();
    pgModelsToWipe = new HashMap<DatabaseUserKey, CognosCatalog>();
  }

  /**
   * The same catalog goes into both maps, so the Pg and Sql sides each see it as waiting and clear
   * it independently.
   */
  public synchronized void addModelToWipe(DatabaseUserKey key, CognosCatalog catalog) {
    sqlModelsToWipe.put(key, catalog);
    pgModelsToWipe.put(key, catalog);
  }

  public synchronized boolean shouldWipeModel(DatabaseUserKey key, ServerType server) {
    switch (server) {
      case Pg:
        return pgModelsToWipe.containsKey(key);
      case Sql:
        return sqlModelsToWipe.containsKey(key);
      default:
        return false;
    }
  }

  /**
   * getModel is called while this lock is held, which works because synchronized is reentrant; it
   * fetches the waiting catalog so its date is recorded before the entry is dropped. Both server
   * types write to the same key in lastModifiedModels.
   */
  public synchronized void removeModelToWipe(DatabaseUserKey key, ServerType server) {
    switch (server) {
      case Pg:
        if (pgModelsToWipe.containsKey(key)) {
          CognosCatalog replacement = getModel(key, server);
          lastModifiedModels.put(key, replacement.getDateModified());
          pgModelsToWipe.remove(key);
        }
        break;
      case Sql:
        if (sqlModelsToWipe.containsKey(key)) {
          CognosCatalog replacement = getModel(key, server);
          lastModifiedModels.put(key, replacement.getDateModified());
          sqlModelsToWipe.remove(key);
        }
        break;
      default: // do nothing.
    }
  }

  /**
   * Returns null when nothing is waiting for that key and server.
   */
  public synchronized CognosCatalog getModel(DatabaseUserKey key, ServerType server) {
    switch (server) {
      case Pg:
        if (pgModelsToWipe.containsKey(key)) {
          return pgModelsToWipe.get(key);
        }
        return null;
      case Sql:
        if (sqlModelsToWipe.containsKey(key)) {
          return sqlModelsToWipe.get(key);
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * True only when removeModelToWipe has recorded a date for this key and it equals baseCatalog's
   * date by Date.equals, i.e. the same millisecond value.
   */
  public synchronized boolean isUpdatedCatalog(DatabaseUserKey key, CognosCatalog baseCatalog) {
    if (lastModifiedModels.containsKey(key)) {
      Date updateLastModified = lastModifiedModels.get(key);
      Date baseLastModified = baseCatalog.getDateModified();
      return (updateLastModified.equals(baseLastModified));
    } else {
      return false;
    }
  }

}
