/*
 * Holds one weak view reference and a list of weak view references; the single reference can only
 * be set, while the list has both a setter and a getter.
 */
package com.bralavo.d.c;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public final class a_2 {
  private WeakReference<View> viewRef;
  private List<WeakReference<View>> viewRefs;

  public final void a(WeakReference<View> viewRef) {
    this.viewRef = viewRef;
  }

  public final List<WeakReference<View>> a() {
    return viewRefs;
  }

  public final void a(List<WeakReference<View>> viewRefs) {
    this.viewRefs = viewRefs;
  }
}
