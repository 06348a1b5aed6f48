/*
 * Callback with a single method, saveFeedback, which takes and returns nothing.
 */
package net.brilazo.yottatenant.utils;

public interface SaveFeedbackListener {
    void saveFeedback();
}
