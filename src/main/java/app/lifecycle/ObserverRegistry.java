/*
 * Holds a weakly referenced set of Glide targets and forwards start, stop and destroy events to
 * each of them. A target drops out once it is only weakly reachable.
 */
package app.lifecycle;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class ObserverRegistry implements LifecycleListener {
    /**
     * With weak keys, registering a target does not keep it alive.
     */
    public final Set<Target<?>> observers = Collections.newSetFromMap(new WeakHashMap<Target<?>, Boolean>());

    @Override
    public void onStart() {
        // Iterating over a snapshot lets an observer add or remove targets during its callback.
        for (Target<?> observer : Util.getSnapshot(observers)) {
            observer.onStart();
        }
    }

    @Override
    public void onStop() {
        for (Target<?> observer : Util.getSnapshot(observers)) {
            observer.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (Target<?> observer : Util.getSnapshot(observers)) {
            observer.onDestroy();
        }
    }

    public void clear() {
        observers.clear();
    }

    @NonNull
    public List<Target<?>> getObservers() {
        // Returns a copy, so callers can change the registry while looping over the list.
        return Util.getSnapshot(this.observers);
    }

    public void addObserver(@NonNull Target<?> observer) {
        observers.add(observer);
    }

    public void removeObserver(@NonNull Target<?> observer) {
        observers.remove(observer);
    }
}
