package com.lorvonor.manager;

/**
 * Declares nothing; LogManagerImpl only supplies a concrete type.
 */
public interface LogManager {
}
