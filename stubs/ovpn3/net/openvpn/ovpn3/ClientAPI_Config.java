// Stand-in for OpenVPN 3's client library (see ClientAPI_OpenVPNClient): a profile handed to eval_config.
package net.openvpn.ovpn3;

public class ClientAPI_Config {
    private String content;

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
