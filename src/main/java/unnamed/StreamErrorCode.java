/*
 * Enum with the single constant PROTOCOL_ERROR.
 */
package unnamed;

public enum StreamErrorCode {
    PROTOCOL_ERROR
}
