package de.syrero.android.mindleak.util;

import android.content.Context;

import de.syrero.android.mindleak.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.giphy.GiphyStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GifFetcherTest {

    @Test
    public void fetchesRandomGifWithCreditsAndGivesNullOnErrors() throws Exception {
        Context ctx = AppHost.start();
        GiphyStandIn giphy = new GiphyStandIn(0);
        giphy.start();
        String endpoint = giphy.getEndpoint();
        // Everything before RANDOM_PATH, that is the server's scheme, host and port; the returned
        // links are expected to lie under it.
        String base = endpoint.substring(0, endpoint.indexOf(GiphyStandIn.RANDOM_PATH));
        try {
            SystemUtils.getPreferences(ctx).edit().putString("giphyEndpoint", endpoint).commit();
            GifFetcher.GifResult gif = GifFetcher.fetchRandomGif(ctx);
            // "GIF8" opens every GIF file, since both the GIF87a and GIF89a signatures begin with
            // it.
            assertEquals("GIF8", new String(gif.data, 0, 4, "US-ASCII"));
            assertTrue(gif.url, gif.url.startsWith(base + "/media/"));
            assertTrue(gif.pageUrl, gif.pageUrl.startsWith(base + "/gifs/"));
            assertTrue(gif.sourcePostUrl, gif.sourcePostUrl.startsWith(base + "/source/"));
            assertEquals("standin", gif.userName);
            assertEquals("127.0.0.1", gif.sourceDomain);

            // an error status (404) and an endpoint that is not JSON
            SystemUtils.getPreferences(ctx).edit().putString("giphyEndpoint", base + "/media/none.gif").commit();
            assertNull(GifFetcher.fetchRandomGif(ctx));
            // This URL answers with GIF bytes rather than JSON, so parsing fails and null comes
            // back.
            SystemUtils.getPreferences(ctx).edit().putString("giphyEndpoint", gif.url).commit();
            assertNull(GifFetcher.fetchRandomGif(ctx));
        } finally {
            giphy.stop();
        }
        // nobody answers
        SystemUtils.getPreferences(ctx).edit().putString("giphyEndpoint", endpoint).commit();
        assertNull(GifFetcher.fetchRandomGif(ctx));
    }
}
