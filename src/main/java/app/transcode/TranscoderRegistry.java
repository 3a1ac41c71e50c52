package app.transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for registering {@link ResourceTranscoder}s for translating an internal data type to a
 * resource type.
 */
public class TranscoderRegistry {
    /**
     * Kept in registration order. Lookups return the first matching entry, so earlier
     * registrations win when several match. This class only touches the list under the instance
     * lock.
     */
    public final List<TranscoderEntry<?, ?>> transcoders = new ArrayList<>();

    /**
     * Returns a {@link ResourceTranscoder} capable of transcoding the given data class to the given
     * resource class.
     *
     * @param dataClass The class representing the data to transcode (e.g.
     *     {@link java.io.InputStream}).
     * @param transcodeClass The class representing the resource to transcode to (e.g.
     *     {@link android.graphics.Bitmap}.
     */
    @NonNull
    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(
            @NonNull Class<Z> dataClass, @NonNull Class<R> transcodeClass) {
     // If we're just trying to convert to the same type, then return the identity transcoder.
        if (transcodeClass.isAssignableFrom(dataClass)) {
            // Checked before any registered entry, so a registered transcoder is never used when
            // the data class already fits the target type.
            return (ResourceTranscoder<Z, R>) IdentityTranscoder.get();
        }

        for (TranscoderEntry<?, ?> entry : transcoders) {
            if (entry.matches(dataClass, transcodeClass)) {
                return (ResourceTranscoder<Z, R>) entry.transcoder;
            }
        }
        // Thrown rather than returning null, so callers need no null check but must make sure a
        // matching registration exists.
        throw new IllegalArgumentException("No transcoder registered to transcode from " + dataClass
                + " to " + transcodeClass);
    }

    /** Returns all classes which we might be able to transcode from dataClass to transcodeClass. */
    @NonNull
    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(
            @NonNull Class<Z> dataClass, @NonNull Class<R> transcodeClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        // Same check as in getTranscoder, so both methods agree on when the identity transcoder
        // applies.
        if (transcodeClass.isAssignableFrom(dataClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }

        for (TranscoderEntry<?, ?> entry : transcoders) {
            if (entry.matches(dataClass, transcodeClass)) {
                // Adds the requested class, not entry.transcodeClass. An empty result means
                // getTranscoder would throw for this pair.
                transcodeClasses.add(transcodeClass);
            }
        }
        return transcodeClasses;
    }

    /**
     * Register a new {@link ResourceTranscoder} to translate the given internal data class into
     * the given resource class.
     *
     * @param dataClass The class of the internal data to transcode from (e.g.
     *     {@link java.io.InputStream} or {@link java.io.File} or
     *     {@link java.nio.ByteBuffer}).
     * @param transcodeClass The class of the resource to transcode to (e.g.
     *     {@link android.graphics.Bitmap}).
     * @param transcoder An {@link ResourceTranscoder} that can convert {@link Z}s to
     *     {@link R}s.
     */
    public synchronized <Z, R> void register(
            @NonNull Class<Z> dataClass,
            @NonNull Class<R> transcodeClass,
            @NonNull ResourceTranscoder<Z, R> transcoder) {
        // Nothing is replaced. Registering the same pair again appends an entry that first-match
        // lookup never reaches.
        transcoders.add(new TranscoderEntry<>(dataClass, transcodeClass, transcoder));
    }

    public static final class TranscoderEntry<Z, R> {
        public final Class<Z> dataClass;
        public final Class<R> transcodeClass;
        public final ResourceTranscoder<Z, R> transcoder;

        public TranscoderEntry(
                @NonNull Class<Z> dataClass,
                @NonNull Class<R> transcodeClass,
                @NonNull ResourceTranscoder<Z, R> transcoder) {
            this.dataClass = dataClass;
            this.transcodeClass = transcodeClass;
            this.transcoder = transcoder;
        }

        /**
         * The data side accepts subclasses of the registered data class. Example: an entry from
         * Drawable to BitmapDrawable matches a request from BitmapDrawable to Drawable.
         */
        public boolean matches(@NonNull Class<?> dataClass, @NonNull Class<?> transcodeClass) {
            // TranscodeClass can be a supertype of this.transcodeClass
            return this.dataClass.isAssignableFrom(dataClass)
                    && transcodeClass.isAssignableFrom(this.transcodeClass);
        }
    }
}
