/*
 * Maps DevPushInfo objects to rows of the DEV_PUSH_INFO table for greenDAO. Property ordinals 0–9
 * fix one column order that is shared by the table definition, the cursor offsets in readEntity
 * and the statement bind indexes, which are the ordinal plus one. String fields and the id are
 * nullable and left unbound when null, while builder_id, type, channel and time are primitives
 * stored NOT NULL. After an insert, the generated key is written back to the entity.
 */
package com.megvii.cubelive.data.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.megvii.cubelive.bean.DevPushInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEV_PUSH_INFO".
 */
public class DevPushInfoDao extends AbstractDao<DevPushInfo, Long> {

    public static final String TABLENAME = "DEV_PUSH_INFO";

    /**
     * Properties of entity DevPushInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property is built from an ordinal, a Java type, a property name, a primary-key flag
         * and a column name. The ordinal is the cursor offset and the bind index minus one.
         * PushInfoDb also reads these column names to build raw SQL, so renaming a column changes
         * that text too.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property ringRaw = new Property(3, String.class, "ring_raw", false, "RING_RAW");
        public final static Property builderId = new Property(4, int.class, "builder_id", false, "BUILDER_ID");
        public final static Property customContent = new Property(5, String.class, "custom_content", false, "CUSTOM_CONTENT");
        public final static Property type = new Property(6, int.class, "type", false, "TYPE");
        public final static Property did = new Property(7, String.class, "did", false, "DID");
        public final static Property channel = new Property(8, int.class, "channel", false, "CHANNEL");
        /**
         * TIME holds the value that PushInfoDb compares with its epoch-millisecond cutoff.
         */
        public final static Property time = new Property(9, long.class, "time", false, "TIME");
    }

    public DevPushInfoDao(DaoConfig config) {
        super(config);
    }

    public DevPushInfoDao(DaoConfig config, PushInfoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the call runs against an existing table without error; the
        // master's onCreate passes false.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is AUTOINCREMENT, so an id left unbound at insert gets a new row id. Columns backed
        // by primitive fields are NOT NULL because those fields can never be null.
        db.execSQL("CREATE TABLE " + constraint + "\"DEV_PUSH_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTENT\" TEXT," + // 1: content
                "\"TITLE\" TEXT," + // 2: title
                "\"RING_RAW\" TEXT," + // 3: ring_raw
                "\"BUILDER_ID\" INTEGER NOT NULL ," + // 4: builder_id
                "\"CUSTOM_CONTENT\" TEXT," + // 5: custom_content
                "\"TYPE\" INTEGER NOT NULL ," + // 6: type
                "\"DID\" TEXT," + // 7: did
                "\"CHANNEL\" INTEGER NOT NULL ," + // 8: channel
                "\"TIME\" INTEGER NOT NULL );"); // 9: time
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEV_PUSH_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DevPushInfo entity) {
        // Statements are reused across inserts, so bindings are cleared first. A null field that
        // is skipped below then binds as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // An unset id stays unbound so SQLite assigns the key.
            stmt.bindLong(1, id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String ring_raw = entity.getRing_raw();
        if (ring_raw != null) {
            stmt.bindString(4, ring_raw);
        }
        // Primitive getters are bound unconditionally, so an unset field is stored as 0.
        stmt.bindLong(5, entity.getBuilder_id());

        String custom_content = entity.getCustom_content();
        if (custom_content != null) {
            stmt.bindString(6, custom_content);
        }
        stmt.bindLong(7, entity.getType());

        String did = entity.getDid();
        if (did != null) {
            stmt.bindString(8, did);
        }
        stmt.bindLong(9, entity.getChannel());
        stmt.bindLong(10, entity.getTime());
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, for a platform SQLiteStatement;
     * the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DevPushInfo entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String ring_raw = entity.getRing_raw();
        if (ring_raw != null) {
            stmt.bindString(4, ring_raw);
        }
        stmt.bindLong(5, entity.getBuilder_id());

        String custom_content = entity.getCustom_content();
        if (custom_content != null) {
            stmt.bindString(6, custom_content);
        }
        stmt.bindLong(7, entity.getType());

        String did = entity.getDid();
        if (did != null) {
            stmt.bindString(8, did);
        }
        stmt.bindLong(9, entity.getChannel());
        stmt.bindLong(10, entity.getTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at column offset+0 and is null when the row has no id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public DevPushInfo readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the same reader works
        // when other columns come before them. The argument order must match the DevPushInfo
        // constructor.
        DevPushInfo entity = new DevPushInfo(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ring_raw
                cursor.getInt(offset + 4), // builder_id
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // custom_content
                cursor.getInt(offset + 6), // type
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // did
                cursor.getInt(offset + 8), // channel
                cursor.getLong(offset + 9) // time
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, DevPushInfo entity, int offset) {
        // Fills an existing object instead of creating one, field by field in the same column
        // order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRing_raw(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBuilder_id(cursor.getInt(offset + 4));
        entity.setCustom_content(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.getInt(offset + 6));
        entity.setDid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setChannel(cursor.getInt(offset + 8));
        entity.setTime(cursor.getLong(offset + 9));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(DevPushInfo entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates and deletes can find it by
        // key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(DevPushInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean hasKey(DevPushInfo entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
