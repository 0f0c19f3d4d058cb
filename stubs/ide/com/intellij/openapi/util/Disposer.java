// Stand-in for the IntelliJ Platform (IDE host): a tree of disposables; disposing a parent disposes
// what was registered under it first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

  private Disposer() {}

  public static Disposable newDisposable() {
    return new Disposable() {
      @Override public void dispose() {}
    };
  }

  public static synchronized void register(Disposable parent, Disposable child) {
    CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  public static void dispose(Disposable d) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      children = CHILDREN.remove(d);
    }
    if (children != null) {
      for (Disposable c : children) dispose(c);
    }
    d.dispose();
  }
}
