package com.lorrozo.app.service;

public interface SchedulerService_GeneratedInjector {
  /**
   * Fills the fields of an already-built service and returns nothing.
   */
  void injectSchedulerService(SchedulerService schedulerService);
}
