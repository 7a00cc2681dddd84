/*
 * Base for handlers that receive a CheckUserTypeEvent and split it by result code into success
 * with the user type, failure with an error message, or a closed check.
 */
package com.galvolin.event.handler;

import com.galvolin.event.CheckUserTypeEvent;
import com.galvolin.event.Handle;

/**
 * Base Class of {@link com.galvolin.event.CheckUserTypeEvent} Handler.
 */
abstract public class CheckUserTypeHandler implements OnceEventHandler {
    @Handle(CheckUserTypeEvent.class)
    private void onCheckUserType0(CheckUserTypeEvent event) {
        // Result codes other than 0, 1 and 2 call no callback.
        switch (event.getResult()) {
            case 0:
                onCheckUserSuccess(event.getUserType());
                break;
            case 2:
                onClosedCheckUser();
                break;
            case 1:
                onCheckUserFailed(event.getErrorMessage());
                break;
        }
    }

    abstract protected void onCheckUserSuccess(int userType);

    abstract protected void onClosedCheckUser();

    abstract protected void onCheckUserFailed(String message);
}
