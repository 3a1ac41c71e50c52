/*
 * Turns a drawable into bytes by branching on its runtime type. A BitmapDrawable's bitmap is
 * wrapped in a pooled bitmap resource and handed to the bitmap transcoder. A GIF drawable goes to
 * the GIF transcoder as the same resource object. Any other drawable type yields null, which
 * callers of transcode must handle.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/** An {@link ResourceTranscoder} that transcodes Drawables into byte[]s using the given transcoder. */
public final class DrawableBytesTranscoder
    implements ResourceTranscoder<Drawable, byte[]> {
  /**
   * Passed to BitmapResource.obtain, so the wrapped bitmap goes back to this pool when that
   * resource is recycled.
   */
  public final BitmapPool bitmapPool;
  public final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
  public final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

  public DrawableBytesTranscoder(
      @NonNull BitmapPool bitmapPool,
      @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
      @NonNull ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static Resource<GifDrawable> castToGif(@NonNull Resource<Drawable> toCast) {
    // Only called once the drawable is known to be a GifDrawable
    return (Resource<GifDrawable>) (Resource) toCast;
  }

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode, @NonNull Options options) {
    Drawable drawable = toTranscode.get();
    if (drawable instanceof BitmapDrawable) {
      return bitmapTranscoder.transcode(
          BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
    } else if (drawable instanceof GifDrawable) {
      // The original resource is cast rather than wrapped, so the GIF transcoder receives the same
      // resource object.
      return gifTranscoder.transcode(castToGif(toTranscode), options);
    } else {
      return null;
    }
  }
}
