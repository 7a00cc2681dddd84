/*
 * Base for handlers of ExitEvent: result 0 calls onExit, result 1 calls onCancel, and any other
 * result is ignored.
 */
package com.galvolin.event.handler;

import com.galvolin.event.ExitEvent;
import com.galvolin.event.Handle;

/**
 * Base Class of {@link com.galvolin.event.ExitEvent} Handler.
 */
public abstract class ExitHandler implements OnceEventHandler {
    @Handle(ExitEvent.class)
    private void onExit0(ExitEvent event) {
        switch (event.getResult()) {
            case 0:
                onExit();
                break;
            case 1:
                onCancel();
                break;
        }
    }

    protected abstract void onCancel();

    protected abstract void onExit();
}
