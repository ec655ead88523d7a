/*
 * Receives WsManager's connection events; each callback is an empty open method, so a subclass
 * overrides only the events it needs, and failures arrive as a numeric code plus a text.
 */
package cj.youdao.ydasr.common.ws

import okhttp3.Response

import okio.ByteString

abstract class WsStatusListener
{

    open fun onOpen(response: Response)
    {

    }

    open fun onMessage(text: String)
    {

    }

    open fun onMessage(bytes: ByteString)
    {

    }

    open fun onReconnect()
    {

    }

    open fun onClosing(code: Int, reason: String)
    {

    }

    open fun onClosed(code: Int, reason: String)
    {

    }

    open fun onFailure(code: Int, reason: String)
    {

    }


}
