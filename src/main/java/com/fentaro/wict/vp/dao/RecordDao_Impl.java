/*
 * Stores and reads Record rows in a SQLite table through Room. The constructor builds an insertion
 * adapter, a delete adapter, an update adapter and a shared delete-by-date statement, all bound to
 * the same RoomDatabase. Each write method runs its adapter or statement between beginTransaction,
 * setTransactionSuccessful and endTransaction, so a failure before the success mark rolls the
 * change back. The two readers run plain queries outside a transaction, map every column by name
 * into a new Record, and close the cursor and release the pooled query in finally. Column order
 * and bind index order must stay in step across the insert, update and read paths.
 */
package com.fentaro.wict.vp.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class RecordDao_Impl implements RecordDao {
  /**
   * One database shared by all adapters and queries below; every transaction here is opened and
   * closed on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTime;

  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // A record whose _id is 0 has it turned into NULL by nullif, so the database picks a new
        // id; any other _id that matches an existing row replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `Record`(`_id`,`date`,`ssid`,`location`,`mac`,`btName`,`device_name`,`device_mac`,`rssi`,`type`,`updated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        // Bind indexes 1 to 11 follow the column list of the query above; changing one order
        // without the other stores values in the wrong columns.
        stmt.bindLong(1, value._id);
        stmt.bindLong(2, value.date);
        // Nullable strings go through bindNull, so a null is stored as SQL NULL and read back as
        // null.
        if (value.ssid == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ssid);
        }
        if (value.location == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.location);
        }
        if (value.mac == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mac);
        }
        if (value.btName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.btName);
        }
        if (value.device_name == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.device_name);
        }
        if (value.device_mac == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.device_mac);
        }
        stmt.bindLong(9, value.rssi);
        stmt.bindLong(10, value.type);
        final int _tmp;
        // The boolean is stored as 1 or 0, since SQLite has no boolean type; the readers treat any
        // nonzero value as true.
        _tmp = value.updated ? 1 : 0;
        stmt.bindLong(11, _tmp);
      }
    };
    this.__deletionAdapterOfRecord = new EntityDeletionOrUpdateAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // Deletes by primary key alone, so the other fields of the passed Record are ignored.
        return "DELETE FROM `Record` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value._id);
      }
    };
    this.__updateAdapterOfRecord = new EntityDeletionOrUpdateAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that if the new values clash with another row's unique key, that row is
        // deleted rather than the update failing.
        return "UPDATE OR REPLACE `Record` SET `_id` = ?,`date` = ?,`ssid` = ?,`location` = ?,`mac` = ?,`btName` = ?,`device_name` = ?,`device_mac` = ?,`rssi` = ?,`type` = ?,`updated` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value._id);
        stmt.bindLong(2, value.date);
        if (value.ssid == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ssid);
        }
        if (value.location == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.location);
        }
        if (value.mac == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mac);
        }
        if (value.btName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.btName);
        }
        if (value.device_name == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.device_name);
        }
        if (value.device_mac == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.device_mac);
        }
        stmt.bindLong(9, value.rssi);
        stmt.bindLong(10, value.type);
        final int _tmp;
        _tmp = value.updated ? 1 : 0;
        stmt.bindLong(11, _tmp);
        // The twelfth value is the WHERE key; it is the same _id as the first, so the row keeps
        // its id and is found by it.
        stmt.bindLong(12, value._id);
      }
    };
    this.__preparedStmtOfDeleteByTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is inclusive: with before = 1000 a row dated 1000 is deleted while one
        // dated 1001 stays.
        final String _query = "delete from record where date <= ?";
        return _query;
      }
    };
  }

  @Override
  public long save(Record record) {
    // If insertion throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Record... records) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the delete once per record and sums the rows removed, so records not
      // in the table add 0 and an empty array returns 0.
      _total += __deletionAdapterOfRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Record record) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // Yields the number of rows the update changed, 0 when no row has that _id.
      _total += __updateAdapterOfRecord.handle(record);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByTime(long before) {
    // The shared statement is compiled once and handed out here; it must be released in finally so
    // the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTime.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, before);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even when the delete throws.
      __preparedStmtOfDeleteByTime.release(_stmt);
    }
  }

  @Override
  public Record getRecordById(long recordId) {
    // SQLite matches table names without regard to case, so record here is the same table as
    // Record in the adapters.
    final String _sql = "select * from record where  _id=?";
    // The pooled query holds one bind argument and is returned to the pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, recordId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfMac = _cursor.getColumnIndexOrThrow("mac");
      final int _cursorIndexOfBtName = _cursor.getColumnIndexOrThrow("btName");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
      final int _cursorIndexOfDeviceMac = _cursor.getColumnIndexOrThrow("device_mac");
      final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      final Record _result;
      // Only the first row is read; with no match the method returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        _result = new Record();
        _result._id = _cursor.getLong(_cursorIndexOfId);
        _result.date = _cursor.getLong(_cursorIndexOfDate);
        _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        _result.location = _cursor.getString(_cursorIndexOfLocation);
        _result.mac = _cursor.getString(_cursorIndexOfMac);
        _result.btName = _cursor.getString(_cursorIndexOfBtName);
        _result.device_name = _cursor.getString(_cursorIndexOfDeviceName);
        _result.device_mac = _cursor.getString(_cursorIndexOfDeviceMac);
        // rssi is read as a short, so only values from -32768 to 32767 come back unchanged.
        _result.rssi = _cursor.getShort(_cursorIndexOfRssi);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUpdated);
        _result.updated = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Record> getAllRecords() {
    // Newest records first, capped at 1000 rows; older rows beyond that stay in the table but are
    // not returned.
    final String _sql = "select * from record order by date desc limit 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfMac = _cursor.getColumnIndexOrThrow("mac");
      final int _cursorIndexOfBtName = _cursor.getColumnIndexOrThrow("btName");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
      final int _cursorIndexOfDeviceMac = _cursor.getColumnIndexOrThrow("device_mac");
      final int _cursorIndexOfRssi = _cursor.getColumnIndexOrThrow("rssi");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      // Presized to the row count; an empty table gives an empty list, never null.
      final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
      // The cursor starts before the first row, so this loop visits every row exactly once.
      while(_cursor.moveToNext()) {
        final Record _item;
        _item = new Record();
        _item._id = _cursor.getLong(_cursorIndexOfId);
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        _item.location = _cursor.getString(_cursorIndexOfLocation);
        _item.mac = _cursor.getString(_cursorIndexOfMac);
        _item.btName = _cursor.getString(_cursorIndexOfBtName);
        _item.device_name = _cursor.getString(_cursorIndexOfDeviceName);
        _item.device_mac = _cursor.getString(_cursorIndexOfDeviceMac);
        _item.rssi = _cursor.getShort(_cursorIndexOfRssi);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfUpdated);
        _item.updated = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
