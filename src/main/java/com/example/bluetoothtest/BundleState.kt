package com.example.bluetoothtest

/**
 * Internal state of one outbound bundle.
 *
 * @property QUEUED waiting for a connection.
 * @property HANDED sent over a connection, not yet confirmed.
 * @property DELIVERED the receiving side confirmed it is stored.
 * @property RECEIVING incoming transfer in progress.
 * @property STORED incoming and safely stored.
 * @property OPENED the owner opened the bundle.
 * @property PENDING_CONTACT incoming but from a contact that is not verified yet.
 * @property UNOPENED stored, disclosed to the owner but not yet opened.
 * @property FAILED outgoing entry that could not be sent. Distinct from DELIVERED:
 *   the bundle was never confirmed by anyone.
 * @property REJECTED incoming entry that was refused. Distinct from FAILED.
 */
enum class BundleState {
    /**
     * Outgoing states are QUEUED, HANDED, DELIVERED and FAILED. Incoming states are RECEIVING,
     * STORED, PENDING_CONTACT and REJECTED. The direction tells FAILED apart from REJECTED.
     */
    QUEUED,
    HANDED,
    DELIVERED,
    RECEIVING,
    STORED,
    OPENED,
    PENDING_CONTACT,
    UNOPENED,
    FAILED,
    REJECTED,
}
