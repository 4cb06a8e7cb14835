package com.velrara.mobilevpn.openvpn;

import android.content.Context;

import net.openvpn.ovpn3.ClientAPI_Config;
import net.openvpn.ovpn3.ClientAPI_EvalConfig;

/**
 * An OpenVPN connection for one profile: the engine evaluates the profile on creation, connect()
 * runs it on a ClientThread of its own, and stop() ends it.
 */
public class Client {
    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    public static class CredentialsUnspecifiedException extends Exception {
        public CredentialsUnspecifiedException(String message) {
            super(message);
        }
    }

    private final ClientThread clientThread = new ClientThread();
    private Thread thread;

    public Client(String profile) throws ConfigurationException, CredentialsUnspecifiedException {
        ClientAPI_Config config = new ClientAPI_Config();
        config.setContent(profile);

        ClientAPI_EvalConfig evaluation = clientThread.eval_config(config);
        if (evaluation.getError()) {
            throw new ConfigurationException(evaluation.getMessage());
        }

        // No username and password are given, so a profile that cannot log in without them fails.
        if (!evaluation.getAutologin()) {
            throw new CredentialsUnspecifiedException("The profile requires a username and password");
        }
    }

    public void setTunBuilder(ClientThread.TunBuilder tunBuilder) {
        clientThread.setTunBuilder(tunBuilder);
    }

    public void setApplicationContext(Context context) {
        clientThread.setApplicationContext(context);
    }

    // Returns at once: the engine runs on its own thread.
    public void connect() {
        thread = new Thread(clientThread, "OpenVPN");
        thread.start();
    }

    // Stops the engine and waits for its thread to end.
    public void stop() {
        clientThread.stop();

        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
