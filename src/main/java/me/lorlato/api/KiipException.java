package me.lorlato.api;

/**
 * Why a request failed: the server's HTTP status (0 when the request never got an answer, or was
 * refused on this side) and its message.
 */
public final class KiipException extends Exception {
    /**
     * Kept fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;
    private final int code;

    public KiipException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
