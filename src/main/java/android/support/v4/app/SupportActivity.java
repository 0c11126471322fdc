/*
 * Activity base that owns a LifecycleRegistry, reports it as its Lifecycle and routes key events
 * through KeyEventDispatcher. Subclasses must call super.onCreate and super.onSaveInstanceState,
 * since the ReportFragment injection and the CREATED mark happen there.
 */
package android.support.v4.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ReportFragment;
import android.os.Bundle;
import android.support.v4.view.KeyEventDispatcher;
import android.view.KeyEvent;
import android.view.View;

public class SupportActivity extends Activity implements
        LifecycleOwner,
        KeyEventDispatcher.Component {
    public LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        // Reaches Activity's own dispatchKeyEvent and skips the override below, which hands this
        // activity to KeyEventDispatcher as its component.
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The decor-view check runs first. A true result consumes the event before the fallback or
        // the superclass sees it.
        View decorView = getWindow().getDecorView();
        if (decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
            return true;
        }
        return KeyEventDispatcher.dispatchKeyEvent(this, decorView, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        if (decorView != null && KeyEventDispatcher.dispatchBeforeHierarchy(decorView, event)) {
            return true;
        }
        // Shortcuts that nothing consumed go straight to Activity, not through the
        // KeyEventDispatcher fallback used for plain key events.
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the window and fragment manager exist when ReportFragment
        // is added.
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This runs before the superclass call, so it takes effect before the Bundle is written.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }
}
