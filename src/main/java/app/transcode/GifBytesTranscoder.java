package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.util.ByteBufferUtil;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that transcodes GIF Drawables into byte arrays by
 * obtaining the original bytes of the GIF from the {@link GifDrawable}.
 */
public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode, @NonNull Options options) {
        final GifDrawable gifData = toTranscode.get();
        // Returns the GIF's original encoded bytes from its buffer, so nothing is re-encoded. The
        // input resource is not recycled.
        return new BytesResource(ByteBufferUtil.toBytes(gifData.getBuffer()));
    }
}
