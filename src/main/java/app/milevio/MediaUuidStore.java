/*
 * Keeps a UUID in several places and recovers it from them. The places are the app's
 * SharedPreferences, a hidden file at the root of external storage, and MediaStore picture entries
 * under Pictures/milevio whose display name carries the UUID. Every method is static and
 * independent, so the caller chooses which stores to write and read, and in what order. The only
 * shared state is the log tag and the relative picture path.
 */
package app.milevio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.galvolin.utils.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MediaUuidStore {
    public static String tag = "CommonInfo";
    /**
     * Resolves to "Pictures/milevio" with no trailing slash. It is used as RELATIVE_PATH when
     * inserting, and with a separator appended when looking the entry up.
     */
    private static final String relativePath= Environment.DIRECTORY_PICTURES + File.separator + "milevio";

    public static String generateUuid(){
        // The canonical string form is 36 characters (32 hex digits plus 4 hyphens), which is the
        // minimum length that findUuidInMediaStore accepts.
        String uuid = UUID.randomUUID().toString();
        Debug.i(tag, "new version of uuid generate:  " + uuid);
        return uuid;
    }

    /**
     * Returns null when no matching MediaStore entry exists. Otherwise it returns the first line
     * of text read from that entry's content, or null if opening or reading throws, because
     * exceptions are logged and swallowed here.
     */
    public static String readUuidFromMediaStore(Context context) {
        String uuid = null;
        InputStream inputStream = null;
        BufferedReader br = null;
        // 获取UUID图片的URI
        Uri uuidImageUri = findUuidImageUri(context);
        if (uuidImageUri == null) {
            return uuid;
        }
        // 打开InputStream
        try {
            inputStream = context.getContentResolver().openInputStream(uuidImageUri);
            if (inputStream != null) {
                br = new BufferedReader(new InputStreamReader(inputStream));
                uuid = br.readLine();
            }
        } catch (Exception e) {
            Debug.w(tag, "getFromMediaStore, exception: ");
            Debug.w(tag, e);
        } finally {
            // Each close is guarded on its own, so a failure while closing the reader still lets
            // the underlying stream be closed.
            try {
                if (br != null) {
                    br.close();
                }
            } catch(IOException e) {
                Debug.w(tag, e);
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch(IOException e) {
                Debug.w(tag, e);
            }
        }
        return uuid;
    }

    /**
     * The UUID travels only in the display name; the pixels come from a fixed asset image. Returns
     * false for null arguments, a failed insert, a missing output stream or a failed compress, and
     * true once the bytes are written.
     */
    public static boolean saveUuidImage(Context context, String uuid) {
        // 参数校验
        if (context == null || uuid == null) {
            Log.e(tag, "Invalid parameters: context=" + context + ", uuid=" + uuid);
            return false;
        }

        // 加载UUID位图
        Bitmap uuidImage = null;
        // If the asset cannot be opened or decoded, the bitmap stays null and the compress check
        // below takes the failure branch.
        try (InputStream inputStream = context.getAssets().open("GameIcon.jpg")) {
            uuidImage = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Debug.e(tag, "Failed to load uuid bitmap from assets.");
        }
        ContentValues values = new ContentValues();
        // UUID作为文件名
        values.put(MediaStore.Images.Media.DISPLAY_NAME, String.format("%s.jpg", uuid));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                relativePath);
        // IS_PENDING set to 1 keeps the new entry hidden from other apps while its bytes are being
        // written. It is reset to 0 after the write succeeds.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Debug.d(tag, "Saving uuid to path: " + relativePath);

        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (null == uri) {
            Debug.e(tag, "Failed to create new MediaStore record.");
            return false;
        }

        // 保存图像
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                Debug.e(tag, "Failed to open output stream.");
                return false;
            }

            // Quality 100 is the highest JPEG setting. compress returns false on failure, and that
            // ends the method with false.
            if (uuidImage != null && uuidImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                Debug.i(tag, "Image saved successfully: " + uri.toString());
            } else {
                Debug.e(tag, "Failed to compress bitmap.");
                return false;
            }
        } catch (IOException e) {
            Debug.e(tag, "Error saving image " + e.getMessage());
            return false;
        }

        // 更新 IS_PENDING 状态
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        int updateResult = context.getContentResolver().update(uri, values, null, null);
        // A failed flag update is only logged. The method still returns true because the image
        // bytes are already written.
        if (updateResult <= 0) {
            Debug.e(tag, "Failed to update IS_PENDING flag");
        }

        return true;
    }

    /**
     * Writes the UUID's bytes in the platform default charset, replacing any earlier content, and
     * returns false on any IOException.
     */
    public static boolean writeUuidToExternalFile(String uuid) {
        try {
            FileOutputStream stream = new FileOutputStream(getExternalUuidPath());
            stream.write(uuid.getBytes());
            stream.close();
            return true;
        } catch (IOException e) {
            Debug.w(tag, e);
        }
        return false;
    }

    public static String readUuidFromExternalFile() {
        Log.d(tag, "尝试读取外部存储，from :" + getExternalUuidPath());
        try {
            FileInputStream stream = new FileInputStream(getExternalUuidPath());
            InputStreamReader streamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            // The buffer is sized from available() bytes. For an ASCII UUID each byte decodes to
            // one char, so a 36-byte file yields 36 chars in a single read.
            char[] input = new char[stream.available()];
            streamReader.read(input);
            streamReader.close();
            stream.close();

            return new String(input);
        } catch (IOException e) {
            Debug.w(tag, e);
        }
        return null;
    }

    public static String readUuidFromPreferences(Context context) {
        // The file name and key are both "milevioUUID", matching
        // writeUuidToPreferences.
        return context.getSharedPreferences("milevioUUID", Context.MODE_PRIVATE).getString("milevioUUID", null);
    }

    /**
     * apply() updates the in-memory preferences at once and persists them to disk asynchronously,
     * so a read made right after this call already sees the new value.
     */
    public static void writeUuidToPreferences(Context context, String uuid) {
        Debug.i(tag, "writeUuidToSharedPreferences:  " + uuid);

        final SharedPreferences.Editor editor = context.getSharedPreferences("milevioUUID",
                Context.MODE_PRIVATE).edit();
        editor.putString("milevioUUID", uuid);
        editor.apply();
    }

    public static String getExternalUuidPath() {
        // Concatenating with the empty string turns the returned File into its path string.
        String dirName = "" + Environment.getExternalStorageDirectory();
        File folder = new File(dirName);
        // Creates only the last directory level when it is missing, as a side effect of asking for
        // the path.
        if (!folder.exists()) {
            folder.mkdir();
        }
        // The leading dot hides the file from common file listings.
        return dirName + "/._milevioUUID";
    }

    /**
     * Lists the entries exactly in Pictures/milevio/, newest first, and derives the UUID from the
     * newest display name only. Returns null if there are no entries, if the newest is
     * milevioUUID.jpg, or if the stripped name is shorter than 36 characters.
     */
    public static String findUuidInMediaStore(Context context) {
        List<String> imageNames = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        String searchPath = Environment.DIRECTORY_PICTURES + "/milevio/";
        String[] projection = {
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DATA,      // 添加完整路径字段
                MediaStore.Images.Media._ID,       // 添加内容URI标识
                MediaStore.Images.Media.MIME_TYPE  // 添加MIME类型
        };

        // RELATIVE_PATH is compared for exact equality, so the trailing slash in searchPath is
        // part of the match.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + "=?";
        String[] selectionArgs = new String[] { searchPath };

        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Debug.d(tag, "Querying files in path: " + searchPath);

        try (Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder)) {

            if (cursor != null) {
                Debug.d(tag, "Specific directory cursor count: " + cursor.getCount());
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);

                while (cursor.moveToNext()) {
                    String displayName = cursor.getString(nameColumn);
                    String relativePath = cursor.getString(pathColumn);
                    String fullPath = cursor.getString(dataColumn);
                    long id = cursor.getLong(idColumn);
                    String mimeType = cursor.getString(mimeColumn);

                    Debug.d(tag, String.format(
                            "Found file: %s, relative path: %s, " +
                                    "full path: %s, id: %d, mime: %s",
                            displayName, relativePath, fullPath,
                            id, mimeType));

                    // Only the names are kept; the other columns are read just for the log line
                    // above.
                    imageNames.add(displayName);
                }
            } else {
                Debug.e(tag, "Cursor is null");
            }
        } catch (Exception e) {
            // A failed query leaves imageNames empty or partly filled, and execution falls through
            // to the checks below.
            Debug.e(tag, "Error querying files");
        }

        // 获取期望的UUID
        if (!imageNames.isEmpty() && !imageNames.get(0).equals("milevioUUID.jpg")) {
            // For example, a 40-character name made of a 36-character UUID plus ".jpg" loses its
            // last 4 characters and leaves the 36-character UUID.
            String uuid = imageNames.get(0).substring(0, imageNames.get(0).length() - 4);
            // UUID字符串至少36个字符
            if (uuid.length() >= 36) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * Finds the first entry in Pictures/milevio/ whose TITLE is milevioUUID and returns its
     * content URI. Returns null when nothing matches or when the query throws, since the exception
     * is only logged.
     */
    public static Uri findUuidImageUri(Context context) {
        Uri uuidImageUri = null;
        try {
            long startTime = System.nanoTime();
            ContentResolver contentResolver = context.getContentResolver();
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Images.Media.RELATIVE_PATH + "=? AND " +
                    MediaStore.Images.Media.TITLE + "=?";
            String[] selectionArgs = {MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.TITLE};
            // This yields "Pictures/milevio/" with the trailing slash that the exact match needs.
            // The placeholder values set just above are overwritten here.
            selectionArgs[0] = relativePath + File.separator;
            selectionArgs[1] = "milevioUUID";
            Debug.d(tag, selectionArgs[0] + ", " + selectionArgs[1]);
            // A null projection returns all columns, which includes the _ID read below.
            Cursor cursor = contentResolver.query(collection, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    // Appending the row ID to the collection URI gives the per-item content URI
                    // that openInputStream can use.
                    uuidImageUri = ContentUris.withAppendedId(collection, imageId);
                }
                cursor.close();
            }
            long endTime = System.nanoTime();
            // Integer division truncates, so 2,500,000 ns is logged as 2 ms.
            long duration = (endTime - startTime) / 1000000; // 转换为毫秒
            Debug.d(tag, "uri: " + uuidImageUri);
            Debug.d(tag, "函数执行时间: " + duration + " ms");
        } catch (Exception e) {
            Debug.w(e);
        }
        return uuidImageUri;
    }
}
