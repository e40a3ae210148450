/*
 * Turns a name check into the save button's state and what a save press does.
 */
package com.example.bluetoothtest

object ContactNameRules {
    enum class SaveAction { SAVE, SAVE_BLANK, SHOW_EMPTY_ERROR, NONE }
    /**
     * Only an Invalid check disables the button, so Blank stays pressable.
     */
    fun buttonEnabled(check: ContactNameCheck, allowBlank: Boolean): Boolean = check !is ContactNameCheck.Invalid
    fun onSave(check: ContactNameCheck, allowBlank: Boolean): SaveAction = when (check) {
        is ContactNameCheck.Valid -> SaveAction.SAVE
        ContactNameCheck.Blank -> if (allowBlank) SaveAction.SAVE_BLANK else SaveAction.SHOW_EMPTY_ERROR
        is ContactNameCheck.Invalid -> SaveAction.NONE
    }
}
