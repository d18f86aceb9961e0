package com.norvavel.flashcards.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

    /**
     * Intentに適切なUriPermissionを付ける.
     *
     * @param context コンテキスト
     * @param intent intent
     */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static public void addUriPermission(Context context, Intent intent) {
		boolean isKitkatPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; 
		boolean isFromDownload = intent.getData().toString().startsWith("content://downloads/");
		boolean isFromFileApps = intent.getData().toString().startsWith("file://");
		Log.d(TAG, "DATA : " + intent.getData().toString());
		if (isFromDownload || isFromFileApps) {
			Log.d(TAG, "OLD STYLE URI : NO PERMISSION FOR KITKAT");
		} else {
			if (isKitkatPlus){
				// Only the read and write grant bits carried by the Intent are kept, since those
				// are the flags takePersistableUriPermission accepts.
				int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				context.getContentResolver().takePersistableUriPermission(intent.getData(), takeFlags);
				Log.d(TAG, "ADD PERMISSION FOR KITKAT");
			} else {
				Log.d(TAG, "THIS IS OK ? : NO PERMISSION FOR KITKAT");
			}
		}
	}
    public static String getPackageNameFromPid(Context context, int pid) {
        String packageName = null;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the processName of the first running process whose pid matches, or null when
        // none does.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                packageName = info.processName;
                break;
            }
        }
        return packageName;
    }
    public static void setPreference(Context context, String key, String value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the value is stored when this method returns.
        prefs.edit().putString(key,value).commit();
    }
    public static String getPreference(Context context, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }
    public static void dumpObject(Context context, Object object) {
        // The reflection dump lists each field on its own line; the same text goes to the log and
        // to a short toast.
        Log.d("Utils#dumpObject : " + object.toString(), ToStringBuilder.reflectionToString(object, ToStringStyle.MULTI_LINE_STYLE));
        Utils.appearToast(context, "Utils#dumpObject : " + object.toString() + "\n" + ToStringBuilder.reflectionToString(object, ToStringStyle.MULTI_LINE_STYLE));
    }
    public static void appearToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }
    public static String[] toStringArray(List<String> lists) {
        String[] strList = new String[lists.size()];
        for (int i=0;i<lists.size();i++) {
            strList[i] = lists.get(i);
        }
        return strList;
    }
    /**
     * content形式URIから_dataカラムのファイルパスを取得する.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            // Throws IllegalArgumentException when the provider has no _data column; the finally
            // block still closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Null when no row matches, e.g. for a deleted media item.
            return cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * "file://"形式のURIを
     * content://.../nnn形式に変換する関数。
     * @param context コンテキスト
     * @param srcUri 変換元URI
     * @return Content形式URI
     */
    private static Uri fileUri2contentUri(Context context, Uri srcUri) {
        Uri dstUri = null;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.ImageColumns._ID
        };
        String sel = MediaStore.Images.Media.DATA + " LIKE ?";
        String[] selArgs = {srcUri.getPath()};

        ContentResolver contentResolver = context.getContentResolver();

        try (Cursor cur = contentResolver.query(baseUri, projection, sel, selArgs, null)) {
            //カーソルを利用して情報取得
            cur.moveToFirst();
            int columnIndex = cur.getColumnIndex(projection[0]);
            long id = cur.getLong(columnIndex);
            // For example, a row with _ID 42 yields the base images URI followed by "/42". Any
            // exception, including a query with no matching row, is logged and leaves the result
            // null.
            dstUri = Uri.parse(baseUri.toString() + "/" + id);
        } catch (Exception e) {
            Log.d("fileUri2contentUri", "file://からcontent://形式変換中にエラー", e);
        }
        return dstUri;
    }
    /**
     * DocumentsContractsで利用されるドキュメントIDから、文字列に対応するIDを取得する.
     * @param data 対象文字列
     * @param target 取得対象
     * @return docIdの該当文字列
     */
    public static String getDocIdString(String data, String target) {

        String ret = "";
        // Entries are "key=value" pairs separated by semicolons; a later matching key overwrites
        // an earlier one, and no match returns "". For example, data "a=1;b=2" with target "b"
        // gives "2".
        for (String value : data.split(";")) {
            // NUMBERやKEYなどが変える
            if (value.split("=")[0].equals(target)) {
                ret = value.split("=")[1];
            }
        }
        return ret;

    }

    /**
     * サイズ指定でBitmapを取得する
     * @param context コンテキスト
     * @param file 対象ファイルパス
     * @param sizeMax 幅・高さのうち大きい方
     * @return 指定したサイズの倍数に収まる縮小サイズのBitmap
     */
    public static Bitmap resizeImage(Context context, String file, int sizeMax) {
        Bitmap image = null;
        InputStream is = null;
        BitmapFactory.Options ops = null;
        /*
         * 画像サイズ取得
         */
        try {
            is = context.getContentResolver().openInputStream(Uri.parse(file));

            ops = new BitmapFactory.Options();
            // Decodes only the dimensions into outWidth and outHeight without allocating pixels;
            // that read consumes the stream, so it is reopened for the real decode.
            ops.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, ops);

            Log.d("image", "Original Image Size: " + ops.outWidth + " x " + ops.outHeight);

            is.close();

        }catch(Exception e) {
            e.printStackTrace();
        }

        /*
         * 画像の生成
         */
        try {

            is = context.getContentResolver().openInputStream(Uri.parse(file));

            //縮小する割合
            float sampleWidth = (float)ops.outWidth / (float)sizeMax;
            float sampleHeight = (float)ops.outHeight / (float)sizeMax;

            // Downscaling happens only when both sides exceed twice sizeMax; otherwise the
            // full-size image is decoded.
            if(sampleWidth > 2 && sampleHeight > 2) {
                // A fresh Options object drops inJustDecodeBounds so this decode returns pixels.
                ops = new BitmapFactory.Options();
                int roughScale = (int)Math.floor(sampleWidth);

                // Picks the largest power of two not above the width ratio: a 4000-pixel-wide
                // image with sizeMax 1000 gives ratio 4, so inSampleSize becomes 4 and the width
                // decodes to 1000.
                for(int i = 2; i <= roughScale; i*=2) {
                    ops.inSampleSize = i;
                }

                image = BitmapFactory.decodeStream(is, null, ops);

                Log.d("image", "Sample Size: 1/" + ops.inSampleSize);
            }else {
                image = BitmapFactory.decodeStream(is);
            }

            is.close();

        }catch(Exception e) {

            // A failure in either step leaves image null; if the bounds could not be read, ops
            // stays null and this block fails as well.
            e.printStackTrace();
        }
        return image;
    }
}
