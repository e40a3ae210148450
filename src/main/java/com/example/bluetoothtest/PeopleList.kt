package com.example.bluetoothtest

/** Contacts first, then the rest, both sorted by name. */
fun nearbyRows(people: List<PeopleItem.Person>, contactKeys: Set<String>): List<PeopleItem> {
    // Contact membership is decided by key in contactKeys, not by each row's isContact flag.
    val (contacts, others) = people.partition { it.key in contactKeys }
    // Names are compared in lower case; sortedBy is stable, so equal names keep their input order.
    return contacts.sortedBy { it.name.lowercase() } + others.sortedBy { it.name.lowercase() }
}
