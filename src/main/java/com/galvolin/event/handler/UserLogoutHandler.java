/*
 * Base for handlers of UserLogoutEvent: result 0 passes the event's user to onLogoutSuccess, and
 * result 1 calls onUserNotLogin.
 */
package com.galvolin.event.handler;

import com.galvolin.entity.User;
import com.galvolin.event.Handle;
import com.galvolin.event.UserLogoutEvent;

/**
 * Base Class of {@link com.galvolin.event.UserLogoutEvent} Handler.
 */
abstract public class UserLogoutHandler implements OnceEventHandler {
    @Handle(UserLogoutEvent.class)
    private void onUserLogout0(UserLogoutEvent event) {
        // Other result codes are ignored.
        switch (event.getResult()) {
            case 0:
                onLogoutSuccess(event.getUser());
                break;
            case 1:
                onUserNotLogin();
                break;
        }
    }

    abstract protected void onLogoutSuccess(User user);

    abstract protected void onUserNotLogin();
}
