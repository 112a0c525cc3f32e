// Stand-in for AndroidX FileProvider (host: Robolectric); only the members this app calls.
package androidx.core.content;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shares files under the roots named in the provider's android.support.FILE_PROVIDER_PATHS
 * meta-data (cache-path and files-path) as content://authority/name/relative-path uris.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final String[] DEFAULT_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * The content uri for a file under one of the configured roots; IllegalArgumentException
     * for any other file.
     */
    public static Uri getUriForFile(Context context, File file) {
        // AndroidX's getUriForFile also takes the authority to use. This one always uses the first
        // authority of the provider's manifest entry, and it rereads the manifest on every call
        // instead of caching the roots per authority.
        Roots roots = new Roots(context);
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots.byName.entrySet()) {
            String rootPath = root.getValue().getPath();
            if ((path.equals(rootPath) || path.startsWith(rootPath + "/"))
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.substring(Math.min(path.length(), best.getValue().getPath().length() + 1));
        return new Uri.Builder().scheme("content").authority(roots.authority)
                .encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/")).build();
    }

    /**
     * AndroidX's FileProvider also overrides attachInfo to throw SecurityException unless the
     * provider is not exported and grants uri permissions; this stub has no such check.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        String[] columns = projection != null ? projection : DEFAULT_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        // AndroidX keeps only the DISPLAY_NAME and SIZE columns asked for; here any other
        // requested column stays in the cursor with a null value.
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileFor(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }

    /** Maps a uri back to its file; SecurityException when it leaves its root. */
    private File fileFor(Uri uri) {
        String path = uri.getEncodedPath();
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File root = new Roots(getContext()).byName.get(Uri.decode(path.substring(1, slash)));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file;
        try {
            file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!file.getPath().startsWith(root.getPath() + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /** The authority and the named roots, read from this provider's manifest entry. */
    private static final class Roots {
        final String authority;
        final Map<String, File> byName = new LinkedHashMap<>();

        Roots(Context context) {
            PackageManager pm = context.getPackageManager();
            ProviderInfo info;
            try {
                info = pm.getProviderInfo(new ComponentName(context, FileProvider.class), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("FileProvider is not declared in the manifest", e);
            }
            authority = info.authority.split(";")[0];
            try (XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_PATHS)) {
                if (parser == null) {
                    throw new IllegalArgumentException("Missing " + META_DATA_PATHS + " meta-data");
                }
                for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    File base = null;
                    if ("cache-path".equals(parser.getName())) {
                        base = context.getCacheDir();
                    } else if ("files-path".equals(parser.getName())) {
                        base = context.getFilesDir();
                    }
                    // AndroidX also reads root-path and the external path tags, and it throws on
                    // an empty name. Here other tags are skipped, and a missing name is stored
                    // under a null key.
                    if (base != null) {
                        String path = parser.getAttributeValue(null, "path");
                        File root = path == null ? base : new File(base, path);
                        byName.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                throw new IllegalArgumentException("Failed to parse " + META_DATA_PATHS + " meta-data", e);
            }
        }
    }
}
