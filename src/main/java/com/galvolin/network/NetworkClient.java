/*
 * Runs each request through a fixed sequence: beforeRequest, markProcessing, executeRequest,
 * markFinished, afterRequest. In async mode, the default, the sequence runs on a new worker
 * thread, so response callbacks fire off the caller's thread. In sync mode it runs on the caller's
 * thread, and send returns only after the callback.
 */
package com.galvolin.network;

import com.galvolin.utils.Debug;

public abstract class NetworkClient {


	protected boolean async = true;

	protected NetworkClient() {

	}

	protected abstract void executeRequest(final RequestBase request);

	public void setAsync(boolean async) {
		this.async = async;
	}

	public void send(final RequestBase request) {
		if (async) {
			// 立即执行这个请求
			final Thread thread = new Thread() {
				public void run() {
					beforeRequest(request);
					request.markProcessing();
					executeRequest(request);
					request.markFinished();
					afterRequest(request);
				}
			};

			// 启动一个等待线程，15秒后运行这个线程来打断请求线程
			new Thread() {
				public void run() {
					try {
						Thread.sleep(15 * 1000);
					} catch (InterruptedException e) {
						Debug.w("NetworkClient",
								"Network Daemon Thread has been interrupted.");
					}
					// After 15 seconds a still-running worker receives Thread.interrupt; the
					// watchdog does not set the request's interrupted flag itself.
					if (thread.isAlive()) {
						Debug.i("NetworkClient",
								"Connect Thread run 10s , try interrupt it.");
						thread.interrupt();
					}
				}
			}.start();

			thread.start();

		} else {
			beforeRequest(request);
			request.markProcessing();
			executeRequest(request);
			request.markFinished();
			afterRequest(request);
		}
	}

	/**
	 * 在请求被执行之前调用
	 * 
	 * @param request
	 *            即将被执行的Request
	 */
	protected abstract void beforeRequest(RequestBase request);

	/**
	 * 在请求被执行以后调用
	 * 
	 * @param request
	 *            已经被执行的Request
	 */
	protected abstract void afterRequest(RequestBase request);

}
