package io.dranetec.lib.transmitter.service;

import io.dranetec.lib.transmitter.model.HTShift;

/**
 * Delivers the driver's shift status; errors go to the inherited onError.
 */
abstract class ClientShiftStatusCallback extends ApiErrorCallback {

    /**
     * Called when status of driver's shift has been received
     *
     * @param draneTecShift : driver's shift
     */
    public abstract void onSuccess(HTShift draneTecShift);

}
