/*
 * Six named results as one closed type for exhaustive when checks.
 */
package com.example.bluetoothtest

enum class ClaimRecordResult { 
    FIRST, 
    UNCHANGED, 
    CHANGED, 
    INVALID_NAME, 
    STORE_UNREADABLE, 
    STORE_FULL 
}
