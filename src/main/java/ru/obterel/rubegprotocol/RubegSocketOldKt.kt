@file:JvmName("RubegSocketOldKt")

package ru.obterel.rubegprotocol

/**
 * File-private, so these do not conflict with the same names declared in RubegSocketKt.
 */
private val callbackThreadId = "RubegSocketCallbackThread"
private val splittingThreadId = "RubegSocketSplittingThread"
