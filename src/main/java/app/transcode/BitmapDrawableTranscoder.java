package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s into {@link BitmapDrawable}
 * resources using the given resources.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
    public final Resources resources;

    /**
     * Constructs a new {@link BitmapDrawableTranscoder} that will convert the transcoded {@link Bitmap}
     * into {@link android.graphics.drawable.BitmapDrawable}s using the given resources.
     *
     * @param resources Used to create new {@link BitmapDrawable}s.
     */
    public BitmapDrawableTranscoder(@NonNull Resources resources) {
        // Checked here so a null fails at construction rather than on the first transcode.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Nullable
    @Override
    public Resource<BitmapDrawable> transcode(@NonNull Resource<Bitmap> toTranscode,
            @NonNull Options options) {
        // Unlike the byte transcoder, toTranscode is handed on rather than recycled here.
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
