/*
 * Why a connect attempt failed: opening the connection, or the login.
 */
package pl.dordero.spedycja.background;

public enum ConnectionServiceError {
    GENERIC,
    AUTHENTICATION_ERROR,
}
