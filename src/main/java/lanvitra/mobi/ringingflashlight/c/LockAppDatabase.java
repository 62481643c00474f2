/*
 * Opens the LockApp.sqlite file at schema version 1 and runs raw queries and statements, each
 * through getWritableDatabase, which SQLiteOpenHelper opens once and reuses. onCreate and
 * onUpgrade do nothing, so the tables come from AppRepository.createSchema.
 */
package lanvitra.mobi.ringingflashlight.c;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LockAppDatabase extends SQLiteOpenHelper{
    public LockAppDatabase(Context context){
        super(context, "LockApp.sqlite", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String strSql){
        SQLiteDatabase database = getWritableDatabase();
        return database.rawQuery(strSql, null);
    }

    public Cursor rawQuery(String strSql, String[] selectionArgs){
        SQLiteDatabase database = getWritableDatabase();
        return database.rawQuery(strSql, selectionArgs);
    }

    public void execSql(String strSql){
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL(strSql);
    }

    /**
     * bindArgs fill the ? placeholders in order.
     */
    public void execSql(String strSql, Object[] bindArgs){
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL(strSql, bindArgs);
    }


}
