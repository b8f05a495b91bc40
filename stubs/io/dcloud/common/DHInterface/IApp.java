// Stand-in for the DCloud runtime's running app.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IApp {
  Activity getActivity();
}
