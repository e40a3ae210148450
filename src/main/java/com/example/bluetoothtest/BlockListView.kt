package com.example.bluetoothtest

/** What the block list shows, decided purely from the reload result so the
 * empty/notice/list logic is unit-testable without an Android view. */
internal data class BlockListView(
    /** Show the "couldn't be read" notice above the list. */
    val showUnreadableNote: Boolean,
    /** Show the empty state. Never true alongside the unreadable notice: a store
     * that wouldn't read is not a store that read as empty. */
    val showEmptyState: Boolean,
) {
    companion object {
        /**
         * Unreadable wins over empty: for example, no people with unreadable true gives the notice
         * only, without the empty state.
         */
        fun of(people: List<BlockedPerson>, unreadable: Boolean): BlockListView =
            BlockListView(
                showUnreadableNote = unreadable,
                showEmptyState = people.isEmpty() && !unreadable,
            )
    }
}
