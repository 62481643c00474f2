/*
 * Owns the apps table. The constructor opens LockAppDatabase into a static field, createSchema
 * creates the table, and AppDao runs inserts, queries and notification-flag updates against that
 * shared field. AppDao holds no database of its own, so an AppRepository must be constructed, and
 * createSchema called, before any AppDao method runs.
 */
package lanvitra.mobi.ringingflashlight.c;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import lanvitra.mobi.ringingflashlight.model.AppInfo;

public class AppRepository {
    private Context context;
    private static LockAppDatabase db;

    public AppRepository(Context c){
        context = c;
        db = new LockAppDatabase(c);
    }

    public void createSchema(){
        // LockAppDatabase.onCreate is empty, so the table is made only here; "if not exists" makes
        // repeat calls harmless.
        String strSql = "create table if not exists apps(_id integer primary key, packageName varchar(250), name varchar(250) , isNotification integer)";
        db.execSql(strSql);
        afterSchema();
    }

    private void afterSchema() {
    }

    public static class AppDao {
        /**
         * isNotification is 1 for on and 2 for off. It is joined into the SQL as an int, while the
         * two strings are bound. Repeated calls for one package add separate rows.
         */
        public void insert(String packageName, String name, int isNotification) {
            String strSql = "insert into apps values(null, ?, ? , "
                    + isNotification
                    + " )";
            db.execSql(strSql, new Object[]{packageName, name});
        }

        public void insertAll(ArrayList<AppInfo> apps) {
            for (AppInfo app : apps) {
                insert(app.getPackageName(), app.getLabel(), app.isEnabled() ? 1 : 2);
            }
        }

        public Cursor queryAll() {
            String strSql = "select * from apps";
            return db.rawQuery(strSql);
        }

        public Cursor queryByPackage(String packageName) {
            String strSql = "select * from apps where packageName = ?";
            return db.rawQuery(strSql, new String[]{String.valueOf(packageName)});
        }

        /**
         * Reads the first matching row; a package with no row returns false.
         */
        public boolean isNotificationEnabled(String packageName) {
            Cursor cursor = queryByPackage(packageName);
            try {
                if (cursor.moveToNext()){
                   return cursor.getInt(cursor.getColumnIndex("isNotification")) == 1;
                } else {
                    return false;
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Updates every row for the package, so duplicate rows stay in step.
         */
        public void setNotification(String packageName, boolean isNotification){
            int status = isNotification ? 1 : 2;
            String strSql = "update apps set isNotification = " + status + " where packageName = ?";
            db.execSql(strSql, new Object[]{String.valueOf(packageName)});
        }
    }
}
