/*
 * Lifecycle contract shared by managers: init with a run configuration, later release.
 */
package com.lorvonor.engine.manager;

import com.lorvonor.engine.TivicloudRunConfig;

/**
 *各种管理类的基类
 */
public interface BaseManager {

    void init(TivicloudRunConfig config);
    /**
     * 释放
     */
    void release();
}
