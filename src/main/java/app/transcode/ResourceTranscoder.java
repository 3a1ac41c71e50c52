package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * Converts resources of one type into resources of another type.
 */
public interface ResourceTranscoder<Z, R> {
    /**
     * Converts a resource of one type into a resource of another type and returns the new
     * resource, or null if the conversion failed.
     *
     * @param toTranscode The resource to transcode.
     * @param options The set of options to apply during the transcode.
     */
    @Nullable
    Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options);
}
