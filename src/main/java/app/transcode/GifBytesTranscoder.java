package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import resource.Resource;

import options.Options;

import util.ByteBufferUtil;

import bytes.BytesResource;

import gif.GifDrawable;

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
