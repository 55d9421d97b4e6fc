/*
 * Callback that receives a text message as a string.
 */
package ru.obterel.rubegprotocol.watchers

interface TextMessageWatcher{
    fun onTextMessageReceived(message : String)
}
