/*
 * Carries a list of FeedbackEssentials objects, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import java.util.List;

import net.brilazo.yottatenant.model.feedback.FeedbackEssentials;

public class PendingFeedbackResult extends BaseResult {

    public List<FeedbackEssentials> data;
}
