/*
 * Checks EventManagerImpl in plain JUnit. Handlers whose @Handle methods are private in an
 * inherited base class must get their events. A once handler (ExitHandler) goes after the first
 * event it handles. init keeps handlers registered before it, and unregistering twice is harmless.
 * A handler may register and dispatch while an event is being delivered. JUnit builds a new
 * instance for each test, so the manager, the heard log and both handlers start fresh each time.
 */
package com.lorvonor.engine.manager.impl;

import static org.junit.Assert.assertEquals;

import com.lorvonor.event.AccountEvent;
import com.lorvonor.event.ExitEvent;
import com.lorvonor.event.handler.AccountEventHandler;
import com.lorvonor.event.handler.ExitHandler;

import org.junit.Test;

public class EventManagerImplTest {

    private final EventManagerImpl events = new EventManagerImpl();
    private final StringBuilder heard = new StringBuilder();

    /** Plain handler: its private @Handle method sits in the abstract base. */
    private final AccountEventHandler account = new AccountEventHandler() {
        @Override
        protected void onAccountLogout() {
            heard.append("logout ");
        }

        @Override
        protected void onAccountLogin() {
            heard.append("login ");
        }

        @Override
        protected void onAccountChange() {
            heard.append("change ");
        }
    };

    /** Once handler, the same way. */
    private final ExitHandler exit = new ExitHandler() {
        @Override
        protected void onExit() {
            heard.append("exit ");
        }

        @Override
        protected void onCancel() {
            heard.append("cancel ");
        }
    };

    @Test
    public void inheritedPrivateHandlersGetTheirOwnEventsAndOnceHandlersOnlyOne() {
        events.registerEventHandler(account);
        events.registerEventHandler(exit);

        // Trace: LOGIN appends "login ". CANCEL appends "cancel ", and the exit handler then
        // leaves. EXIT reaches no one. CHANGE appends "change ".
        events.dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_LOGIN));
        events.dispatchEvent(new ExitEvent(ExitEvent.CANCEL));
        events.dispatchEvent(new ExitEvent(ExitEvent.EXIT));
        events.dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_CHANGE));

        // The once handler outlives events it does not handle, then goes after its first one.
        assertEquals("login cancel change ", heard.toString());
    }

    @Test
    public void initKeepsEarlierHandlersAndUnregisterStopsThem() {
        events.registerEventHandler(account);
        // init is called with null after a handler was registered. The logout dispatched next must
        // still reach that handler.
        events.init(null);
        events.dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_LOGOUT));

        events.unregisterEventHandler(account);
        // The second unregister removes nothing and must not throw.
        events.unregisterEventHandler(account);
        events.dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_LOGIN));

        assertEquals("logout ", heard.toString());
    }

    @Test
    public void aHandlerMayDispatchAndRegisterWhileAnEventIsDelivered() {
        events.registerEventHandler(new AccountEventHandler() {
            @Override
            protected void onAccountLogout() {
            }

            @Override
            protected void onAccountLogin() {
                // Registering and dispatching happen inside the delivery of LOGIN, so the handler
                // list changes while it is in use.
                events.registerEventHandler(exit);
                events.dispatchEvent(new ExitEvent(ExitEvent.EXIT));
            }

            @Override
            protected void onAccountChange() {
            }
        });

        events.dispatchEvent(new AccountEvent(AccountEvent.ACCOUNT_LOGIN));
        events.dispatchEvent(new ExitEvent(ExitEvent.EXIT));

        // Two EXIT events are sent, but the once handler hears only one of them.
        assertEquals("exit ", heard.toString());
    }
}
