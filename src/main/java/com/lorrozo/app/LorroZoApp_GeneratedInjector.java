package com.lorrozo.app;

/**
 * Members-injection entry for the application object; SingletonC implements it.
 */
public interface LorroZoApp_GeneratedInjector {
  void injectLorroZoApp(LorroZoApp lorroZoApp);
}
