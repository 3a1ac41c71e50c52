package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import resource.Resource;

import options.Options;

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
