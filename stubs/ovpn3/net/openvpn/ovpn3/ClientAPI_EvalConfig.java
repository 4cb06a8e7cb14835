// Stand-in for OpenVPN 3's client library (see ClientAPI_OpenVPNClient): what eval_config found.
package net.openvpn.ovpn3;

public class ClientAPI_EvalConfig {
    boolean error;
    String message = "";
    boolean autologin;

    public boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public boolean getAutologin() {
        return autologin;
    }
}
