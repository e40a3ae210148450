/*
 * Builds a display label for each row key and adds detail only when names collide: a unique text
 * stays plain, otherwise the numbered form is used, and "-idTail" is appended if the numbered
 * forms still clash.
 */
package com.example.bluetoothtest

internal object GeneratedNameRows {
    fun labels(rows: Map<String, GeneratedName>): Map<String, String> {
        val labels = linkedMapOf<String, String>()
        rows.entries.groupBy { it.value.text }.forEach { (base, entries) ->
            if (entries.size == 1) labels[entries.single().key] = base
            else entries.groupBy { it.value.numbered }.forEach { (numbered, same) ->
                if (same.size == 1) labels[same.single().key] = numbered
                else same.forEach { labels[it.key] = "$numbered-${it.value.idTail}" }
            }
        }
        // The result follows the input map's key order.
        return rows.keys.associateWith(labels::getValue)
    }
}
