package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onRestart.
 */
public class ActivityRestartEvent extends Event {
}
