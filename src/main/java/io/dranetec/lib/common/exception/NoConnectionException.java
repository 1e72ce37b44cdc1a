/*
 * Checked exception that carries only a message.
 */
package io.dranetec.lib.common.exception;

public class NoConnectionException extends Exception {

    public NoConnectionException(String message) {
        super(message);
    }
}
