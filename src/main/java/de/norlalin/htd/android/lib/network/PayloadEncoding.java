package de.norlalin.htd.android.lib.network;

/**
 * Request/response encoding options.
 */
enum PayloadEncoding {

    /**
     * Request/response is Base64 encoded.
     */
    BASE64,

    /**
     * Request/response is encrypted.
     */
    ENCRYPTED,

    /**
     * Request/response is not transformed. ie. as-is
     */
    PLAIN
}
