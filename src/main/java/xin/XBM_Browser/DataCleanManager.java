/*
 * Static helpers that empty the app's storage areas (internal and external cache,
 * shared-preference files and all databases), measure sizes recursively and format byte counts for
 * display. Directory cleaning removes contents depth first and keeps the directory itself.
 */
package xin.XBM_Browser;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 本应用的缓存、配置和数据库的大小计算与清除
 */
public class DataCleanManager {

    // 清除本应用内部缓存 (/data/data/<包名>/cache)
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    // 清除外部存储上的缓存 (/sdcard/Android/data/<包名>/cache)
    public static void cleanExternalCache(Context context) {
        // Runs only when external storage is mounted; a null external cache directory is also
        // handled by deleteFilesByDirectory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    // 清除本应用的SharedPreference (/data/data/<包名>/shared_prefs)
    public static void cleanSharedPreference(Context context) {
        deleteFilesByDirectory(new File(context.getFilesDir().getParentFile(), "shared_prefs"));
    }

    // 清除本应用所有的数据库 (/data/data/<包名>/databases)
    public static void cleanDatabases(Context context) {
        for (String strName : context.databaseList()) {
            // Each database is removed through the context by the names it lists.
            context.deleteDatabase(strName);
        }
    }

    // 删除目录下的文件和子目录，目录本身保留
    private static void deleteFilesByDirectory(File directory) {
        // A null path or a non-directory leaves everything untouched.
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, which ends the cleaning of this directory.
        File[] xxFiles = directory.listFiles();
        if (xxFiles == null) {
            return;
        }
        for (File xxItem : xxFiles) {
            if (xxItem.isDirectory()) {
                // Children are emptied first because File.delete fails on a non-empty directory;
                // any failed delete is ignored.
                deleteFilesByDirectory(xxItem);
            }
            xxItem.delete();
        }
    }

    // 文件或目录（含子目录）的字节数
    public static long getFolderSize(File file) {
        long size = 0;
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        File[] xxFiles = file.listFiles();
        if (xxFiles != null) {
            for (File xxItem : xxFiles) {
                // Sums the sizes of all nested files; an unreadable directory counts as 0.
                size += getFolderSize(xxItem);
            }
        }
        return size;
    }

    // 格式化大小：B、KB、MB、GB，保留两位小数
    public static String getFormatSize(double size) {
        String[] strUnits = {"B", "KB", "MB", "GB"};
        int nUnit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches GB: 1 572 864 becomes
        // 1536, then 1.5, giving "1.50MB". Values beyond that stay in GB, so 2048 GB gives
        // "2048.00GB".
        while (size >= 1024 && nUnit < strUnits.length - 1) {
            size /= 1024;
            nUnit++;
        }
        if (nUnit == 0) {
            // Plain bytes are truncated with no decimals: 500.7 gives "500B".
            return (long) size + strUnits[0];
        }
        // Locale.US keeps '.' as the decimal separator on every device.
        return String.format(Locale.US, "%.2f%s", size, strUnits[nUnit]);
    }
}
