/*
 * Implements LogManager with an empty body and adds no members.
 */
package com.lorvonor.engine.log;

import com.lorvonor.manager.LogManager;

public class LogManagerImpl implements LogManager {

}
