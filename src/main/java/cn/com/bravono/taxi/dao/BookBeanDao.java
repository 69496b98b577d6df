/*
 * Maps BookBean objects to the BOOK_BEAN table for the greenDAO AbstractDao base class, which
 * calls these overrides for inserts, updates, loads and key handling. Four places must stay in
 * step. These are the Properties ordinals, the column order in createTable, the 1-based bind
 * indexes in bindValues, and the cursor offsets in readEntity. The bind index is always the
 * ordinal plus one, and the cursor offset is offset plus the ordinal. Adding or reordering a
 * column means changing all four together, or values land in the wrong columns.
 */
package cn.com.bravono.taxi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.com.bravono.taxi.bean.BookBean;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BOOK_BEAN (greenDAO 1.3 generator layout).
 */
public class BookBeanDao extends AbstractDao<BookBean, Long> {

    /**
     * The table name that AbstractDao uses when it builds its statements.
     */
    public static final String TABLENAME = "BOOK_BEAN";

    /**
     * Properties of entity BookBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the "_id" column rather than an uppercase name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Both date properties are stored as INTEGER epoch milliseconds; see bindValues and
         * readEntity.
         */
        public final static Property UseTime = new Property(1, java.util.Date.class, "useTime", false, "USE_TIME");
        public final static Property ReplyTime = new Property(2, java.util.Date.class, "replyTime", false, "REPLY_TIME");
        public final static Property BookState = new Property(3, Integer.class, "bookState", false, "BOOK_STATE");
        /**
         * Long, unlike the Integer state fields, so it is read with getLong rather than getInt.
         */
        public final static Property BookFlags = new Property(4, Long.class, "bookFlags", false, "BOOK_FLAGS");
        public final static Property BookType = new Property(5, Integer.class, "bookType", false, "BOOK_TYPE");
        public final static Property PriceMode = new Property(6, Integer.class, "priceMode", false, "PRICE_MODE");
        public final static Property Price = new Property(7, Integer.class, "price", false, "PRICE");
        public final static Property Points = new Property(8, Integer.class, "points", false, "POINTS");
        public final static Property ForecastDistance = new Property(9, Integer.class, "forecastDistance", false, "FORECAST_DISTANCE");
        /**
         * Coordinates are kept as whole integers, not doubles; callers supply any scaling
         * themselves.
         */
        public final static Property StartLongitude = new Property(10, Integer.class, "startLongitude", false, "START_LONGITUDE");
        public final static Property StartLatitude = new Property(11, Integer.class, "startLatitude", false, "START_LATITUDE");
        public final static Property EndLongitude = new Property(12, Integer.class, "endLongitude", false, "END_LONGITUDE");
        public final static Property EndLatitude = new Property(13, Integer.class, "endLatitude", false, "END_LATITUDE");
        public final static Property StartAddress = new Property(14, String.class, "startAddress", false, "START_ADDRESS");
        public final static Property EndAddress = new Property(15, String.class, "endAddress", false, "END_ADDRESS");
        public final static Property OnlinePayment = new Property(16, String.class, "onlinePayment", false, "ONLINE_PAYMENT");
        public final static Property Evaluate = new Property(17, Integer.class, "evaluate", false, "EVALUATE");
        public final static Property EvaluateContent = new Property(18, String.class, "evaluateContent", false, "EVALUATE_CONTENT");
        public final static Property TaxiEvaluate = new Property(19, Integer.class, "taxiEvaluate", false, "TAXI_EVALUATE");
        public final static Property TaxiEvaluateContent = new Property(20, String.class, "taxiEvaluateContent", false, "TAXI_EVALUATE_CONTENT");
        /**
         * The two person ids are Long and read with getLong, while the type and count fields use
         * Integer.
         */
        public final static Property PassengerId = new Property(21, Long.class, "passengerId", false, "PASSENGER_ID");
        public final static Property PassengerName = new Property(22, String.class, "passengerName", false, "PASSENGER_NAME");
        public final static Property PassengerPhone = new Property(23, String.class, "passengerPhone", false, "PASSENGER_PHONE");
        public final static Property ReplyerId = new Property(24, Long.class, "replyerId", false, "REPLYER_ID");
        public final static Property ReplyerName = new Property(25, String.class, "replyerName", false, "REPLYER_NAME");
        public final static Property ReplyerPhone = new Property(26, String.class, "replyerPhone", false, "REPLYER_PHONE");
        public final static Property ReplyerType = new Property(27, Integer.class, "replyerType", false, "REPLYER_TYPE");
        public final static Property AudioName = new Property(28, String.class, "audioName", false, "AUDIO_NAME");
        public final static Property AudioIp = new Property(29, String.class, "audioIp", false, "AUDIO_IP");
        /**
         * The only primitive property, declared int.class, which matches the NOT NULL column in
         * createTable.
         */
        public final static Property AudioPort = new Property(30, int.class, "audioPort", false, "AUDIO_PORT");
    };

    /**
     * DaoConfig carries the database and the prepared statements the base class uses.
     */
    public BookBeanDao(DaoConfig config) {
        super(config);
    }

    /**
     * This form also links the DAO to its DaoSession.
     */
    public BookBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table is a no-op
        // instead of an error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here fixes each column's position, which readEntity relies on through
        // offset + ordinal. Every column is nullable except AUDIO_PORT. Because _id is an INTEGER
        // PRIMARY KEY, it aliases SQLite's rowid, so a row inserted without an id receives the
        // next rowid.
        db.execSQL("CREATE TABLE " + constraint + "'BOOK_BEAN' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'USE_TIME' INTEGER," + // 1: useTime
                "'REPLY_TIME' INTEGER," + // 2: replyTime
                "'BOOK_STATE' INTEGER," + // 3: bookState
                "'BOOK_FLAGS' INTEGER," + // 4: bookFlags
                "'BOOK_TYPE' INTEGER," + // 5: bookType
                "'PRICE_MODE' INTEGER," + // 6: priceMode
                "'PRICE' INTEGER," + // 7: price
                "'POINTS' INTEGER," + // 8: points
                "'FORECAST_DISTANCE' INTEGER," + // 9: forecastDistance
                "'START_LONGITUDE' INTEGER," + // 10: startLongitude
                "'START_LATITUDE' INTEGER," + // 11: startLatitude
                "'END_LONGITUDE' INTEGER," + // 12: endLongitude
                "'END_LATITUDE' INTEGER," + // 13: endLatitude
                "'START_ADDRESS' TEXT," + // 14: startAddress
                "'END_ADDRESS' TEXT," + // 15: endAddress
                "'ONLINE_PAYMENT' TEXT," + // 16: onlinePayment
                "'EVALUATE' INTEGER," + // 17: evaluate
                "'EVALUATE_CONTENT' TEXT," + // 18: evaluateContent
                "'TAXI_EVALUATE' INTEGER," + // 19: taxiEvaluate
                "'TAXI_EVALUATE_CONTENT' TEXT," + // 20: taxiEvaluateContent
                "'PASSENGER_ID' INTEGER," + // 21: passengerId
                "'PASSENGER_NAME' TEXT," + // 22: passengerName
                "'PASSENGER_PHONE' TEXT," + // 23: passengerPhone
                "'REPLYER_ID' INTEGER," + // 24: replyerId
                "'REPLYER_NAME' TEXT," + // 25: replyerName
                "'REPLYER_PHONE' TEXT," + // 26: replyerPhone
                "'REPLYER_TYPE' INTEGER," + // 27: replyerType
                "'AUDIO_NAME' TEXT," + // 28: audioName
                "'AUDIO_IP' TEXT," + // 29: audioIp
                "'AUDIO_PORT' INTEGER NOT NULL);"); // 30: audioPort
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BOOK_BEAN'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BookBean entity) {
        // The statement is reused across entities, so old bindings are cleared first. Any field
        // skipped below for being null is then left unbound, and SQLite treats it as NULL. Without
        // this, a null field would silently reuse the previous entity's value.
        stmt.clearBindings();

        // A null id leaves parameter 1 unbound, so SQLite assigns the rowid; updateKeyAfterInsert
        // then writes it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Dates go in as getTime() milliseconds; for example, a Date of 1,500 ms after the epoch
        // is stored as 1500.
        java.util.Date useTime = entity.getUseTime();
        if (useTime != null) {
            stmt.bindLong(2, useTime.getTime());
        }

        java.util.Date replyTime = entity.getReplyTime();
        if (replyTime != null) {
            stmt.bindLong(3, replyTime.getTime());
        }

        // Integer values are widened to long for bindLong, so no precision is lost.
        Integer bookState = entity.getBookState();
        if (bookState != null) {
            stmt.bindLong(4, bookState);
        }

        Long bookFlags = entity.getBookFlags();
        if (bookFlags != null) {
            stmt.bindLong(5, bookFlags);
        }

        Integer bookType = entity.getBookType();
        if (bookType != null) {
            stmt.bindLong(6, bookType);
        }

        Integer priceMode = entity.getPriceMode();
        if (priceMode != null) {
            stmt.bindLong(7, priceMode);
        }

        Integer price = entity.getPrice();
        if (price != null) {
            stmt.bindLong(8, price);
        }

        Integer points = entity.getPoints();
        if (points != null) {
            stmt.bindLong(9, points);
        }

        Integer forecastDistance = entity.getForecastDistance();
        if (forecastDistance != null) {
            stmt.bindLong(10, forecastDistance);
        }

        Integer startLongitude = entity.getStartLongitude();
        if (startLongitude != null) {
            stmt.bindLong(11, startLongitude);
        }

        Integer startLatitude = entity.getStartLatitude();
        if (startLatitude != null) {
            stmt.bindLong(12, startLatitude);
        }

        Integer endLongitude = entity.getEndLongitude();
        if (endLongitude != null) {
            stmt.bindLong(13, endLongitude);
        }

        Integer endLatitude = entity.getEndLatitude();
        if (endLatitude != null) {
            stmt.bindLong(14, endLatitude);
        }

        // Text fields use bindString; an empty string is bound as "" and stays distinct from NULL.
        String startAddress = entity.getStartAddress();
        if (startAddress != null) {
            stmt.bindString(15, startAddress);
        }

        String endAddress = entity.getEndAddress();
        if (endAddress != null) {
            stmt.bindString(16, endAddress);
        }

        String onlinePayment = entity.getOnlinePayment();
        if (onlinePayment != null) {
            stmt.bindString(17, onlinePayment);
        }

        Integer evaluate = entity.getEvaluate();
        if (evaluate != null) {
            stmt.bindLong(18, evaluate);
        }

        String evaluateContent = entity.getEvaluateContent();
        if (evaluateContent != null) {
            stmt.bindString(19, evaluateContent);
        }

        Integer taxiEvaluate = entity.getTaxiEvaluate();
        if (taxiEvaluate != null) {
            stmt.bindLong(20, taxiEvaluate);
        }

        String taxiEvaluateContent = entity.getTaxiEvaluateContent();
        if (taxiEvaluateContent != null) {
            stmt.bindString(21, taxiEvaluateContent);
        }

        Long passengerId = entity.getPassengerId();
        if (passengerId != null) {
            stmt.bindLong(22, passengerId);
        }

        String passengerName = entity.getPassengerName();
        if (passengerName != null) {
            stmt.bindString(23, passengerName);
        }

        String passengerPhone = entity.getPassengerPhone();
        if (passengerPhone != null) {
            stmt.bindString(24, passengerPhone);
        }

        // Parameter 25 matches ordinal 24, keeping the plus-one rule for the Long id fields as
        // well.
        Long replyerId = entity.getReplyerId();
        if (replyerId != null) {
            stmt.bindLong(25, replyerId);
        }

        String replyerName = entity.getReplyerName();
        if (replyerName != null) {
            stmt.bindString(26, replyerName);
        }

        String replyerPhone = entity.getReplyerPhone();
        if (replyerPhone != null) {
            stmt.bindString(27, replyerPhone);
        }

        Integer replyerType = entity.getReplyerType();
        if (replyerType != null) {
            stmt.bindLong(28, replyerType);
        }

        String audioName = entity.getAudioName();
        if (audioName != null) {
            stmt.bindString(29, audioName);
        }

        String audioIp = entity.getAudioIp();
        if (audioIp != null) {
            stmt.bindString(30, audioIp);
        }
        // Bound unconditionally because getAudioPort returns a primitive, which also satisfies the
        // NOT NULL constraint.
        stmt.bindLong(31, entity.getAudioPort());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column of this entity's block. offset lets the entity's
        // columns sit after other columns in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BookBean readEntity(Cursor cursor, int offset) {
        // A fresh entity is built and then filled by the overload below, so both reading paths
        // share one column mapping.
        BookBean entity = new BookBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BookBean entity, int offset) {
        // Each nullable column is checked with isNull first, because getLong or getInt on a NULL
        // would return 0 instead of null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // The stored milliseconds are turned back into a Date, reversing bindValues.
        entity.setUseTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setReplyTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setBookState(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setBookFlags(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setBookType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setPriceMode(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setPrice(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setPoints(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setForecastDistance(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setStartLongitude(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setStartLatitude(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setEndLongitude(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setEndLatitude(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        // String columns could return null on their own, but keep the same isNull guard as the
        // numeric ones.
        entity.setStartAddress(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setEndAddress(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setOnlinePayment(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setEvaluate(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setEvaluateContent(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setTaxiEvaluate(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setTaxiEvaluateContent(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setPassengerId(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setPassengerName(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setPassengerPhone(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setReplyerId(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
        entity.setReplyerName(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setReplyerPhone(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setReplyerType(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
        entity.setAudioName(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setAudioIp(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        // No isNull check is needed because the column is NOT NULL; the primitive setter could not
        // take null anyway.
        entity.setAudioPort(cursor.getInt(offset + 30));
    }

    @Override
    protected Long updateKeyAfterInsert(BookBean entity, long rowId) {
        // Copies SQLite's assigned rowid into the entity so that later updates and deletes can
        // find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BookBean entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write changed fields back into an existing row
        // through update.
        return true;
    }

}
