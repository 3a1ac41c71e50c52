/*
 * Fills a TranscoderRegistry with three transcoders and checks that a lookup by resource class and
 * target class gives a working conversion. Bitmap becomes JPEG bytes, bitmap becomes a
 * BitmapDrawable, and any Drawable becomes bytes: a bitmap drawable as JPEG, a GIF drawable as its
 * original file. A lookup with the same class on both sides hands back the input. A pair that was
 * never registered throws.
 */
package app.transcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import de.syrero.android.mindleak.AppHost;
import de.syrero.android.mindleak.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class TranscoderRegistryTest {

    private Context context;
    /**
     * BitmapPoolAdapter keeps no bitmaps, so each BitmapResource here is backed by the bitmap
     * passed in.
     */
    private final BitmapPool pool = new BitmapPoolAdapter();
    private final TranscoderRegistry registry = new TranscoderRegistry();

    @Before
    public void setUp() {
        context = AppHost.start();
        registry.register(Bitmap.class, byte[].class, new BitmapBytesTranscoder());
        registry.register(Bitmap.class, BitmapDrawable.class, new BitmapDrawableTranscoder(context.getResources()));
        // The drawable transcoder is built from one bitmap transcoder and one GIF transcoder,
        // which match the two drawable kinds checked below.
        registry.register(Drawable.class, byte[].class,
                new DrawableBytesTranscoder(pool, new BitmapBytesTranscoder(), new GifBytesTranscoder()));
    }

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
    }

    /**
     * The first two bytes must be the JPEG start-of-image marker. A bounds-only decode then
     * confirms that the 30 by 20 size from bitmap() survived encoding.
     */
    private static void assertJpeg(byte[] bytes) {
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        assertEquals(30, bounds.outWidth);
        assertEquals(20, bounds.outHeight);
    }

    private byte[] rawGif() throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.example_gif)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the raw resource in 4096-byte chunks until read returns no more data.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void transcodesThroughTheRegisteredTranscoders() throws Exception {
        Options options = new Options();
        BitmapResource bitmap = BitmapResource.obtain(bitmap(), pool);
        // With Bitmap to Bitmap the registry returns the very resource object it was given.
        assertSame(bitmap, registry.getTranscoder(Bitmap.class, Bitmap.class).transcode(bitmap, options));

        assertJpeg(registry.getTranscoder(Bitmap.class, byte[].class).transcode(BitmapResource.obtain(bitmap(), pool), options).get());

        Bitmap source = bitmap();
        BitmapDrawable drawable = registry.getTranscoder(Bitmap.class, BitmapDrawable.class)
                .transcode(BitmapResource.obtain(source, pool), options).get();
        // The drawable must wrap the source bitmap itself, not a copy.
        assertSame(source, drawable.getBitmap());

        ResourceTranscoder<Drawable, byte[]> drawableBytes = registry.getTranscoder(Drawable.class, byte[].class);
        assertJpeg(drawableBytes.transcode(new SimpleResource<Drawable>(new BitmapDrawable(context.getResources(), bitmap())), options).get());

        byte[] gifBytes = rawGif();
        GifHeader header = new GifHeaderParser().setData(gifBytes).parseHeader();
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(pool), header, ByteBuffer.wrap(gifBytes));
        // The GifDrawable is built over the parsed header and the raw bytes, with a plain bitmap
        // as its first frame.
        GifDrawable gif = new GifDrawable(context, decoder, UnitTransformation.<Bitmap>get(), header.getWidth(), header.getHeight(), bitmap());
        // For a GIF the result must equal the bytes the drawable was built from, byte for byte,
        // not a re-encoding.
        assertArrayEquals(gifBytes, drawableBytes.transcode(new SimpleResource<Drawable>(gif), options).get());
    }

    @Test
    public void unregisteredPairsAndOtherDrawables() {
        // Drawable to Bitmap was never registered, so the lookup throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> registry.getTranscoder(Drawable.class, Bitmap.class));
        // the Drawable entry also serves a subclass, but yields nothing for a drawable without bitmap or GIF
        assertNull(registry.getTranscoder(ColorDrawable.class, byte[].class)
                .transcode(new SimpleResource<ColorDrawable>(new ColorDrawable(0xff00ff00)), new Options()));
    }
}
