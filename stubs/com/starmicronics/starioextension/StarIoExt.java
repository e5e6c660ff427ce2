// Stand-in for Star Micronics' StarIoExt SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

public class StarIoExt {
    public enum Emulation {
        StarPRNT,
        StarGraphic
    }

    public static ICommandBuilder createCommandBuilder(Emulation emulation) {
        return new TextCommandBuilder();
    }
}
