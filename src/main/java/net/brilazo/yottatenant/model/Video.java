/*
 * A Media subtype for video. Both constructors set type to VIDEO, and only the second one also
 * sets state.
 */
package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;

public class Video extends Media {

    public Video() {
        type = MediaType.VIDEO;
    }

    public Video(MediaState state) {
        type = MediaType.VIDEO;
        this.state = state;
    }
}
