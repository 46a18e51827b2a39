// Stand-in for Minecraft's server status pinger; here only the address lookup a status ping starts with.
package net.minecraft;

import java.util.Optional;

public class class_644 {
    public Optional<class_6350> method_3003(class_639 address) {
        return class_6370.field_33773.method_36903(address);
    }
}
