package de.syrero.android.mindleak.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reading content and naming files in the app's own storage.
 */
public class FileUtils
{
    /**
     * The whole content behind uri, or null when it cannot be opened or read.
     */
    public static byte[] readUri (Context context, Uri uri)
    {
        InputStream is = null;
        try
        {
            is = context.getContentResolver ().openInputStream (uri);
            if (is == null) return null;

            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read (buffer)) >= 0)
            {
                out.write (buffer, 0, len);
            }

            return out.toByteArray ();
        }
        catch (Exception e)
        {
            Log.w ("mindleak", "readUri " + uri, e);
        }
        finally
        {
            if (is != null) try { is.close (); } catch (IOException ignored) {}
        }

        return null;
    }

    /**
     * The file called name in the app's own storage: the app's external files directory while
     * that is mounted, otherwise the internal files directory. The file itself is not created.
     * storage is set to 1 for external and 0 for internal storage.
     */
    public static File getStorageFile (Context context, String name, AtomicInteger storage)
    {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
        {
            dir = context.getExternalFilesDir (null);
        }

        if (dir != null)
        {
            storage.set (1);
        }
        else
        {
            dir = context.getFilesDir ();
            storage.set (0);
        }

        return new File (dir, name);
    }
}
