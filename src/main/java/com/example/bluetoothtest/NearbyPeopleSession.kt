/*
 * Builds People rows filtered by a name query, then sorted with contacts first and then by
 * first-seen order.
 */
package com.example.bluetoothtest

/** Keeps the People list order stable: contacts first, then by first sighting. */
class NearbyPeopleSession {
    private val firstSeen = mutableMapOf<String, Int>()

    fun rows(
        people: List<PeopleItem.Person>,
        contactKeys: Set<String>,
        query: String = "",
    ): List<PeopleItem> {
        // Indexes persist across calls, so a returning person keeps its rank; new keys take the
        // next index (0, 1, 2…).
        people.forEach { person ->
            firstSeen.getOrPut(person.key) { firstSeen.size }
        }
        return people
            .filter { it.name.contains(query.trim(), ignoreCase = true) }
            .sortedWith(
                compareBy<PeopleItem.Person> { it.key !in contactKeys }
                    .thenBy { firstSeen[it.key] },
            )
    }

    fun showSearch(people: List<PeopleItem.Person>, query: String): Boolean =
        people.size > 8 || query.isNotEmpty()
}
