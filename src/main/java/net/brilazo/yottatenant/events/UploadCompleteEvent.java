/*
 * A field-less marker type whose instances carry nothing beyond their class.
 */
package net.brilazo.yottatenant.events;

public class UploadCompleteEvent {
    public UploadCompleteEvent() {
    }
}
