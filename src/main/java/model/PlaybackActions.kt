package model

object PlaybackActions {
    /**
     * Every action flag a playback may carry: PlaybackStateCompat's (1 shl 0 to 1 shl 22) and the
     * private ones the player sends (seek forward, seek back, add to and remove from the
     * collection, play the shown item).
     */
    val ALL: List<Long> = (0..22).map { 1L shl it } +
        listOf(0x4000000L, 0x8000000L, 0x10000000L, 0x20000000L, 0x40000000L)
}
