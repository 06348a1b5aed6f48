package net.brilazo.yottatenant.model;

import net.brilazo.yottatenant.enums.MediaState;

/**
 * Base class of Audio, Image and Video. type holds a MediaType int constant next to the local
 * and remote paths.
 */
public abstract class Media implements IMedia {
    public int type;
    public String localPath;
    public String awsPath;
    public MediaState state;
}
