/*
 * Checks two sets of rules. First, VerifyUtil's field checks, with accepted and refused inputs for
 * each rule. Second, EventManagerImpl's delivery rules: which handlers receive which events, in
 * what order, and how registration during a delivery behaves. The form part calls static methods
 * only. The event part builds a fresh EventManagerImpl, so it shares no state with the running
 * platform.
 */
package com.galvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galvolin.engine.manager.impl.EventManagerImpl;
import com.galvolin.event.AccountEvent;
import com.galvolin.event.Event;
import com.galvolin.event.ExitEvent;
import com.galvolin.event.Handle;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.event.handler.OnceEventHandler;
import com.galvolin.utils.VerifyUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form rules and the event delivery rules that every screen and handler rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void formFieldsAreCheckedByTheirRules() {
        // Worked checksum: the first 17 digits times the weights sum to 167, and 167 % 11 = 2, so
        // the check character is "10X98765432".charAt(2), which is X.
        assertNull(VerifyUtil.checkIdCard("11010519491231002X"));
        // A lower-case x passes, because the last character is upper-cased before the compare.
        assertNull(VerifyUtil.checkIdCard("11010519491231002x"));
        // Fifteen digits match ID_CARD_15 and return with no checksum.
        assertNull(VerifyUtil.checkIdCard("110105491231002"));
        // Same 17 digits as above; the expected check character is X, so a final 1 is refused.
        assertNotNull(VerifyUtil.checkIdCard("110105194912310021"));
        // Sixteen digits match neither pattern.
        assertNotNull(VerifyUtil.checkIdCard("1101051949123100"));
        assertNotNull(VerifyUtil.checkIdCard(""));
        assertNull(VerifyUtil.verifyMobile("13800138000"));
        assertNotNull(VerifyUtil.verifyMobile("23800138000"));
        assertNotNull(VerifyUtil.verifyMobile("1380013800"));
        assertNull(VerifyUtil.verifyCode("123456"));
        assertNotNull(VerifyUtil.verifyCode("12a456"));
        assertNotNull(VerifyUtil.verifyPassword("12345"));
        assertNotNull(VerifyUtil.verifyPassword("123456789012345678901"));
        assertNull(VerifyUtil.verifyRegisterName("player01"));
        assertNotNull(VerifyUtil.verifyRegisterName("1player"));
        assertNotNull(VerifyUtil.checkAccount(null));
    }

    /**
     * Handler with a private method keyed by AccountEvent; the manager must reach it on subclass
     * instances too.
     */
    static class Base implements EventHandler {
        final List<String> got = new ArrayList<>();

        @Handle(AccountEvent.class)
        private void onAccount(AccountEvent event) {
            got.add("account" + event.getResult());
        }
    }

    static class Sub extends Base {
        @Handle(Event.class)
        private void onAny(Event event) {
            got.add("any");
        }
    }

    /**
     * Marked as a once-handler; it inherits Base's handler.
     */
    static class Once extends Base implements OnceEventHandler {
    }

    @Test
    public void eventsReachInheritedPrivateHandlersAndOnceHandlersOnlyOnce() {
        EventManagerImpl events = new EventManagerImpl();
        Sub sub = new Sub();
        Once once = new Once();
        Sub late = new Sub();
        events.registerEventHandler(sub);
        // Registering the same handler twice must not deliver each event to it twice.
        events.registerEventHandler(sub);
        // A null registration must be ignored without throwing.
        events.registerEventHandler(null);
        events.registerEventHandler(once);
        // When the exit event reaches it, this handler registers late during that dispatch.
        events.registerEventHandler(new EventHandler() {
            @Handle(ExitEvent.class)
            private void onExit(ExitEvent event) {
                events.registerEventHandler(late);
            }
        });

        events.dispatchEvent(new ExitEvent(0));
        events.dispatchEvent(new AccountEvent(1));
        events.dispatchEvent(new AccountEvent(2));

        // Each AccountEvent gives "any" before "accountN", so Sub's own handler runs before the
        // inherited one. The ExitEvent gives a single "any".
        assertEquals(List.of("any", "any", "account1", "any", "account2"), sub.got);
        // The exit event, which Once has no handler for, does not use up its one delivery;
        // account2 never arrives.
        assertEquals(List.of("account1"), once.got);
        // registered during the exit event's delivery: it gets only the later events
        assertEquals(List.of("any", "account1", "any", "account2"), late.got);
    }
}
