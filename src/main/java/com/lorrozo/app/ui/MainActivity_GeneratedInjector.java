package com.lorrozo.app.ui;

/**
 * Hilt calls this to fill MainActivity's injected fields before use.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
