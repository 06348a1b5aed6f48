package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.enums.MediaState;
import net.brilazo.yottatenant.enums.MediaType;

/**
 * Picture media. Both constructors set the type to PICTURE.
 */
public class Image extends Media {

    public Image() {
        this.type = MediaType.PICTURE;
    }

    public Image(MediaState state) {
        this.type = MediaType.PICTURE;
        this.state = state;
    }
}
