/*
 * Opens the app's SQLite database through SQLiteOpenHelper. On first creation it makes four
 * tables: form names with versions, name-value configuration, friends keyed by user number, and
 * messages keyed by message code.
 */
package xin.XBM_Browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 主链接数据库（XBM_Browser.db）
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "XBM_Browser.db";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the
     * next open.
     */
    private static final int VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Opens a database under another file name and version, created with the same tables.
     */
    public DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist; IF NOT EXISTS
     * also lets the statements pass if a table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建保存表单名称和表单版本的数据库表
        db.execSQL("CREATE TABLE IF NOT EXISTS FormVer ( " +
                "FX_Name NVARCHAR(32) PRIMARY KEY, " +
                "FX_Code NVARCHAR(32) " +
                ")");
        //创建配置数据库表
        db.execSQL("CREATE TABLE IF NOT EXISTS Configure ( " +
                "CF_Name NVARCHAR(32) PRIMARY KEY, " +
                "CF_Value NVARCHAR(2048) " +
                ")");
        //创建Friend数据库表
        db.execSQL("CREATE TABLE IF NOT EXISTS Friend ( " +
                "MS_User INTEGER PRIMARY KEY, " +
                "MS_Image INTEGER, " +
                "MS_PTime NVARCHAR(16), " +
                "MS_Name NVARCHAR(32), " +
                "MS_Text NVARCHAR(960), " +
                "MS_Picture NVARCHAR(256) " +
                ")");
        //创建消息数据库表
        db.execSQL("CREATE TABLE IF NOT EXISTS Message ( " +
                "MS_Code INTEGER PRIMARY KEY, " +
                "MS_Type INTEGER, " +
                "MS_State INTEGER, " +
                "MS_Sender INTEGER, " +
                "MS_Cepter INTEGER, " +
                "MS_Time NVARCHAR(16), " +
                "MS_CTime NVARCHAR(16), " +
                "MS_Name NVARCHAR(32), " +
                "MS_Text NVARCHAR(960), " +
                "MS_Voice NVARCHAR(128), " +
                "MS_Addr NVARCHAR(960) " +
                ")");
    }

    /**
     * Deletes only the file named XBM_Browser.db, even when this helper was built with another
     * name; returns false if no such file was removed.
     */
    public boolean deleteDatabase (Context context){
        return context.deleteDatabase(DATABASE_NAME);
    }
}
