/*
 * The child element is a fixed ping tag, while the IQ base class supplies the type and id.
 */
package pl.dordero.spedycja.smack;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (XEP-0199): the urn:xmpp:ping IQ, sent as a request and answered as a result.
 */
public class PingExtension extends IQ {

    @Override
    public String getChildElementXML() {
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
