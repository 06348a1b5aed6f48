/*
 * Carries the summary fields for one feedback request, tying a survey type, reference, feedback
 * model and tenant unit to work order details.
 */
package net.brilazo.yottatenant.model.feedback;

public class FeedbackEssentials {
  public String feedbackSurveyTypeId;
  public String closedDate;
  public String referenceId;
  public String managementFeedbackModelId;
  public String tenantUnitId;
  public String workOrderDescription;
  public String title;
  public String workOrderNumber;
}
