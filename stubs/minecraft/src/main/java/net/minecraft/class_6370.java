// Stand-in for Minecraft's server name resolver: a JDK host lookup.
package net.minecraft;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.function.Consumer;

public class class_6370 {
    public static final class_6370 field_33773 = new class_6370();
    /** Host: told each host name before it is looked up. */
    public static volatile Consumer<String> lookups = host -> {
    };

    public Optional<class_6350> method_36903(class_639 address) {
        lookups.accept(address.method_2952());
        try {
            // The typed host is looked up directly here, unlike Minecraft, which first tries an
            // SRV record for the name.
            InetAddress host = InetAddress.getByName(address.method_2952());
            return Optional.of(new class_6350(new InetSocketAddress(host, address.method_2954())));
        } catch (UnknownHostException unknown) {
            return Optional.empty();
        }
    }
}
