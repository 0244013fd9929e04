/*
 * Runs a card-reader transaction state machine on the statemap runtime. The context holds the
 * current state. Each public event method stores the event name in _transition, passes the call to
 * the current state's handler and then clears the name. Every state is a single instance in
 * TransactionFSM. A state that accepts an event runs exit on the old state, switches with setState
 * and runs entry on the new one. Any event a state does not accept falls to Default, which throws
 * TransitionUndefinedException naming the state and the event. The start state's entry runs only
 * when enterStartState is called.
 */
package com.fenvevo.merchant.controllers;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * Holds the owning controller and the name of the event being dispatched; the current state itself
 * lives in FSMContext's mState and is read through getState.
 */
public class EmvCardReaderControllerContext extends FSMContext {
    private static final long serialVersionUID = 1L;

    /**
     * Starts in ReaderPluggedIn without running its entry, so callers follow construction with
     * enterStartState. The owner is not null-checked here, unlike in setOwner.
     */
    public EmvCardReaderControllerContext(EmvCardReaderController owner) {
        super(TransactionFSM.ReaderPluggedIn);

        _owner = owner;
    }

    /**
     * Lets the caller choose the first state, for example TransactionFSM.ReaderUnplugged; entry is
     * likewise deferred to enterStartState.
     */
    public EmvCardReaderControllerContext(
            EmvCardReaderController owner,
            EmvCardReaderControllerState initState) {
        super(initState);

        _owner = owner;
    }

    /**
     * Runs entry on whatever state the constructor set. Entry is empty in every state defined
     * here, so for now this only checks, through getState, that a state exists.
     */
    public void enterStartState() {
        getState().entry(this);
    }

    /**
     * Each event method follows the same pattern: name the event, dispatch it, clear the name. If
     * the state rejects the event, Default throws before the clear, so _transition still holds the
     * name afterwards. Cancel leads to PrepareServerRequest from most states, to ExitEmv from
     * PrepareServerRequest itself, and throws in ExitEmv, WaitForServerResponse and
     * InProtectedMode.
     */
    public void Cancel() {
        _transition = "Cancel";
        getState().Cancel(this);
        _transition = "";
        return;
    }

    /**
     * Only WaitForUserInput accepts Done, moving to ExitEmv; every other state throws.
     */
    public void Done() {
        _transition = "Done";
        getState().Done(this);
        _transition = "";
        return;
    }

    /**
     * Accepted only in ReaderPluggedIn and WaitForReaderResponse, and both lead to
     * InProtectedMode.
     */
    public void EnterProtectedMode() {
        _transition = "EnterProtectedMode";
        getState().EnterProtectedMode(this);
        _transition = "";
        return;
    }

    /**
     * Accepted in WaitForServerResponse, InProtectedMode and ReaderPluggedIn, each going to
     * ExitEmv; elsewhere it throws.
     */
    public void HandleError() {
        _transition = "HandleError";
        getState().HandleError(this);
        _transition = "";
        return;
    }

    /**
     * Leads to ExitEmv from ExitEmv, WaitForReaderResponse, WaitForCardInsertion,
     * WaitForServerResponse and InProtectedMode, and re-enters ReaderUnplugged from
     * ReaderUnplugged. ReaderPluggedIn, PrepareServerRequest and WaitForUserInput throw.
     */
    public void HandleStop() {
        _transition = "HandleStop";
        getState().HandleStop(this);
        _transition = "";
        return;
    }

    /**
     * From ReaderUnplugged it moves to ReaderPluggedIn. In ReaderPluggedIn it is accepted and
     * ignored, with no exit or entry. Elsewhere it throws.
     */
    public void PlugIn() {
        _transition = "PlugIn";
        getState().PlugIn(this);
        _transition = "";
        return;
    }

    /**
     * Accepted only in PrepareServerRequest, which moves to WaitForServerResponse.
     */
    public void SendRequestToServer() {
        _transition = "SendRequestToServer";
        getState().SendRequestToServer(this);
        _transition = "";
        return;
    }

    /**
     * WaitForUserInput, WaitForServerResponse, InProtectedMode and ReaderPluggedIn all move to
     * WaitForReaderResponse; other states throw.
     */
    public void SendResponseToReader() {
        _transition = "SendResponseToReader";
        getState().SendResponseToReader(this);
        _transition = "";
        return;
    }

    /**
     * Accepted in WaitForReaderResponse, WaitForCardInsertion and WaitForUserInput, each returning
     * to PrepareServerRequest.
     */
    public void SendResponseToServer() {
        _transition = "SendResponseToServer";
        getState().SendResponseToServer(this);
        _transition = "";
        return;
    }

    /**
     * Accepted only in WaitForServerResponse and InProtectedMode, both leading to
     * WaitForUserInput.
     */
    public void ShowCheckoutScreen() {
        _transition = "ShowCheckoutScreen";
        getState().ShowCheckoutScreen(this);
        _transition = "";
        return;
    }

    /**
     * Accepted only in WaitForServerResponse and leads to WaitForReaderResponse, the same target
     * as SendResponseToReader from there.
     */
    public void ShowStaticScreenAndSendResponseToReader() {
        _transition = "ShowStaticScreenAndSendResponseToReader";
        getState().ShowStaticScreenAndSendResponseToReader(this);
        _transition = "";
        return;
    }

    /**
     * Accepted only in InProtectedMode, which moves to PrepareServerRequest.
     */
    public void StartEmvFlow() {
        _transition = "StartEmvFlow";
        getState().StartEmvFlow(this);
        _transition = "";
        return;
    }

    /**
     * From WaitForServerResponse it moves to WaitForCardInsertion; in WaitForCardInsertion it
     * re-enters the same state.
     */
    public void StartPollingCard() {
        _transition = "StartPollingCard";
        getState().StartPollingCard(this);
        _transition = "";
        return;
    }

    /**
     * Every state accepts UnPlug and moves to ReaderUnplugged, including ReaderUnplugged itself,
     * which runs exit and entry again.
     */
    public void UnPlug() {
        _transition = "UnPlug";
        getState().UnPlug(this);
        _transition = "";
        return;
    }

    /**
     * Narrows FSMContext's mState to this machine's state type. A null mState means no state was
     * ever set; that case is reported as StateUndefinedException, which then propagates out of
     * every event method.
     */
    public EmvCardReaderControllerState getState()
            throws
            StateUndefinedException {
        if (mState == null) {
            throw (
                    new StateUndefinedException()
            );
        }

        return ((EmvCardReaderControllerState) mState);
    }

    /**
     * Returns the controller given to the constructor or to setOwner; after deserialization it is
     * null because _owner is transient.
     */
    protected EmvCardReaderController getOwner() {
        return ((EmvCardReaderController) _owner);
    }

    /**
     * Rejects null with a NullPointerException, so this method cannot clear the owner.
     */
    public void setOwner(EmvCardReaderController owner) {
        if (owner == null) {
            throw (
                    new NullPointerException(
                            "null owner"
                    )
            );
        } else {
            _owner = owner;
        }

        return;
    }

    /**
     * Base for every state. Entry and exit are empty hooks and each event handler falls through to
     * Default, so a subclass accepts an event only by overriding that event's handler.
     */
    public static abstract class EmvCardReaderControllerState extends State {
        protected EmvCardReaderControllerState(String name, int id) {
            super(name, id);
        }

        protected void entry(EmvCardReaderControllerContext context) {
            return;
        }

        protected void exit(EmvCardReaderControllerContext context) {
            return;
        }

        protected void Cancel(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void Done(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void EnterProtectedMode(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void HandleError(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void HandleStop(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void PlugIn(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void SendRequestToServer(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void SendResponseToReader(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void SendResponseToServer(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void ShowStaticScreenAndSendResponseToReader(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void StartEmvFlow(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void StartPollingCard(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        protected void UnPlug(EmvCardReaderControllerContext context) {
            Default(context);
            return;
        }

        /**
         * Reached for any event the current state does not override. It builds the message from
         * the state's name and _transition, for example "State: TransactionFSM.ExitEmv,
         * Transition: Done" when Done is sent while in ExitEmv.
         */
        protected void Default(EmvCardReaderControllerContext context) {
            throw (
                    new TransitionUndefinedException(
                            "State: " +
                                    context.getState().getName() +
                                    ", Transition: " +
                                    context._transition
                    )
            );
        }
    }

    /**
     * Accepts only HandleStop, which stays in ExitEmv, and UnPlug; so the only way out of ExitEmv
     * is to ReaderUnplugged.
     */
    private static final class TransactionFSM_ExitEmv
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_ExitEmv(String name, int id) {
            super(name, id);
        }

        protected final void HandleStop(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            // Self-transition: exit and then entry run on the same single instance, and the state
            // does not change.
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * Cancel and SendResponseToServer lead to PrepareServerRequest, EnterProtectedMode to
     * InProtectedMode, HandleStop to ExitEmv, and UnPlug to ReaderUnplugged.
     */
    private static final class TransactionFSM_WaitForReaderResponse
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_WaitForReaderResponse(String name, int id) {
            super(name, id);
        }

        protected final void Cancel(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            // The exit, setState, entry order matters. Exit is called while getState() still
            // returns the old state and entry after it returns the new one; reordering would run
            // the hooks on the wrong state.
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void EnterProtectedMode(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.InProtectedMode);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void HandleStop(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * StartPollingCard keeps the machine here and re-runs exit and entry. Cancel and
     * SendResponseToServer go to PrepareServerRequest, and HandleStop goes to ExitEmv.
     */
    private static final class TransactionFSM_WaitForCardInsertion
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_WaitForCardInsertion(String name, int id) {
            super(name, id);
        }

        protected final void Cancel(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void HandleStop(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void StartPollingCard(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            // Re-enters the same instance, so this event can arrive repeatedly without leaving the
            // state.
            context.setState(TransactionFSM.WaitForCardInsertion);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * The only state that accepts Done, which ends in ExitEmv. SendResponseToReader moves to
     * WaitForReaderResponse, and Cancel and SendResponseToServer go to PrepareServerRequest.
     * HandleStop is not overridden here and throws.
     */
    private static final class TransactionFSM_WaitForUserInput
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_WaitForUserInput(String name, int id) {
            super(name, id);
        }

        protected final void Cancel(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void Done(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForReaderResponse);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendResponseToServer(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * Handles seven events, more than any other state. HandleError and HandleStop go to ExitEmv,
     * SendResponseToReader and ShowStaticScreenAndSendResponseToReader to WaitForReaderResponse,
     * ShowCheckoutScreen to WaitForUserInput, and StartPollingCard to WaitForCardInsertion. Cancel
     * throws here.
     */
    private static final class TransactionFSM_WaitForServerResponse
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_WaitForServerResponse(String name, int id) {
            super(name, id);
        }

        protected final void HandleError(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void HandleStop(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForReaderResponse);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForUserInput);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void ShowStaticScreenAndSendResponseToReader(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForReaderResponse);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void StartPollingCard(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForCardInsertion);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * Accepts only three events: SendRequestToServer moves on to WaitForServerResponse, Cancel
     * goes to ExitEmv, and UnPlug. Because Cancel from many states leads here, two Cancels in a
     * row end the flow, for example WaitForUserInput, then PrepareServerRequest, then ExitEmv.
     */
    private static final class TransactionFSM_PrepareServerRequest
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_PrepareServerRequest(String name, int id) {
            super(name, id);
        }

        protected final void Cancel(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendRequestToServer(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForServerResponse);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * The only state that accepts StartEmvFlow, which leads to PrepareServerRequest.
     * ShowCheckoutScreen goes to WaitForUserInput, SendResponseToReader to WaitForReaderResponse,
     * and HandleError and HandleStop to ExitEmv.
     */
    private static final class TransactionFSM_InProtectedMode
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_InProtectedMode(String name, int id) {
            super(name, id);
        }

        protected final void HandleError(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void HandleStop(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForReaderResponse);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void ShowCheckoutScreen(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForUserInput);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void StartEmvFlow(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * Default start state of the one-argument constructor; from here Cancel goes to
     * PrepareServerRequest and HandleError goes to ExitEmv.
     */
    private static final class TransactionFSM_ReaderPluggedIn
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_ReaderPluggedIn(String name, int id) {
            super(name, id);
        }

        protected final void Cancel(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void EnterProtectedMode(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.InProtectedMode);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void HandleError(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ExitEmv);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        /**
         * A repeated PlugIn is accepted as a no-op: no exit, no entry, no setState. This differs
         * from the self-transitions elsewhere, which re-run both hooks.
         */
        protected final void PlugIn(EmvCardReaderControllerContext context) {
            return;
        }

        protected final void SendResponseToReader(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.WaitForReaderResponse);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * PlugIn is the only way back to ReaderPluggedIn. Cancel goes to PrepareServerRequest, and
     * HandleStop and UnPlug re-enter ReaderUnplugged itself.
     */
    private static final class TransactionFSM_ReaderUnplugged
            extends TransactionFSM_Default {
        private static final long serialVersionUID = 1L;

        private TransactionFSM_ReaderUnplugged(String name, int id) {
            super(name, id);
        }

        protected final void Cancel(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.PrepareServerRequest);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void HandleStop(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void PlugIn(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderPluggedIn);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }

        protected final void UnPlug(EmvCardReaderControllerContext context) {
            ((EmvCardReaderControllerState) context.getState()).exit(context);
            context.setState(TransactionFSM.ReaderUnplugged);
            ((EmvCardReaderControllerState) context.getState()).entry(context);

            return;
        }
    }

    /**
     * A concrete state with no overrides, so every event it receives reaches Default and throws.
     * Each named state extends it and overrides only the events it accepts.
     */
    protected static class TransactionFSM_Default
            extends EmvCardReaderControllerState {
        private static final long serialVersionUID = 1L;

        protected TransactionFSM_Default(String name, int id) {
            super(name, id);
        }
    }

    /**
     * Holds the single instance of each state, with ids 0 to 8. The names carry the
     * "TransactionFSM." prefix seen in TransitionUndefinedException messages. Transitions pass
     * these instances to setState.
     */
    static abstract class TransactionFSM {
        public static final TransactionFSM_ReaderUnplugged ReaderUnplugged =
                new TransactionFSM_ReaderUnplugged("TransactionFSM.ReaderUnplugged", 0);
        public static final TransactionFSM_ReaderPluggedIn ReaderPluggedIn =
                new TransactionFSM_ReaderPluggedIn("TransactionFSM.ReaderPluggedIn", 1);
        public static final TransactionFSM_InProtectedMode InProtectedMode =
                new TransactionFSM_InProtectedMode("TransactionFSM.InProtectedMode", 2);
        public static final TransactionFSM_PrepareServerRequest PrepareServerRequest =
                new TransactionFSM_PrepareServerRequest("TransactionFSM.PrepareServerRequest", 3);
        public static final TransactionFSM_WaitForServerResponse WaitForServerResponse =
                new TransactionFSM_WaitForServerResponse("TransactionFSM.WaitForServerResponse", 4);
        public static final TransactionFSM_WaitForUserInput WaitForUserInput =
                new TransactionFSM_WaitForUserInput("TransactionFSM.WaitForUserInput", 5);
        public static final TransactionFSM_WaitForCardInsertion WaitForCardInsertion =
                new TransactionFSM_WaitForCardInsertion("TransactionFSM.WaitForCardInsertion", 6);
        public static final TransactionFSM_WaitForReaderResponse WaitForReaderResponse =
                new TransactionFSM_WaitForReaderResponse("TransactionFSM.WaitForReaderResponse", 7);
        public static final TransactionFSM_ExitEmv ExitEmv =
                new TransactionFSM_ExitEmv("TransactionFSM.ExitEmv", 8);
    }

    /**
     * Transient, so neither field is serialized; after deserialization the owner stays null until
     * setOwner is called.
     */
    private transient EmvCardReaderController _owner;
    /**
     * Read only by Default's error message. It is null before the first event and holds the event
     * name only while that event is being dispatched.
     */
    private transient String _transition;
}
