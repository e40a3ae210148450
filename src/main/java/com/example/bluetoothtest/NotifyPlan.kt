package com.example.bluetoothtest

/** What to do with a notification. */
sealed interface NotifyPlan {
    /** Leave the notification as it is. */
    data object Skip : NotifyPlan

    /** Post [content]; [alert] says whether the update should alert. */
    data class Post(val content: NotificationContent, val alert: Boolean) : NotifyPlan

    /** Remove the notification. */
    data object Cancel : NotifyPlan
}
