package com.example.bluetoothtest

/** What an attachment card shows and which actions it offers. */
data class AttachmentCardModel(
  val icon: CardIcon,
  val name: String,
  val sizeText: String,
  val status: String?,
  val progress: Float?,
  val actions: List<CardAction>,
  val tap: CardAction?,
  val downloadLabel: String?,
  val saveWarning: WarnLevel,
)
