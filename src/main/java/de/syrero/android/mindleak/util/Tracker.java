/*
 * A process-wide singleton, created lazily under the class lock. Its constructor and track method
 * are empty, so calls to track have no effect.
 */
package de.syrero.android.mindleak.util;

import android.content.Context;

public class Tracker
{
    public static Tracker instance;

    public static Tracker getInstance (Context ctx)
    {
        synchronized (Tracker.class)
        {
            if (instance == null)
            {
                instance = new Tracker (ctx);
            }

            return instance;
        }
    }

    public Tracker (Context ctx)
    {
    }

    public void track (String screen, String action)
    {
    }
}
