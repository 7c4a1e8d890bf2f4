/*
 * Field-less event; its type alone is the whole signal.
 */
package com.lorvonor.event;

public final class PlatformReleaseEvent implements Event {
}
