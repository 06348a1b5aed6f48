package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;

/**
 * Picture media. The no-argument constructor sets the type to PICTURE.
 */
public class Image extends Media {

    public Image() {
        this.type = MediaType.PICTURE;
    }

    public Image(MediaState state) {
        this.state = state;
    }
}
