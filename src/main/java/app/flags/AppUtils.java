/*
 * Stateless static helpers used across the app: banner ad sizing from screen width, Bitmap
 * conversions and scaling, a blocking store-page scrape for an app description, screen-opening
 * intents, a usage-stats permission check, clipboard copy and error reporting by toast. The
 * methods share no state. The open and share helpers launch with NEW_TASK and CLEAR_TASK, suppress
 * the transition when they hold an Activity, and print and swallow any exception.
 */
package app.flags;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdSize;

import app.history.AppExecutors;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

import net.raltatia.app_history.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * ユーティリティークラス
 */
public class AppUtils {

    /**
     * 画面幅から取得する広告表示サイズを取得します
     *
     * @param context コンテキスト
     * @return 広告表示サイズ
     */
    @NonNull
    public static AdSize getAdSize(@NonNull Context context) {
        // ディスプレイの表示幅サイズを取得
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Width in density-independent pixels, truncated by the cast; for example, 1080 px at
        // density 2.625 gives 411.4, passed as 411. It uses the system display metrics, not those
        // of the context.
        double widthDp = displayMetrics.widthPixels / displayMetrics.density;
        // 広告サイズを取得
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) widthDp);
    }

    /**
     * Bitmap を byte 配列に変換します。
     *
     * @param bitmap 変換する Bitmap オブジェクト
     * @return 変換後の byte 配列
     */
    public static byte[] bitmapToBytes(@Nullable Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; bytesToBitmap can decode the
        // result back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * byte 配列を Bitmap クラスに変換します。
     *
     * @param bytes 変換する byte 配列
     * @return 変換後の Bitmap クラス
     */
    public static Bitmap bytesToBitmap(@Nullable byte[] bytes) {
        if (bytes == null) return null;
        // Returns null when the bytes are not a decodable image; null input also gives null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Drawable を Bitmap クラスに変換します
     *
     * @param drawable 変換する Drawable クラス
     * @return 変換後の Bitmap クラス
     */
    @Nullable
    public static Bitmap drawableToBitmap(@Nullable Drawable drawable) {
        try {
            // Returns the drawable's backing Bitmap directly.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }

            // Other drawables are drawn at their intrinsic size. One without an intrinsic size
            // reports -1, so createBitmap throws and the catch returns null, as it does for a null
            // drawable.
            final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, or draw() would paint at whatever bounds the drawable
            // already had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;

        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Google Play ストア画面からアプリの概要を取得します。
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @return アプリの概要
     */
    @Nullable
    public static String fetchStoreDescription(@NonNull Context context, @NonNull String packageName) {
        // Performs blocking network I/O through Jsoup, so it has to run off the main thread. Any
        // failure, including the platform's main-thread network error, is printed and null is
        // returned.
        try {
            // ドキュメント取得
            Document doc = Jsoup.connect(String.format(context.getString(R.string.url_google_play), packageName)).get();
            // 概要取得
            if (doc != null) {
                Elements elements = doc.select("div[itemprop=description]");
                // Uses the second matching element, so fewer than two matches yield null.
                if (elements != null && elements.size() > 1) {
                    // Line breaks survive text extraction by swapping <br> for a marker before
                    // parsing and the marker for a newline after; text() would otherwise collapse
                    // them into spaces.
                    return Jsoup.parse(elements.get(1).html().replaceAll("<br>", "br2n")).text().replaceAll("br2n", "\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PendingIntent.getActivity() に指定するフラグを取得します
     *
     * @return Android 6.0以降の場合: PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
     * Android 6.0未満の場合: PendingIntent.FLAG_UPDATE_CURRENT
     */
    public static int getPendingIntentFlags() {
        int flags;
        // FLAG_IMMUTABLE is added from API 23, while older versions get UPDATE_CURRENT alone.
        // UPDATE_CURRENT makes a reused request code replace the old extras.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return flags;
    }

    /**
     * アプリ詳細画面を表示します。
     *
     * @param activity アクティビティ
     * @param packageName パッケージ名
     */
    public static void openAppSettings(@NonNull final Activity activity,
                                       @NonNull final String packageName) {
        try {
            // The package: URI selects which app's details page opens.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName));
            // CLEAR_TASK takes effect only together with NEW_TASK; the pair starts the target in a
            // fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            // Passing 0 for both disables the enter and exit animations.
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * マーケットアプリを起動して指定したアプリのページを開きます。
     * @param context コンテキスト
     * @param packageName パッケージ名
     */
    public static void openMarketApp(@NonNull Context context,
                               @NonNull String packageName) {
        try {
            // The package name fills the format specifier of the market URL resource.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(context.getString(R.string.url_market_app), packageName)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            // Only an Activity can override its transition; a plain Context skips this step.
            if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 開発者ページを開きます。
     *
     * @param context コンテキスト
     * @param developerId 開発者 ID
     */
    public static void openDeveloperPage(@NonNull Context context, @NonNull String developerId) {
        try {
            // Same flow as openMarketApp, with the developer id placed in the developer URL
            // format.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(context.getString(R.string.url_market_developer), developerId)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * マーケットページを開きます。
     *
     * @param activity アクティビティ
     * @param packageName パッケージ名
     */
    public static void openMarketPage(@NonNull Activity activity, @NonNull String packageName) {
        try {
            // Same flow with the store page format. An Activity is required here, so the
            // transition is always suppressed.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(activity.getString(R.string.url_market), packageName)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * プライバシーポリシーを表示します。
     *
     * @param context コンテキスト
     */
    public static void openPrivacyPolicy(@NonNull Context context) {
        try {
            // The policy URL is used as stored, without formatting.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.url_privacy_policy)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * アプリの紹介メッセージを送信する画面を表示します。
     *
     * @param activity アクティビティ
     * @param appName アプリ名
     * @param packageName パッケージ名
     */
    public static void shareApp(final Activity activity, String appName, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The shared text is the app name, a space, then the store page URL for the package.
            intent.putExtra(Intent.EXTRA_TEXT
                    , appName + " " + String.format(activity.getString(R.string.url_google_play), packageName));
            // The chooser wraps the SEND intent and the task flags go on the chooser itself; a
            // null title leaves the system's default title.
            intent = Intent.createChooser(intent, null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Twitterプロフィール画面を表示します
     *
     */
    public static void openTwitterProfile(Context context, String userId) {
        try {
            // Same flow as the other URL helpers, with the user id placed in the profile URL
            // format.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(context.getString(R.string.url_twitter_profile), userId)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            if (context instanceof Activity) ((Activity) context).overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 2つの String 配列を比較します。
     *
     * @param array1 文字列配列1
     * @param array2 文字列配列2
     * @return true : 文字列配列が異なる, false : 文字列配列が同じ
     */
    public static boolean isDifferent(@Nullable String[] array1, @Nullable String[] array2) {
        // Arrays.equals settles the quick cases: equal order and contents, or both null, go
        // straight to false.
        if (!Arrays.equals(array1, array2)) {
            // One null and one non-null array, or different lengths, count as different.
            if ((array1 == null) || (array2 == null)) return true;
            if (array1.length != array2.length) return true;
            // Order is ignored, and each element must appear somewhere in the other array. Counts
            // are not compared, so {"a","a","b"} and {"a","b","b"} are reported as the same.
            for (String element : array1) {
                if (!Arrays.asList(array2).contains(element)) return true;
            }
            for (String element : array2) {
                if (!Arrays.asList(array1).contains(element)) return true;
            }
        }
        return false;
    }

    /**
     * 使用状況データアクセス権限をユーザが許可しているかをチェックします
     *
     * @param context コンテキスト
     * @return true: 使用状況データアクセス権限あり, false: 使用状況データアクセス権限なし
     */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Objects.requireNonNull(appOpsManager);
        int mode;
        int uid = android.os.Process.myUid();
        // unsafeCheckOpNoThrow is used from API 29, where checkOpNoThrow is deprecated; both
        // report the mode without throwing.
        mode = ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) ?
                appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName()) :
                appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName()));
        // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode return false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * 例外が発生したらエラーメッセージをトーストで表示します
     *
     * @param context コンテキスト
     * @param e       例外オブジェクト
     */
    private static void showToast(final Context context, final Exception e) {
    	// Shows the exception message as a long toast. It needs a thread with a Looper, which
    	// logAndShowError provides.
    	Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
	}

	/**
     * 例外が発生したらエラーログを出力します
     *
     * @param context コンテキスト
     * @param e       例外オブジェクト
     */
    public static void logAndShowError(final Context context, final Exception e) {
        // A null exception does nothing.
        if (e != null) {
            try {
            	e.printStackTrace();
                // エラーメッセージをトーストで表示する
                if (!TextUtils.isEmpty(e.getMessage())) {
                	// The toast is posted to the main-thread executor so worker threads can report
                	// errors; exceptions with a null or empty message are only printed.
                	AppExecutors.getInstance().getMainThreadExecutor().execute(() -> showToast(context, e));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Bitmap から指定した幅と指定した高さの Bitmap を取得します。
     *
     * @param bitmap       Bitmap
     * @param maxWidth  幅
     * @param maxHeight 高さ
     * @return Bitmap
     */
    public static Bitmap scaleBitmap(@Nullable Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) return null;
        // 元画像のサイズを取得
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Returned unchanged only when both sides are strictly below the limits; a side equal to
        // its limit still goes through createBitmap with scale 1.
        if ((width < maxWidth) && (height < maxHeight)) return bitmap;
        // 縮小後のサイズを計算
        float widthScale = ((float) maxWidth) / width;
        float heightScale = ((float) maxHeight) / height;
        // The smaller ratio keeps the aspect ratio and fits both limits. For example, 400x200 into
        // 100x100 gives ratios 0.25 and 0.5, so the scale is 0.25 and the result is 100x50. The
        // scale never exceeds 1 here.
        float scale = Math.min(widthScale, heightScale);
        // 画像を縮小
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The filter argument true smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * 指定したアプリケーションを起動します
     *
     * @param activity    アクティビティ
     * @param packageName パッケージ名
     */
    public static void launchApp(Activity activity, String packageName) {
        // Null when the package is not installed or has no launcher entry, which leads to the
        // failure toast.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            Toast.makeText(activity, R.string.msg_run_app_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * テキストをクリップボードにコピーします
     *
     * @param context コンテキスト
     * @param label   クリップのラベル
     * @param text    コピーするテキスト
     */
    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);
        // When the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
            // コピーしたことを表示
            Toast.makeText(context, R.string.msg_clipboard_copy, Toast.LENGTH_SHORT).show();
        }
    }

}
