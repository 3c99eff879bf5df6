/*
 * Stand-in for androidx.core's FileProvider (androidx.core:core, an AAR this build cannot use).
 * The Uri of a file is content://<authority>/<name of the file's folder>/<file name>.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Any file maps here; androidx throws outside configured roots.
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(file.getParentFile().getName()).appendPath(file.getName()).build();
    }
}
