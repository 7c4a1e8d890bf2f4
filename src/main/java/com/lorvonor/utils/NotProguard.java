package com.lorvonor.utils;

/**
 * Support keeping class, field and method names in given classes.
 */
public interface NotProguard {
}
