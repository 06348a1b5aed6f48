/*
 * Groups a work order's images, videos and audios. The constructor creates all three, and each one
 * holds empty before and after lists.
 */
package net.brilazo.yottatenant.model;

public class WorkOrderMedia {
    public WorkOrderImage images;
    public WorkOrderVideo videos;
    public WorkOrderAudio audios;

    public WorkOrderMedia() {
        images = new WorkOrderImage();
        videos = new WorkOrderVideo();
        audios = new WorkOrderAudio();
    }
}
