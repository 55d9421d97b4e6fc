/*
 * Combines the text and binary callbacks so one object receives both.
 */
package ru.obterel.rubegprotocol.watchers

interface MessageWatcher : TextMessageWatcher, BinaryMessageWatcher
