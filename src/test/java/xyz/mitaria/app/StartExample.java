/*
 * Runs the same launch as the tests, AppHost.launch after ChatServer.start, and only prints the
 * loaded URL; nothing is asserted, so any launch that completes passes.
 */
package xyz.mitaria.app;

import chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: boots MainActivity under Robolectric, the Android host here, with
 * the chat server's stand-in answering for the app's hosts, and prints the URL its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ChatServer.start();
        MainActivity activity = AppHost.launch().get();
        System.out.println("MitaRiaWebView loaded " + activity.getBridge().getWebView().getUrl());
    }
}
