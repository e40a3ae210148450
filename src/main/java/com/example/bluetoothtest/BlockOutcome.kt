package com.example.bluetoothtest

/**
 * The outcome of a block attempt as relayed to the user, mapped from [BlockResult].
 */
internal enum class BlockOutcome {
    /** Blocked as requested. */
    DONE,
    /** The caller is already blocked. */
    ALREADY,
    /** No blocking slots are left. */
    FULL,
    /** The block list could not be read. */
    LIST_UNREADABLE,
    /** The block could not be carried out. */
    FAILED;

    companion object {
        /**
         * Exhaustive when with no else branch, so a new BlockResult value fails compilation here
         * until it is mapped.
         */
        fun of(result: BlockResult): BlockOutcome = when (result) {
            BlockResult.BLOCKED -> DONE
            BlockResult.ALREADY_BLOCKED -> ALREADY
            BlockResult.FULL -> FULL
            BlockResult.STORE_UNREADABLE -> LIST_UNREADABLE
            BlockResult.UNAVAILABLE -> FAILED
        }
    }
}
