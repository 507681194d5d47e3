package com.fentaro.wict.vp.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's database of found devices. Room keeps every query off the main thread.
 */
@Database(entities = Record.class, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public static AppDatabase create(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "record.db").build();
    }

    public RecordDao recordDao() {
        return new RecordDao_Impl(this);
    }
}
