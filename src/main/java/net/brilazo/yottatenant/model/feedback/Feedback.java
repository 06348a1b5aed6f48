/*
 * Holds one feedback submission: identifying ids, description and category, who submitted and
 * created it, the app version, and the list of questions being answered.
 */
package net.brilazo.yottatenant.model.feedback;

import java.util.ArrayList;
import java.util.List;

public class Feedback {
  public String managementFeedbackModelId;
  public String referenceId;
  public String tenantUnitId;
  public String description;
  public String accountTemplateCategory;
  public int displayOrder;
  public int feedbackSourceId;
  public String submittedBy;
  public int createdBy;
  public String createdDate;
  public String appVersion;
  public List<TemplateQuestion> questions = new ArrayList<>();

  /**
   * Copies the template's model id and appends its questions to the existing list. The list then
   * holds the same TemplateQuestion objects as the template, and a second call adds them again.
   */
  public void setFeedbackTemplate(FeedbackTemplate template){
    this.managementFeedbackModelId = template.managementFeedbackModelId;
    this.questions.addAll(template.questions);
  }
}
