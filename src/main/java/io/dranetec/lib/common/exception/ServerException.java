/*
 * Checked exception that carries only a message.
 */
package io.dranetec.lib.common.exception;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
