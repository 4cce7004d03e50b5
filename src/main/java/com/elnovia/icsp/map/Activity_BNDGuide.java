/*
 * An empty activity class with no behaviour of its own.
 */
package com.elnovia.icsp.map;

import android.app.Activity;

public class Activity_BNDGuide extends Activity{
}
