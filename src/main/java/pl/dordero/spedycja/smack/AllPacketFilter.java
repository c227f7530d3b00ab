package pl.dordero.spedycja.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Packet filter that accepts every packet, so a listener registered with it sees all traffic.
 */
public class AllPacketFilter implements PacketFilter {
    
    public AllPacketFilter() {
        super();
    }
    
    /**
     * Returns always true. This is used to define filter any packet
     * @param packet Every packet
     * @return True
     */
    public boolean accept(Packet packet) {
        return true;
    }
}
