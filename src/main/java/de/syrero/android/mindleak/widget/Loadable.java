package de.syrero.android.mindleak.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A fragment that loads its content before it is shown, as LoadingFragmentActivity drives it:
 * init with the saved state, start the loading (which calls loadingDone on the callback when it
 * is finished), and saveState into the activity's saved state.
 */
public interface Loadable {

  void init(Bundle savedInstanceState);

  void start(Context context, Intent intent, WidgetLoadCallback callback);

  void saveState(Bundle outState);
}
