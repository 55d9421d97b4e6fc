@file:JvmName("RubegSocketKt")

package ru.obterel.rubegprotocol

/**
 * Private to this file, so it cannot clash with the same-named values in RubegSocketOldKt.
 */
private val callbackThreadId = "RubegSocketCallbackThread"

private val receivingThreadId = "RubegSocketreceivingThreadId"

private val sendingThreadId = "RubegSocketsendingThreadId"

private val splittingThreadId = "RubegSocketSplittingThread"
