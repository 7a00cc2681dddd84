package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onPause.
 */
public class ActivityPauseEvent extends Event {
}
