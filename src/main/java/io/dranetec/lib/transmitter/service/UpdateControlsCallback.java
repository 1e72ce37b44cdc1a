package io.dranetec.lib.transmitter.service;

/**
 * The restarts that new controls need arrive together; an inactive driver is reported as a
 * separate event.
 */
abstract class UpdateControlsCallback {
    public abstract void OnControlsUpdate(boolean restartLocation, boolean restartPeriodicTask);

    public abstract void OnControlsDriverNotActive();
}
