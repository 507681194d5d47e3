package com.fentaro.wict.vp.dao;

import java.util.List;

/**
 * Access to the Record table; RecordDao_Impl implements it.
 */
public interface RecordDao {

    long save(Record record);

    int delete(Record... records);

    int update(Record record);

    int deleteByTime(long before);

    Record getRecordById(long recordId);

    List<Record> getAllRecords();
}
