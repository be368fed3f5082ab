package dsl

/**
 * One way of getting rid of an unwanted overlay — a soft keyboard, a modal sheet, anything else that
 * sits on top of the content and is sometimes in the way of the next step.
 */
internal interface Dismissal {
    /** The message used when dismissing did not close the overlay. */
    fun getDismissMessage(interception: TapInterception): String = "dismissing didn't close it"

    /** A stable label for this strategy. */
    val label: String

    /** What this strategy does for the given interception. */
    fun describe(interception: TapInterception): String
}
