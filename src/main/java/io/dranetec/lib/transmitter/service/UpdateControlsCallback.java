package io.dranetec.lib.transmitter.service;

/**
 * Tracking and sign-in flags arrive together; an inactive driver is reported as a separate event.
 */
abstract class UpdateControlsCallback {
    public abstract void OnControlsUpdate(boolean enableTracking, boolean signIn);

    public abstract void OnControlsDriverNotActive();
}
