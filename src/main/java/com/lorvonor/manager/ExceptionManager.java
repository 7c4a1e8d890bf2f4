package com.lorvonor.manager;

import com.lorvonor.engine.manager.BaseManager;

/**
 * A BaseManager, so the controller's initManagers starts it with the run configuration.
 */
public interface ExceptionManager extends BaseManager {
}
