package de.syrero.android.mindleak.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks GIPHY's random-GIF endpoint for one GIF and downloads its image. The endpoint is the
 * preference "giphyEndpoint" (GIPHY's own by default), so runs and tests can point it at a local
 * stand-in. No API key is sent; one can be put into the endpoint setting as a query parameter.
 */
public class GifFetcher
{
    public static final String DEFAULT_ENDPOINT = "https://api.giphy.com/v1/gifs/random";

    public static class GifResult
    {
        public byte[] data;
        public String url;
        public String pageUrl;
        public String userName;
        public String sourceDomain;
        public String sourcePostUrl;
    }

    /**
     * Blocking network calls. Any failure (no answer, an error status, unexpected JSON) gives null.
     */
    public static GifResult fetchRandomGif (Context context)
    {
        String endpoint = SystemUtils.getPreferences (context).getString ("giphyEndpoint", DEFAULT_ENDPOINT);

        try
        {
            JSONObject gif = new JSONObject (new String (download (endpoint), "UTF-8")).getJSONObject ("data");

            GifResult result = new GifResult ();
            result.url = gif.getJSONObject ("images").getJSONObject ("fixed_height").getString ("url");
            result.pageUrl = gif.optString ("url");
            result.userName = gif.optString ("username");
            result.sourceDomain = gif.optString ("source_tld");
            result.sourcePostUrl = gif.optString ("source_post_url");
            result.data = download (result.url);

            return result;
        }
        catch (Exception e)
        {
            Log.w ("mindleak", "fetchRandomGif " + endpoint, e);
        }

        return null;
    }

    private static byte[] download (String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection ();
        connection.setConnectTimeout (15000);
        connection.setReadTimeout (15000);

        try
        {
            InputStream is = connection.getInputStream ();
            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            byte [] buf = new byte[16 * 1024];

            try
            {
                while (true)
                {
                    int read = is.read (buf);

                    if (read < 0) break;

                    out.write (buf, 0, read);
                }
            }
            finally
            {
                is.close ();
            }

            return out.toByteArray ();
        }
        finally
        {
            connection.disconnect ();
        }
    }
}
