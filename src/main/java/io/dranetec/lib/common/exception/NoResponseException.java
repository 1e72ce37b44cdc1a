/*
 * Checked exception that carries only a message.
 */
package io.dranetec.lib.common.exception;

public class NoResponseException extends Exception {

    public NoResponseException(String message) {
        super(message);
    }
}
