/*
 * Pairs a RequestThread with the HttpResponse it received, as the Runnable that RequestThread
 * posts to its handler when a callback is set.
 */
package com.belvovik.mobileads;

final class ResponseRunnable implements Runnable {
    final RequestThread thread;
    final HttpResponse response;

    ResponseRunnable(RequestThread thread, HttpResponse response) {
        this.thread = thread;
        this.response = response;
    }

    @Override
    public final void run() {
    }
}
