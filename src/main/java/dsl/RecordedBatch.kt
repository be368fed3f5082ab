package dsl

/**
 * ჩამწერის მდგომარეობა, დაკარგული მოვლენების რაოდენობა და მიღებული მოვლენები.
 */
data class RecordedBatch(
    val state: RecorderState,
    val dropped: Long,
    val events: List<RecordedEvent>,
)
