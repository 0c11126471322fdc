package a.g.d;

import a.g.k.k;
import a.k.h;
import a.k.i;
import a.k.p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class d_2 extends Activity implements
        h,
        a.g.k.c_2.a_2 {
    public i b_4 = new i(this);

    @Override
    public boolean a(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The decor-view check runs first. A true result consumes the event before the fallback or
        // the superclass sees it.
        View decorView = getWindow().getDecorView();
        if (decorView != null && k.b(decorView, event)) {
            return true;
        }
        return a.g.k.c_2.a(this, decorView, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        if (decorView != null && k.b(decorView, event)) {
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p.a(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This runs before the superclass call, so it takes effect before the Bundle is written.
        b_4.a(a.k.e.b_2.CREATED);
        super.onSaveInstanceState(outState);
    }
}
