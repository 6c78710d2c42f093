/*
 * An empty activity that ActivityFirst's start button is expected to open.
 */
package us.AlreZa.Thermometer;

import android.app.Activity;

public class ActivityCalibration extends Activity {
}
