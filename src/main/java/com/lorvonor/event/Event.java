/*
 * Empty marker type; Handle's value is bounded to its subtypes.
 */
package com.lorvonor.event;

import com.lorvonor.utils.NotProguard;

public interface Event extends NotProguard {
}
