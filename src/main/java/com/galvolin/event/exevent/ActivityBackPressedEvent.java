package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onBackPressed.
 */
public class ActivityBackPressedEvent extends Event {
}
