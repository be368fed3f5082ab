/*
 * An argument error that carries an optional index range, a detail text and a recoverable flag.
 */
package ge.devtool.app.e2e.engine.ds

class DsFunctionException(
    message: String,
    val startIndex: Int?,
    val endIndex: Int?,
    val detailMessage: String,
    val recoverable: Boolean
) : IllegalArgumentException(message) {

    /**
     * This constructor leaves both indices null, copies the message into the detail text and sets
     * recoverable to false.
     */
    constructor(
        message: String,
        startIndex: Int? = null,
        endIndex: Int? = null,
        detailMessage: String = message
    ) : this(message, startIndex, endIndex, detailMessage, false)
}
