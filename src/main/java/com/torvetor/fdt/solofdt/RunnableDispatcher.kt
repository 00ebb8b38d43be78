/*
 * Queues Runnables on one shared Handler and runs each after the fixed 16 ms delay. Messages carry
 * messageWhat so that handleMessage ignores any other message.
 */
package com.torvetor.fdt.solofdt

import android.os.Handler
import android.os.Message

class RunnableDispatcher {
	companion object {
		private var messageWhat = 1000

		private var delay = 16

		private val handler = DispatchHandler()

		fun postRunnable(r: Runnable) {
			val message = Message()
			message.what = messageWhat
			message.obj = r
			handler.sendMessageDelayed(message, getPostDelay().toLong())
		}

		fun getPostDelay(): Int {
			return delay
		}
	}

	/**
	 * Handler() binds to the looper of whichever thread first touches the companion object.
	 */
	private class DispatchHandler : Handler() {
		override fun handleMessage(msg: Message) {
			if (msg.what == messageWhat && msg.obj != null) {
				(msg.obj as Runnable).run()
			}
		}
	}
}
