/*
 * Callback used to take a picture, open the gallery, and report the selected photo path.
 */
package net.brilazo.yottatenant.interfaces;

public interface AttributeImageSelectedListener {
    void takeImagePicture(String moveInAreaUnitId, String moveInAreaAttributeId);

    void navigateImageGallery(String attributeId);

    void onPictureSelected(String photoPath);
}
