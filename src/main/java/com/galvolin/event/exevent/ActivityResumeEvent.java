package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onResume.
 */
public class ActivityResumeEvent extends Event {
}
