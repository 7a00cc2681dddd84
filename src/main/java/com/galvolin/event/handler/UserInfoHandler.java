/*
 * Base for handlers of UserGetInfoEvent: result 0 passes the event's user to onGetInfoSuccess, and
 * result 1 calls onGetInfoFailed with no details.
 */
package com.galvolin.event.handler;

import com.galvolin.entity.User;
import com.galvolin.event.Handle;
import com.galvolin.event.UserGetInfoEvent;

/**
 * Base Class of {@link com.galvolin.event.UserGetInfoEvent} Handler.
 */
abstract public class UserInfoHandler implements OnceEventHandler {
    @Handle(UserGetInfoEvent.class)
    private void onUserGetInfo0(UserGetInfoEvent event) {
        // Any other result code reaches neither callback.
        switch (event.getResult()) {
            case 0:
                onGetInfoSuccess(event.getUser());
                break;
            case 1:
                onGetInfoFailed();
                break;
        }
    }

    abstract protected void onGetInfoSuccess(User user);

    abstract protected void onGetInfoFailed();
}
