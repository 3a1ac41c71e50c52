package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/** A simple {@link ResourceTranscoder} implementation that returns the input resource. */
@SuppressWarnings("WeakerAccess")
public class IdentityTranscoder<Z> implements ResourceTranscoder<Z, Z> {
    /**
     * One shared instance serves every type. This works because transcode holds no state and
     * returns its input unchanged.
     */
    public static final IdentityTranscoder<?> INSTANCE = new IdentityTranscoder<>();

    /**
     * Returns a singleton instance of this class for the given types.
     *
     * @param <Z> the resource type and transcode type
     */
    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> get() {
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Nullable
    @Override
    public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
        // Returns the same resource, so nothing is recycled and ownership stays with the caller.
        return toTranscode;
    }
}
