/*
 * Stand-in for React Native's ReactActivity (React Native can't run here): an Activity that creates
 * its ReactActivityDelegate in onCreate and lets the delegate have the app's React host run the
 * component named by getMainComponentName(). JavaScript handles no Back here, so every Back
 * reaches invokeDefaultOnBackPressed(), whose default is the Activity's own Back.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  private ReactActivityDelegate mDelegate;

  /** The name of the JavaScript component to run; null runs none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    // Nessun JavaScript gestisce il tasto Indietro: si passa al comportamento predefinito.
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
