// Stand-in for the Simple Voice Chat API (stubs/).
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {

    UUID getId();
}
