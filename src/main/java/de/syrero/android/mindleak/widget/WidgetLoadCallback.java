package de.syrero.android.mindleak.widget;

/**
 * Told by a Loadable once its content is ready to be shown.
 */
public interface WidgetLoadCallback {

  void loadingDone();
}
