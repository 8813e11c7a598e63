/*
 * Holds an error answer with one nested message; either getter returns null for a part never
 * filled.
 */
package sytabex.breathometerapp.api;

/**
 * The server's error answer: {"error":{"message":"..."}}.
 */
public class Response {

    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
