/*
 * The launcher activity takes all its behaviour from BaseActivity.
 */
package app.lastlight.lastlight;

import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity { }
