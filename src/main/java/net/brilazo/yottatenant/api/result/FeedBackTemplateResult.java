/*
 * Carries one FeedbackTemplate in data, plus the inherited success flag and message.
 */
package net.brilazo.yottatenant.api.result;

import net.brilazo.yottatenant.model.feedback.FeedbackTemplate;

public class FeedBackTemplateResult extends BaseResult {

    public FeedbackTemplate data;
}
