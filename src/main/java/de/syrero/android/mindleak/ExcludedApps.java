/*
 * Supplies a constant array of package names to every class that implements the interface.
 */
package de.syrero.android.mindleak;

/**
 * Fixed values.
 */
public interface ExcludedApps {

  String[] excludedPackages = new String[]{"coffee1",
      "coffee3"};
}
