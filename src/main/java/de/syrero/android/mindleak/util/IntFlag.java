package de.syrero.android.mindleak.util;

/**
 * An int value with a done marker; equals compares the value with another IntFlag or an Integer.
 */
public class IntFlag
{
    public int value;

    public boolean done;

    public IntFlag (int value)
    {
        this.value = value;
    }

    public int getValue ()
    {
        return value;
    }

    public boolean isDone ()
    {
        return done;
    }

    public void markDone ()
    {
        done = true;
    }

    /**
     * Compares only value and ignores done. An Integer with the same value also counts as equal.
     */
    @Override
    public boolean equals (Object o)
    {
        if (o instanceof IntFlag)
        {
            return (((IntFlag)o).value == value);
        }

        if (o instanceof Integer)
        {
            return (((Integer)o) == value);
        }

        return false;
    }

    /**
     * The value, as equals compares it, and as Integer hashes it.
     */
    @Override
    public int hashCode ()
    {
        return value;
    }
}
