package app.lifecycle;

import androidx.annotation.NonNull;

import observer.LifecycleObserver;
import util.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class ObserverRegistry implements LifecycleListener {
    /**
     * Observers are held as weak keys, so one that nothing else references can drop out of the set
     * and stop getting callbacks without removeObserver being called.
     */
    public final Set<LifecycleObserver<?>> observers = Collections.newSetFromMap(new WeakHashMap<LifecycleObserver<?>, Boolean>());

    @Override
    public void onStart() {
        for (LifecycleObserver<?> observer : Lists.copyOf(observers)) {
            observer.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifecycleObserver<?> observer : Lists.copyOf(observers)) {
            observer.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (LifecycleObserver<?> observer : Lists.copyOf(observers)) {
            observer.onDestroy();
        }
    }

    public void clear() {
        observers.clear();
    }

    @NonNull
    public List<LifecycleObserver<?>> getObservers() {
        return Lists.copyOf(this.observers);
    }

    public void addObserver(@NonNull LifecycleObserver<?> observer) {
        observers.add(observer);
    }

    public void removeObserver(@NonNull LifecycleObserver<?> observer) {
        observers.remove(observer);
    }
}
