/*
 * Voice media: both constructors set type to MediaType.VOICE, and the second also takes a
 * MediaState.
 */
package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;

public class Audio extends Media{
    public Audio() {
        this.type = MediaType.VOICE;
    }

    public Audio(MediaState state) {
        this.type = MediaType.VOICE;
        this.state = state;
    }
}
