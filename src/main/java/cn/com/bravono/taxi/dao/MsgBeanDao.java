/*
 * Maps MsgBean objects to rows of the MSG_BEAN table and back. Properties gives each field its
 * column index and name; createTable lays out the columns in that same order, bindValues fills
 * statement parameters 1 to 7 from an entity, and readEntity reads cursor columns from an offset
 * in that order, so all three must change together. Dates are stored as epoch milliseconds and the
 * read flag as 0 or 1, and the row id produced by an insert is written back into the entity.
 */
package cn.com.bravono.taxi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.com.bravono.taxi.bean.MsgBean;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MSG_BEAN (greenDAO 1.3 generator layout).
 */
public class MsgBeanDao extends AbstractDao<MsgBean, Long> {

    public static final String TABLENAME = "MSG_BEAN";

    /**
     * Properties of entity MsgBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the cursor column used by readEntity (offset plus ordinal) and, plus one,
         * the parameter index in bindValues; Id is the primary key stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MsgType = new Property(1, int.class, "msgType", false, "MSG_TYPE");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
        public final static Property Url = new Property(4, String.class, "url", false, "URL");
        public final static Property CreateTime = new Property(5, java.util.Date.class, "createTime", false, "CREATE_TIME");
        public final static Property Read = new Property(6, boolean.class, "read", false, "READ");
    };

    public MsgBeanDao(DaoConfig config) {
        super(config);
    }

    public MsgBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one when it is
        // left NULL; MSG_TYPE and READ are NOT NULL because they come from Java primitives.
        db.execSQL("CREATE TABLE " + constraint + "'MSG_BEAN' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'MSG_TYPE' INTEGER NOT NULL," + // 1: msgType
                "'TITLE' TEXT," + // 2: title
                "'BODY' TEXT," + // 3: body
                "'URL' TEXT," + // 4: url
                "'CREATE_TIME' INTEGER," + // 5: createTime
                "'READ' INTEGER NOT NULL);"); // 6: read
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MSG_BEAN'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MsgBean entity) {
        // Clearing first sets every parameter to NULL; null fields below are simply not bound, so
        // they go in as SQL NULL, and for _id that lets SQLite pick the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMsgType());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(4, body);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(5, url);
        }

        java.util.Date createTime = entity.getCreateTime();
        if (createTime != null) {
            // Stored as milliseconds since the epoch; readEntity turns the long back into a Date.
            stmt.bindLong(6, createTime.getTime());
        }
        // true is stored as 1 and false as 0; readEntity reads any non-zero value as true.
        stmt.bindLong(7, entity.isRead() ? 1l : 0l);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of this entity's slice of the cursor; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MsgBean readEntity(Cursor cursor, int offset) {
        MsgBean entity = new MsgBean();
        // Fills the fresh bean through the overload below, so both read paths share one column
        // mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MsgBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // MSG_TYPE is NOT NULL, so it is read without a null check; READ below is handled the same
        // way.
        entity.setMsgType(cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBody(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreateTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        // getShort then != 0 maps a stored 1 to true and 0 to false.
        entity.setRead(cursor.getShort(offset + 6) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(MsgBean entity, long rowId) {
        // Copies the SQLite rowid into the entity after an insert, so a bean inserted with a null
        // id now carries its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MsgBean entity) {
        // A null entity gives a null key instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true allows update() to write changes back to existing rows.
        return true;
    }

}
